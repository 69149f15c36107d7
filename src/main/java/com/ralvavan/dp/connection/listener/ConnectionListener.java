package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.IssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;

/**
 * Groups the account, connection, purchase, notification, issue and subscription callbacks so one
 * object can receive every result of the main ConnectionHelper requests.
 */
public interface ConnectionListener extends OnAccountCreationListener, LookUpAccountListener, OnAccountLinkedListener, OnAccountUnlinkedListener, OnConnectionEstablishedListener, OnTransactionRestoredListener, OnNotificationSubscribedListener, OnNotificationUnsubscribedListener, IssueListener, UserSubscriptionsListener {
}
