package com.ralvavan.dp.kioskwidgets.presentation.restore;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.presentation.consumer.EntityConsumer;

import java.util.List;

/**
 * Restores earlier purchases and reports progress, failures and completion to listeners and
 * consumers.
 */
public interface RestorePresentationInterface {
	
	/**
	 * Restore transactions previously made.
	 * 
	 * @param listener
	 */
	public void restorePurchase(RestoreProgressionListener listener);
	
	/**
	 * Get sku list failed when restore.
	 */
   public List<String> getSkuListFailed();
	
	/**
	 * Add the given RestorePresentationListener, in order to be notified once the restoration is finished.
	 * 
	 * @param listener
	 *        : RestorePresentationListener
	 */
	public void addListener(RestorePresentationInterface.RestorePresentationListener listener);
	
	/**
	 * Remove the given RestorePresentationListener.
	 * 
	 * @param listener
	 *        : RestorePresentationListener
	 */
	public void removeListener(RestorePresentationInterface.RestorePresentationListener listener);

	/**
	 * Notifies the given consumer if a restoration already occurred and it has not been notified of it yet.
	 *
	 * @param listener
	 *        : RestoreConsumer
	 */
	public void beNotifiedFromPreviousRestoration(RestoreConsumer listener);
	
	/**
	 * Listener that is notified when a restore occurred.
	 */
	public interface RestorePresentationListener {
		
		/**
		 * Called when all the transactions has been fully restored
		 * @param connectionError
		 *        : Connection Error
		 */
		public void onPurchasesRestored(ConnectionError connectionError);
		
	}
	
	/**
	 * Ask your consumers to implement this interface
	 */
	public interface RestoreConsumer extends EntityConsumer {
		
		/**
		 * Called when a restore is done. All your consumers must implement this interface in order to be notified from a
		 * previously made restoration.
		 * <p>
		 * 
		 * Note that for a given restoration, a consumer can ONLY be notified <b>1 time</b>.
		 * 
		 */
		public void onNotifyRestoreOccurred();
	}

	/**
	 * Set the issue manager.
	 *
	 * @param issueManager
	 *        : issue manager
	 */
	public void setIssueManager(IssueManagerInterface issueManager);

	/**
	 * Set the title manager.
	 * 
	 * @param titleManager
	 *        : title manager
	 */
	public void setTitleManager(TitleManagerInterface titleManager);

	/**
	 * Set the subscription manager.
	 *
	 * @param subscriptionManager
	 *        : subscription manager
	 */
	public void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager);
	
}
