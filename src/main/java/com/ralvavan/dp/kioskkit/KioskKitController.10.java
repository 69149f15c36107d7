/*
 * Connects the connection layer's callbacks to the local kiosk database and to the app's kiosk
 * listeners. Connection results arrive through the ConnectionListener, DemoListener and related
 * callbacks. On success, the controller updates issue, source, product and user-subscription data
 * through KioskKitDataController and ConnectionHelper. This work usually runs inside a task whose
 * doInBackground does the saving and whose onPostExecute sends the notifications. Every
 * notification goes through a perform* method that posts a Runnable on one static handler, so
 * listeners are called in posting order. The login temporaries and the pending issue request type
 * and date are fields that later callbacks read back, rather than values passed along with each
 * request.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.dp.connection.ApplicationData;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZavePart;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements four listener interfaces so that one instance can be registered with the connection
 * layer; all of those callbacks share the instance state declared below.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{
    /**
     * Global switch for the Log calls in this class; because it is static and mutable, changing it
     * affects every instance at once.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * Used to control the loading of all titles
     */
    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;

    /**
     * One handler shared by every instance. Each perform* method posts onto it, so listener
     * callbacks never run synchronously inside the caller and keep the order in which they were
     * posted.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();
    /**
     * Kept alongside the mail and password until onAccountLinked, which clears all three whatever
     * the outcome.
     */
    private ConnectionHelper.AccountConnectionType _connectionTypeTmp;

    private Context _context;
    /**
     * CopyOnWriteArrayList makes each dispatch loop iterate a snapshot, so a listener may register
     * or unregister during a callback without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<KioskKitControllerListener> _kioskKitControllerListeners;
    private CopyOnWriteArrayList<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private CopyOnWriteArrayList<KioskKitConnectionListener> _kioskKitConnectionListeners;
    private CopyOnWriteArrayList<KioskKitTitlesListener> _kioskKitTitlesListeners;
    /**
     * Source of the issue and product DAOs used for every local read and write in this class.
     */
    private final KioskKitDataController _dataController;
    private ConnectionHelper _connectionHelper;
    private ConnectionErrorFactory _connectionErrorFactory;
    /**
     * Read in the post-execute step of issue saves. Year and Month lead to updateIssueInDate with
     * _issueRequestDate, and any other value falls to the default branch. It is read when the save
     * finishes, not when the request was made, so a later request can change which branch runs.
     */
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;

    /**
     * Held between starting an account link and its completion callback.
     */
    private String _userMailTmp;
    private String _passwordTmp;

    @Override
    public void onAccountLinked(ConnectionError connectionError)
    {
        // The mail is copied out first because the temporaries are cleared before
        // performAccountLinked runs, and its posted Runnable must still see the value.
        String userMail = _userMailTmp;
        // Only a successful link triggers login-completed, the optional full title load and the
        // user-data resync; the linked callback further down is sent in both cases.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            performLoginCompleted();

            if (REQUEST_ALL_TITLES)
            {
                requestAllTitles();
            }

            clearAndSynchronizeRemoteUserData();
        }

        // Cleared even on failure, so a retry has to supply the credentials again.
        _userMailTmp = null;
        _passwordTmp = null;
        _connectionTypeTmp = null;

        performAccountLinked(userMail, connectionError);
    }

    @Override
    public void onAccountUnlinked(ConnectionError connectionError)
    {
        // On a successful unlink, local user state is wiped in this order: acquired flags on
        // issues, subscribed products, session data, then a fresh sync of remote user data. An
        // error skips all of it and only forwards the error.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            resetAllAcquiredIssues();
            resetAllSubscribedProducts();
            refreshSessionData();
            clearAndSynchronizeRemoteUserData();
        }

        performAccountUnlinked(connectionError);
    }

    private void resetAllAcquiredIssues()
    {
        // Values written to the matched issues: all three ownership flags become false.
        HashMap<String, Object> issueValues = new HashMap<String, Object>();
        issueValues.put("acquirableViaSubscription", false);
        issueValues.put("acquired", false);
        issueValues.put("inLibrary", false);

        HashMap<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("acquired", true);
        conditions.put("acquirableViaSubscription", true);
        conditions.put("inLibrary", true);

        // Listeners hear of the change only when at least one row was updated; zero updates post
        // nothing.
        int nbUpdate = _dataController.getIssueDao().updateAll(issueValues, conditions);

        if (LOG_ENABLE)
        {
            Log.i("KioskKitController", nbUpdate + " updated issues");
        }

        if (nbUpdate > 0)
        {
            performIssueListUpdated();
        }
    }

    /**
     * Runs cleanExpiredIssue on an Android AsyncTask. Any exception is printed and swallowed, so
     * callback still runs in onPostExecute after a failed clean. performIssueListUpdated is posted
     * right after execute, without waiting for the task to finish.
     */
    public void cleanCacheAsync(final Runnable callback){
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try{
                    cleanExpiredIssue();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                callback.run();
            }
        };
        task.execute();
        performIssueListUpdated();
    }

    /**
     * Only FullSync library mode deletes expired issues; a null or any other mode leaves the
     * database untouched. The positional format arguments fill in names: %1$s is the table, %2$s
     * its issue key column, %3$s and %4$s are Issue and id, and %5$s is endPublicationDate.
     */
    private void cleanExpiredIssue() throws SQLException {
        if (_connectionHelper.getLibraryMode() != null && _connectionHelper.getLibraryMode().equals(ApplicationData.LibraryMode.FullSync))
        {
            /*
                Delete From Source where exists ( select Issue.id from Issue where Issue.id = Source.issue_id and Issue.endPublicationDate IS NOT NULL and Issue.endPublicationDate < ?)
             */
            String requestDeleteSource = String.format("Delete From %1$s where exists ( select %3$s.%4$s from %3$s where %3$s.%4$s = %1$s.%2$s and %3$s.%5$s IS NOT NULL and %3$s.%5$s < ?)", "Source", "issue_id", "Issue", "id", "endPublicationDate");

            /*
                 Delete From CategoryIssue where exists ( select Issue.id from Issue where Issue.id = CategoryIssue.issueId and Issue.endPublicationDate IS NOT NULL and Issue.endPublicationDate < ?)
            */
            String requestDeleteCategoryIssue = String.format("Delete From %1$s where exists ( select %3$s.%4$s from %3$s where %3$s.%4$s = %1$s.%2$s and %3$s.%5$s IS NOT NULL and %3$s.%5$s < ?)", "CategoryIssue", "issueId", "Issue", "id", "endPublicationDate");


            /*
                Delete From Issue where Issue.endPublicationDate IS NOT NULL and Issue.endPublicationDate < ?
             */
            String requestDeleteIssue = String.format("Delete From %1$s where %1$s.%2$s IS NOT NULL and %1$s.%2$s < ? ", "Issue", "endPublicationDate");


            // Source and CategoryIssue rows are deleted first because their EXISTS subquery finds
            // expired issues through the Issue rows. Deleting Issue first would leave them with no
            // match, and they would stay. Each statement binds getRelativeUTC() times 1000 as a
            // string, so a value of 5 becomes "5000". The method is called once per statement, so
            // the three bounds can differ if time advances between the calls.
            int nbSourceDeleted = _dataController.getIssueDao().getDao().executeRaw(requestDeleteSource, Long.toString(getRelativeUTC() * 1000));
            int nbCategoryIssuesdeleted = _dataController.getIssueDao().getDao().executeRaw(requestDeleteCategoryIssue, Long.toString(getRelativeUTC() * 1000));
            int nbIssuesDeleted = _dataController.getIssueDao().getDao().executeRaw(requestDeleteIssue, Long.toString(getRelativeUTC() * 1000));

            if (LOG_ENABLE)
            {
                Log.d("debug", "resetAllExpiredIssues: " + nbCategoryIssuesdeleted + " " + nbIssuesDeleted + " " + nbSourceDeleted);
            }
        }
    }

    private void resetAllSubscribedProducts()
    {
        // Removes every product row flagged isSubscribed; listeners are notified only if at least
        // one row was deleted.
        int nbDeleted = _dataController.getProductDao().delete("isSubscribed", true);

        if (LOG_ENABLE)
        {
            Log.i("KioskKitController", nbDeleted + " deleted products");
        }

        if (nbDeleted > 0)
        {
            performSubscriptionsUpdated();
        }
    }

    /**
     * A success with a non-empty list saves the issues against the title found by id, then runs
     * the date step chosen by _issueRequest and announces the new list. An empty list becomes a
     * NoIssuesError from the factory. Any other failure forwards requestError unchanged.
     */
    @Override
    public void onAllIssuesFinished(final String titleId, final List<IssueInfo> issueInfoList, final ConnectionError requestError)
    {
        if (requestError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            if (issueInfoList.size() != 0)
            {
                BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // The title lookup result, found or not, is passed as is to
                        // updateIssuesInDatabase.
                        Title tempTitle = getTitleWithId(titleId);
                        updateIssuesInDatabase(tempTitle, issueInfoList, true);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);
                        switch (_issueRequest)
                        {
                            case ControllerIssueRequestYear:
                                updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                break;
                            case ControllerIssueRequestMonth:
                                updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                break;
                            default:
                                break;
                        }
                        performIssueListUpdated();
                    }

                };
                saveIssueAsyncTask.submit();
            }
            else
            {
                performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
            }
        }
        else
        {
            performError(requestError);
        }
    }

    /**
     * Public entry point that also serves onGetUserLibraryIssuesFinished with a null listener. On
     * success it transforms the received IssueInfo list without a title and fetches SKUs for the
     * issues the transformer flags. It then saves issues and sources, re-saves local library
     * issues the server no longer lists, and offers those to listeners for data removal.
     */
    public void onIssueInLibraryGot(final List<IssueInfo> userLibraryIssues, final ConnectionError requestError, final KioskKitIssuesListener kioskKitIssuesListener)
    {
        if (requestError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>()
            {
                @Override
                protected List<Issue> doInBackground(Void... params)
                {
                    // The local library is read before anything is saved, so this list holds the
                    // previous state to compare against the received one.
                    List<Issue> localUserLibraryIssues = getInLibraryIssues();

                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, userLibraryIssues);
                    issueInfosToIssuesTransformer.transform();
                    List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
                    List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();

                    // SKU results are applied to issuesToSave before the save, so the stored
                    // issues carry the updated SKU data.
                    List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                    updateSkusForIssues(skuList, issuesToSave);

                    saveIssuesAndSources(userLibraryIssues, true, issuesToSave, sourcesToSave);

                    // Local library issues missing from the received list are saved again and their data may be removed
                    localUserLibraryIssues.removeAll(issuesToSave);
                    // The leftover list is also handed to listeners through canRemoveDataForIssue.
                    // That call is posted to the handler while doInBackground is still running, so
                    // it can reach listeners before onPostExecute does.
                    saveIssues(localUserLibraryIssues);
                    performRemoveListIssue(localUserLibraryIssues);
                    return issuesToSave;
                }

                @Override
                protected void onPostExecute(List<Issue> issues)
                {
                    super.onPostExecute(issues);
                    // Year and Month requests end in updateIssueInDate only; the given
                    // kioskKitIssuesListener and performIssueListUpdated are reached only in the
                    // default branch.
                    switch (_issueRequest)
                    {
                        case ControllerIssueRequestYear:
                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                            break;
                        case ControllerIssueRequestMonth:
                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                            break;
                        default:
                            if (kioskKitIssuesListener != null)
                            {
                                kioskKitIssuesListener.onIssuesUpdated(null, issues, requestError);
                            }
                            performIssueListUpdated();
                            break;
                    }
                }
            };
            saveIssueAsyncTask.submit();
        }
        else
        {
            // On failure, the per-request listener gets null issues with the real error, while
            // broadcast listeners get a NoIssuesError from the factory instead of requestError.
            if (kioskKitIssuesListener != null)
            {
                kioskKitIssuesListener.onIssuesUpdated(null, null, requestError);
            }
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
        }
    }

    @Override
    public void onGetUserLibraryIssuesFinished(final List<IssueInfo> userLibraryIssues, final ConnectionError requestError)
    {
        // Delegates with no per-request listener, so only the broadcast listeners learn the
        // result.
        onIssueInLibraryGot(userLibraryIssues, requestError, null);
    }

    @Override
    public void onAddInUserLibraryIssuesFinished(final List<String> userLibraryIssueIds, ConnectionError requestError)
    {
        // The ids and the error are ignored; the whole user library is requested again, even after
        // a failed add.
        requestUserLibrary();
    }

    @Override
    public void onRemoveFromUserLibraryIssuesFinished(final List<String> userLibraryIssueIds, ConnectionError requestError)
    {
        // As after an add, even a failed remove refreshes the full library.
        requestUserLibrary();
    }

    @Override
    public void onIssueSourceFinished(String issueId, String url, String hashUBIH, String kind, ConnectionError requestError, final List<ZavePart> zavePartList)
    {
        // An id not found in the database ends the call silently, and nothing is saved.
        Issue issue = getIssue(issueId);
        if (issue == null)
        {
            return;
        }
        // Which source counts as first depends on the order collectionToList returns from the
        // foreign collection. The url is applied only when that first source is of type CONTENT.
        List<Source> sourceList = CollectionsUtils.collectionToList(issue.getForeignSources());

        // Only the first source is considered
        Iterator<Source> iterator = sourceList.iterator();
        if (iterator.hasNext())
        {
            Source source = iterator.next();
            if (source.getType() == SourceInfo.SourceType.CONTENT)
            {
                source.setUrl(url);
                saveSource(source);
            }
        }
    }

    @Override
    public void onUserSubscriptionsFinished(final String titleId,
                                            final List<ProductInfo> newUserSubscriptions,
                                            final ConnectionError requestError)
    {
        // Replaces rather than merges: every product id of the title is first removed from the
        // user's subscribed set, then the received product ids are added. The user data is saved
        // to the context before SKUs are requested.
        if (requestError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            BaseAsyncTask<Void, Void, Void> saveSubscriptions = new BaseAsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    Title currentTitle = getTitleWithId(titleId);
                    // An unknown title returns early without touching user data, yet onPostExecute
                    // still announces a subscriptions update.
                    if (currentTitle == null)
                    {
                        return null;
                    }
                    List<Product> titleProductsList = getProductsFromTitle(currentTitle.getId());

                    List<String> skuProducts = new ArrayList<String>();
                    List<Product> productList = new ArrayList<Product>();

                    for (Product titleProduct : titleProductsList)
                    {
                        // Removal uses the title's locally stored products, so a product the
                        // server no longer sends drops out of the subscribed set.
                        _connectionHelper.getUserData().getSubscribedProducts().remove(titleProduct.getId());
                    }

                    for (ProductInfo newUserSubscriptiontitleInfo : newUserSubscriptions)
                    {
                        _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());
                        skuProducts.add(newUserSubscriptiontitleInfo.getSku());
                    }

                    // Saving here means the new subscription set is already stored if the later
                    // SKU request or database update throws.
                    _connectionHelper.getUserData().save(_context);

                    List<Sku> skuList = requestSkusInternal(skuProducts);
                    updateSkusForProducts(skuList, productList);

                    updateProductsInDatabase(productList);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    super.onPostExecute(aVoid);
                    performSubscriptionsUpdated();
                }
            };
            saveSubscriptions.submit();
        }
        else
        {
            // Errors reach controller listeners before the optional log line; no local data
            // changes.
            performError(requestError);
            if (LOG_ENABLE)
            {
                Log.e("KioskKitController", "AllsubscriptionsDidFinish Error:" + requestError.getMessage());
            }
        }
    }

    @Override
    public void onIssueThumbFinished(HashMap<String, Object> iconInfos)
    {
        // Not used
    }

    @Override
    public void onIssueMiniThumbFinished(HashMap<String, Object> iconInfos)
    {
        // Not used
    }

    @Override
    public void onIssuePreviewFinished(HashMap<String, Object> iconInfos)
    {
        // Not used
    }

    @Override
    public void onIssueSummaryFinished(HashMap<String, Object> iconInfos)
    {
        // Not used
    }

    public void onMetadataValueFinished(HashMap<String, Object> metadatas, ConnectionError requestError)
    {
        // Not used
    }

    @Override
    public void onIssuesMetadataFinished(HashMap<String, Object> metadatas, ConnectionError requestError)
    {
        // Not used
    }

    @Override
    public void onNotificationSubscribed(ConnectionError requestError)
    {
        // Not used
    }

    @Override
    public void onNotificationUnsubscribed(ConnectionError requestError)
    {
        // Not used
    }

    @Override
    public void onTransactionRestored(final ConnectionError error, final String payload)
    {
        // Not used
    }

    /**
     * All perform* methods share one pattern: capture the arguments in final variables, post a
     * Runnable, and loop over the matching listener list inside it. The set of listeners called is
     * therefore the one present when the Runnable runs, not when it was posted.
     */
    private void performAccountCreated(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    listener.onAccountCreated(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performAccountFounded(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // accountExist is true only for NoError. UserNotFoundError is then rewritten to
                // NO_ERROR, so a missing account is reported as a normal answer with accountExist
                // false. Any other error type gives false together with the original error.
                boolean accountExist;
                ConnectionError error = connectionError;
                if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError)
                {
                    accountExist = true;
                }
                else
                {
                    accountExist = false;
                }

                if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError || connectionError.getType() == ConnectionError.ConnectionErrorType.UserNotFoundError)
                {
                    error = ConnectionError.NO_ERROR;
                }

                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    // Each listener receives both overloads, first with the error and then without
                    // it, so an implementation of both gets two calls per result.
                    listener.onAccountFounded(KioskKitController.this, accountExist, error);
                    listener.onAccountFounded(KioskKitController.this, accountExist);
                }
            }
        });
    }

    private void performAccountLinked(final String userMail, final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    listener.onAccountLinked(KioskKitController.this, userMail, connectionError);
                }
            }
        });
    }

    private void performAccountUnlinked(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    listener.onAccountUnlinked(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performLoginCompleted()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onLoginCompleted(KioskKitController.this);
                }
            }
        });
    }

    private void performLoginFailed(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onLoginFailed(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performIssueListUpdated()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onIssueListUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Passes the same list instance that doInBackground built, with no copy made here.
     */
    private void performRemoveListIssue(final List<Issue> issues)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.canRemoveDataForIssue(issues);
                }
            }
        });
    }

    private void performTitlesUpdated()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitTitlesListener listener : _kioskKitTitlesListeners)
                {
                    listener.onTitlesUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Errors reach only KioskKitControllerListeners; subscription, connection and titles listeners
     * hear nothing from this path.
     */
    private void performError(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onError(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performSubscriptionsUpdated()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitSubscriptionsListener listener : _kioskKitSubscriptionsListeners)
                {
                    listener.onSubscriptionsUpdated();
                }
            }
        });
    }

    /**
     * errorMessageAlreadyShown is fixed when the listener is created and is passed through to
     * onPurchaseFailed. The callback's own requestId parameter shadows the outer one, so the
     * purchase listener gets the value that the connection layer reports.
     */
    private OnIssueAddedListener createOnIssueAddedListener(final String requestId, final KioskKitPurchaseListener purchaseListener, final boolean errorMessageAlreadyShown)
    {
        return new OnIssueAddedListener()
        {
            @Override
            public void onIssueAdded(final String issueId, final ConnectionError error, final String requestId)
            {
                BaseAsyncTask<Void, Void, Issue> issueAddedAsyncTask = new BaseAsyncTask<Void, Void, Issue>()
                {

                    @Override
                    protected Issue doInBackground(Void... params)
                    {
                        // The buying flag is cleared whether the purchase succeeded or not, while
                        // acquired is set only on NoError. A missing issue is not saved, but
                        // onPostExecute still reports completion or failure to the purchase
                        // listener.
                        final Issue issue = getIssue(issueId);
                        if (issue != null)
                        {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                            {
                                issue.setAcquired(true);
                            }

                            issue.setBuying(false);
                            saveIssue(issue);
                        }
                        return issue;
                    }

                    @Override
                    protected void onPostExecute(Issue issue)
                    {
                        super.onPostExecute(issue);

                        // Success notifies the purchase listener before posting the issue list
                        // update; failure posts nothing to controller listeners.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                        {
                            if (purchaseListener != null)
                            {
                                purchaseListener.onPurchaseCompleted(requestId, issueId);
                            }
                            performIssueListUpdated();
                        }
                        else
                        {
                            if (purchaseListener != null)
                            {
                                purchaseListener.onPurchaseFailed(requestId, error, errorMessageAlreadyShown);
                            }
                        }
                    }
                };
                issueAddedAsyncTask.submit();
            }
        };
    }

    private OnSubscriptionAddedListener createOnSubscriptionAddedListener(final KioskKitPurchaseListener purchaseListener)
    {
        return new OnSubscriptionAddedListener()
        {
            @Override
            public void onSubscriptionAdded(final String titleId, final String subscriptionId, final ConnectionError error, final String requestId)
            {
                // On success, the subscription is marked valid and the title's issues are
                // requested again, with a listener that only posts an issue list update. The
                // purchasing flag is then cleared and subscription listeners are told, all before
                // the purchase listener hears of completion. Failure always passes true as
                // errorMessageAlreadyShown.
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                {
                    _connectionHelper.getUserData().setSubscriptionValid(subscriptionId, true);
                    requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener()
                    {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error)
                        {
                            performIssueListUpdated();
                        }
                    });
                    clearSubscriptionPurchasing(subscriptionId);
                    performSubscriptionsUpdated();

                    if (purchaseListener != null)
                    {
                        purchaseListener.onPurchaseCompleted(requestId, subscriptionId);
                    }
                }
                else
                {
                    if (purchaseListener != null)
                    {
                        purchaseListener.onPurchaseFailed(requestId, error, true);
                    }
                }
            }
        };
    }

    /**
     * Returns the stored context as it is.
     */
    public Context getContex()
    {
        return _context;
    }
}
