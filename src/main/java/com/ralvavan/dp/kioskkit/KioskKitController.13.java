/*
 * Fetches category content, navigation menus and remote user data through ConnectionHelper, turns
 * the returned *Info objects into kioskkit model objects, and reports them to KioskKit listeners.
 * Category and menu requests run as tasks through executeDPConnectionTask. When the reply has no
 * error, a BaseAsyncTask converts the data off the UI thread and posts a "got" notification to a
 * UI handler. It then waits up to MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS for
 * that notification to run, writes categories, issues or titles and their links, and reports
 * "persisted" from onPostExecute. An error reply produces a single "got" call with null lists and
 * no database work.
 */
package com.ralvavan.dp.kioskkit;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitResumeListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The controller is itself a connection, demo, initialization and library-issues listener.
 * notifyApplicationResumed passes this instance to unlinkDeviceWithUser, so the unlink outcome
 * comes back through this object rather than through the resume listener.
 */
public final class KioskKitController implements
    ConnectionListener,
    DemoListener,
    OnConnectionHelperInitializedListener,
    DisplayInLibraryIssuesListener

{


    /**
     * This is the availability filter sent with every category items request. It is read inside
     * the posted task, so the value that counts is the one held when the task runs, not the one
     * held when requestItemsForCategory was called.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability;

    /**
     * This gives access to the issue DAO, which gives each transformed issue an empty sources
     * collection before the issues are saved.
     */
    private final KioskKitDataController _dataController;

    /**
     * All remote calls go through this helper. Category and menu requests use it inside tasks
     * handed to executeDPConnectionTask, while the remote user data, pause and resume methods call
     * it directly on the caller's thread.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * This is the upper bound on how long a background save blocks while waiting for the posted UI
     * notification. After 5000 ms the wait returns and the database writes go ahead even if the UI
     * thread has not yet run the notification. It is static and not final, so changing it changes
     * every request in the process.
     */
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000;


    /**
     * Fetches one page of a category and stores it. The offset and limit values page the remote
     * query. A limit of zero or less is treated as a full load: deleteLinksForCategory runs before
     * the new links are written, so old links for the parent are dropped. A positive limit skips
     * that deletion. The values issueFields, getCategories and specificFieldToRetrieve are
     * forwarded unchanged. The reply comes through one of the listener callbacks below, for
     * issues, titles, subcategories only, an error, or no items.
     */
    public void requestItemsForCategory(final String categoryId, final Map<String, Object> issueFields, final int offset, final int limit, final boolean getCategories, final ConnectionHelper.CategoryItemsType specificFieldToRetrieve, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // The task is built here but run by executeDPConnectionTask, so _connectionHelper and
        // _issueAvailability are read when it runs.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Each content callback in this anonymous listener starts its own BaseAsyncTask,
                // so conversion and database writes never happen on the thread that delivers the
                // reply.
                _connectionHelper.getItemsForCategoryWithId(categoryId, issueFields, offset, limit, getCategories, _issueAvailability, specificFieldToRetrieve, new ItemsForCategoryListener() {
                    @Override
                    public void onIssuesForCategoryFinished(final List<IssueInfo> issuesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String, Object> info, final ConnectionError error) {
                        // Only the NoError type leads to conversion and saving. Any other type
                        // gives the listener one onRequestIssuesAndCategoriesGot call with null
                        // issue and category lists.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            // This local holder carries both lists out of doInBackground, so
                            // onPostExecute can report the lists that were built and saved.
                            class CategoryIssueItem {
                                List<Category> categoryListToSave;
                                List<Issue> issueListToSave;

                                public CategoryIssueItem(List<Category> categoryListToSave, List<Issue> issueListToSave) {
                                    this.categoryListToSave = categoryListToSave;
                                    this.issueListToSave = issueListToSave;
                                }
                            }

                            // The type arguments say doInBackground takes no input, publishes no
                            // progress and hands a CategoryIssueItem to onPostExecute.
                            BaseAsyncTask<Void, Void, CategoryIssueItem> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, CategoryIssueItem>() {
                                // This monitor is shared by the background thread and the posted
                                // UI task. The skusUpdated flag stops a lost wake-up: if the UI
                                // task finishes before the background thread reaches wait, the
                                // flag is already true and the wait is skipped.
                                private final Object dbLock = new Object();
                                private final AtomicBoolean skusUpdated = new AtomicBoolean(false);

                                @Override
                                protected CategoryIssueItem doInBackground(Void... params) {
                                    // The result is checked for null and emptiness before the
                                    // category save below, because the code never assumes the
                                    // conversion returned a list.
                                    final List<Category> categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);

                                    // Subcategory links and the CategoryIssue rows written later
                                    // both use the parent value returned by
                                    // assignCategoryParentToSubcategories, not this first lookup.
                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    parentCategory = assignCategoryParentToSubcategories(parentCategory, categoriesToSave);


                                    // The transformer is built with a null first argument and the
                                    // raw issue infos. After transform() it exposes three results:
                                    // the issues to save, the SKUs to refresh and the sources to
                                    // save. All three are read below.
                                    final IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    issueInfosToIssuesTransformer.transform();
                                    final List<Issue> issues = issueInfosToIssuesTransformer.getIssuesToSave();

                                    // Give every issue a non-null sources collection before saving
                                    for (Issue currentIssue : issues) {
                                        // Only a missing collection is replaced, so an issue that
                                        // already has foreign sources keeps them.
                                        if (currentIssue.getForeignSources() == null) {
                                            _dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
                                        }
                                    }

                                    // SKU refresh, the UI notification, every database write and
                                    // the link rebuild are all inside this check. Without a
                                    // listener, doInBackground only converts the data and returns
                                    // it.
                                    if (kioskKitCategoriesListener != null) {

                                        // SKUs are fetched synchronously on this background thread
                                        // and applied to the issues before the UI task is posted.
                                        // The listener therefore receives issues that already
                                        // carry the refreshed SKUs.
                                        List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                                        updateSkusForIssues(skuList, issues);

                                        final Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // The availability filter applies only to the UI
                                                // notification; the full issues list is still saved
                                                // and later reported as persisted. For example, five
                                                // issues of which two fail isIssueAvailable give a
                                                // "got" list of three but a persisted list of five.
                                                List<Issue> issuesToNotify = new ArrayList<Issue>();
                                                for (Issue issue : issues) {
                                                    if (isIssueAvailable(issue)) {
                                                        issuesToNotify.add(issue);
                                                    }
                                                }
                                                // The categories are passed as a new list, so adding
                                                // or removing entries on the listener side does not
                                                // change the list that is saved afterwards.
                                                kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(categoryId, issuesToNotify, new ArrayList<Category>(categoriesToSave), error);
                                                // The flag is set under the lock before notify. A
                                                // background thread that has not yet reached its
                                                // wait will see true and skip waiting instead of
                                                // sleeping for the full timeout.
                                                synchronized (dbLock) {
                                                    skusUpdated.set(true);
                                                    dbLock.notify();
                                                }
                                            }
                                        };

                                        // The notification is posted to the UI thread, and this
                                        // thread then blocks until the notification runs or the
                                        // timeout passes. This puts the UI update ahead of the
                                        // database writes, but caps the delay at five seconds if
                                        // the UI thread is busy.
                                        Handler handler = SafeHandler.getInstance().createUIHandler();
                                        handler.post(task);
                                        synchronized (dbLock) {
                                            try {
                                                // The flag is checked under the same lock the UI
                                                // task uses. If the notification already ran, its
                                                // notify has been spent, and waiting would only
                                                // stall for the whole timeout.
                                                if (!skusUpdated.get()) {
                                                    dbLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            } catch (InterruptedException e) {
                                                // An interrupt only ends the wait early, and the
                                                // saves below still run.
                                                e.printStackTrace();
                                            }
                                        }

                                        // Pruning and saving subcategories need a non-empty list.
                                        // When none were received, the parent's existing children
                                        // are left alone by this step.
                                        if (categoriesToSave != null && !categoriesToSave.isEmpty()) {
                                            deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                            saveCategories(categoriesToSave);
                                        }

                                        // Issues and their sources are written together here. The
                                        // raw issuesInfo and the true flag are forwarded as given.
                                        saveIssuesAndSources(issuesInfo, true, issues, issueInfosToIssuesTransformer.getSourcesToSave());

                                        // A full load clears the parent's existing links so the
                                        // rebuilt list replaces them rather than adding to them.
                                        // With a positive limit this deletion is skipped.
                                        if (limit <= 0) {
                                            deleteLinksForCategory(parentCategory);
                                        }

                                        // Init list of CategoryIssues based on list of updated Issues
                                        List<CategoryIssue> categoryIssueList = new ArrayList<CategoryIssue>();
                                        CategoryIssue ci;
                                        // The position counter restarts at 0 on every call and
                                        // ignores offset. Three issues get indexes 0, 1 and 2 in
                                        // the order the transformer returned them, even for a
                                        // second page.
                                        int i = 0;

                                        for (Issue issue : issues) {
                                            ci = new CategoryIssue(issue, parentCategory, i);
                                            categoryIssueList.add(ci);
                                            i++;
                                        }

                                        // Save categories and issues list
                                        saveCategoriesIssues(categoryIssueList);
                                    }
                                    // The holder is returned even when no listener was given, so
                                    // onPostExecute always receives a non-null item.
                                    return new CategoryIssueItem(categoriesToSave, issues);
                                }

                                @Override
                                protected void onPostExecute(CategoryIssueItem item) {
                                    // The persisted callback gets the unfiltered issue list and
                                    // the converted categories, which may differ from the filtered
                                    // list sent in the "got" call.
                                    super.onPostExecute(item);
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestIssuesAndCategoriesPersisted(categoryId, item.issueListToSave, item.categoryListToSave, error);
                                    }
                                }
                            };
                            saveIssuesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(categoryId, null, null, error);
                            }
                        }
                    }

                    @Override
                    public void onTitlesForCategoryFinished(final List<TitleInfo> titlesInfo, final List<CategoryInfo> subcategories, HashMap<String, Object> info, final ConnectionError connectionError) {
                        // The titles branch follows the same order as the issue branch: convert,
                        // notify the UI, wait, then save. Here, though, title and category saving
                        // runs whether or not a listener was given, and only the notification and
                        // its wait depend on it.
                        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // This field is assigned twice. It first holds titles converted
                                // from the raw infos for the UI notification, and is then replaced
                                // by the list returned from updateTitlesInDatabase, which is what
                                // onPostExecute reports.
                                private List<Title> titles;
                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                // Both flags are used only under dbUpdateLock. The UI task
                                // notifies only if the waiter has arrived, and the waiter waits
                                // only if the UI task has not run yet, so neither side can miss
                                // the other.
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategories);

                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    parentCategory = assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    titles = transformTitleInfoToTitle(titlesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {

                                            @Override
                                            public void run() {
                                                // New lists are passed because the titles field is
                                                // reassigned after the database update, and the
                                                // listener should hold its own list.
                                                kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(categoryId, new ArrayList<Title>(titles), new ArrayList<Category>(categoriesToSave), connectionError);

                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };

                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        try {
                                            synchronized (dbUpdateLock) {
                                                // The arrival is marked before hasNotifyUI is
                                                // checked, under the same lock as the UI task.
                                                // Either the UI task sees this flag and notifies, or
                                                // this thread sees hasNotifyUI already set and does
                                                // not wait.
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (categoriesToSave != null && !categoriesToSave.isEmpty()) {
                                        deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                        saveCategories(categoriesToSave);
                                    }

                                    // Titles are written from titlesInfo, and the stored titles
                                    // returned here become the list used for the links and the
                                    // persisted callback.
                                    titles = updateTitlesInDatabase(titlesInfo);

                                    // This branch also requires a non-null parent before deleting
                                    // links.
                                    if (limit <= 0 && parentCategory != null) {
                                        deleteLinksForCategory(parentCategory);
                                    }

                                    // Init list of CategoryTitles based on list of updated Titles
                                    List<CategoryTitle> categoryTitleList = new ArrayList<CategoryTitle>();
                                    CategoryTitle ct;
                                    int i = 0;

                                    // With a null parent, no CategoryTitle rows are built, and
                                    // saveCategoriesTitles receives an empty list.
                                    if (parentCategory != null) {
                                        for (Title t : titles) {
                                            ct = new CategoryTitle(t, parentCategory, i);
                                            categoryTitleList.add(ct);
                                            i++;
                                        }
                                    }

                                    // Save categories and titles list
                                    saveCategoriesTitles(categoryTitleList);


                                    // BaseAsyncTask<Void, Void, Void> needs a return value;
                                    // onPostExecute reads the fields instead.
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestTitlesAndCategoriesPersisted(categoryId, titles, categoriesToSave, connectionError);
                                    }
                                }
                            };
                            saveTitlesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(categoryId, null, null, connectionError);
                            }
                        }
                    }

                    // This is the reply for a category that holds only subcategories. No issues or
                    // titles are involved, so no link rows are written.
                    @Override
                    public void onSubcategoriesForCategoryFinished(final List<CategoryInfo> subcategories, HashMap<String, Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveSubcategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategories);

                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    // The returned parent is ignored here because nothing later in
                                    // this task needs it.
                                    assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {

                                            @Override
                                            public void run() {
                                                kioskKitCategoriesListener.onRequestSubcategoriesGot(categoryId, new ArrayList<Category>(categoriesToSave), error);

                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };

                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        try {
                                            synchronized (dbUpdateLock) {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Unlike the other branches, these two calls have no emptiness
                                    // check. An empty subcategory list is passed to
                                    // deleteNonPresentCategoriesOfParent as it is.
                                    deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                    saveCategories(categoriesToSave);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestSubcategoriesPersisted(categoryId, categoriesToSave, error);
                                    }
                                }
                            };
                            saveSubcategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestSubcategoriesGot(categoryId, null, error);
                            }
                        }
                    }

                    // Errors and empty replies are only forwarded to the listener, with no
                    // database reads or writes and no background task.
                    @Override
                    public void onError(ConnectionError connectionError) {
                        if (kioskKitCategoriesListener != null) {
                            kioskKitCategoriesListener.onError(connectionError);
                        }
                    }

                    @Override
                    public void onNoItems(HashMap<String, Object> stringObjectHashMap, final ConnectionError connectionError) {
                        if (kioskKitCategoriesListener != null) {
                            kioskKitCategoriesListener.onNoItems(connectionError);
                        }
                    }
                });
            }
        };

        // The request runs through executeDPConnectionTask, the same path
        // requestCategoriesForNavigationMenu uses.
        executeDPConnectionTask(task);
    }

    /**
     * Proxy method of
     * {@link #requestItemsForCategory(String, Map, int, int, boolean, ConnectionHelper.CategoryItemsType, KioskKitCategoriesListener)}
     * @param categoryId
     * @param offset
     * @param limit
     * @param getCategories
     * @param kioskKitCategoriesListener
     */
    public void requestItemsForCategory(final String categoryId, final int offset, final int limit, final boolean getCategories, final KioskKitCategoriesListener kioskKitCategoriesListener){
        // Delegates with a null issueFields map and the DEFAULT item type.
        requestItemsForCategory(categoryId, null, offset, limit, getCategories, ConnectionHelper.CategoryItemsType.DEFAULT, kioskKitCategoriesListener);
    }

    /**
     * Request categories used for navigation menu from the remote server.
     * @param kioskKitCategoriesListener
     */
    public void requestCategoriesForNavigationMenu(@Nullable final KioskKitCategoriesListener kioskKitCategoriesListener) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // The menu reply follows the same convert, notify, wait and save sequence as the
                // category items request.
                _connectionHelper.getNavigationMenu(new NavigationMenuListener() {

                    @Override
                    public void onNavigationMenuRetrieved(final List<?> menuItemInfo, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            // Precondition: the menu list must be an ArrayList of CategoryInfo.
                            // Another List class fails this cast at once. Elements of the wrong
                            // type only fail later, when transformCategoryInfoToCategory reads
                            // them.
                            final List<CategoryInfo> menuCategoriesInfo = (ArrayList<CategoryInfo>) menuItemInfo;
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private List<Category> categories;

                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categories = transformCategoryInfoToCategory(menuCategoriesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {

                                            @Override
                                            public void run() {
                                                // A copy is handed to the UI so the listener's list
                                                // and the list saved next are separate objects.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<Category>(categories), error);

                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };

                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        try {
                                            synchronized (dbUpdateLock) {
                                                // This is the same arrival handshake as in the
                                                // titles branch, so a notification that already ran
                                                // does not cost the full wait.
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Root categories missing from the new menu are deleted before
                                    // the menu is saved, so the stored roots follow the server's
                                    // current set. This happens without an emptiness check.
                                    deleteNonPresentRootCategories(categories);

                                    saveCategories(categories);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (kioskKitCategoriesListener != null) {
                                        // This reports the list built in doInBackground, which the
                                        // background thread has finished with by now.
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Request UserDatas with the given type since given timestamp.
     *
     * @param type      The type of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param timestamp The timestamp to retrieve user datas.
     * @param listener  The listener to retrieve the results.
     */
    public void requestRemoteUserDataSince(@NonNull final RemoteUserDataInfo.Types type, final long timestamp, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        // The helper is called directly rather than through executeDPConnectionTask. Conversion
        // happens inside the callback, on whatever thread the helper uses to deliver it.
        _connectionHelper.getRemoteUserDataSince(type, timestamp, new RemoteUserDataInfoRetrievedListener() {

            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result) {
                // The list stays null for a null or empty result, so listeners must expect null
                // rather than an empty list. The error is forwarded whatever its type.
                List<RemoteUserData> converted = null;
                if (result != null && !result.isEmpty()) {
                    converted = new ArrayList<RemoteUserData>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        // Each info is wrapped with the callback's type, and the collection's
                        // iteration order is kept.
                        converted.add(new RemoteUserData(type, info));

                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }

    /**
     * Put a remoteUserData for the given type.
     *
     * @param type      The type of <code>RemoteUserData</code>
     * @param id        The key of the remoteUserData
     * @param timestamp The timestamp of the <code>RemoteUserData</code>
     * @param metadata  The value of the <code>RemoteUserData</code>
     */
    protected void putRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, @NonNull final String id, final long timestamp, final String metadata) {
        // The single entry is wrapped in a one-element list so it takes the same
        // putRemoteUserDatas path as a batch write.
        List<RemoteUserDataInfo> infos = new ArrayList<RemoteUserDataInfo>();
        infos.add(new RemoteUserDataInfo(id, metadata, timestamp));
        putRemoteUserDatas(type, infos);
    }

    /**
     * Request one UserData by its key and type.
     *
     * @param type     The type of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param key      The key of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param listener This listener will be call with the result.
     */
    public void requestRemoteUserDataByKey(@NonNull final RemoteUserDataInfo.Types type, @NonNull final String key, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        // This builds a one-key collection using an anonymous ArrayList subclass with an instance
        // initializer.
        Collection<String> keys = new ArrayList<String>() {
            {
                add(key);
            }
        };
        requestRemoteUserDataByKeys(type, keys, listener);
    }

    /**
     * Request UserDatas for the type given and with the key given into the collection.
     *
     * @param type     The type of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param keys     The keys of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param listener This listener will be call with the result.
     */
    public void requestRemoteUserDataByKeys(@NonNull final RemoteUserDataInfo.Types type, @NonNull final Collection<String> keys, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        // The keys collection is passed to the helper as given, and there is no check for an empty
        // collection here.
        _connectionHelper.getRemoteUserDataByKeys(type, keys, new RemoteUserDataInfoRetrievedListener() {

            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result) {
                // This is the same conversion as in requestRemoteUserDataSince: null when nothing
                // came back, otherwise one RemoteUserData per info.
                List<RemoteUserData> converted = null;
                if (result != null && !result.isEmpty()) {
                    converted = new ArrayList<RemoteUserData>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        converted.add(new RemoteUserData(type, info));
                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }

    /**
     * Request all data for the given type.
     *
     * @param type     The type of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param offset   The offset of the remote UserData.
     * @param limit    The limit of the remote UserData.
     * @param listener The listener to retrieve the results.
     */
    public void requestAllRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, final int offset, final int limit, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        // The offset and limit requested here are sent to the helper. The listener receives the
        // offset and limit reported back in the callback.
        _connectionHelper.getAllRemoteUserData(type, offset, limit, new RemoteUserDataInfoRetrievedListener() {

            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result) {
                // Conversion mirrors the other user data requests, so a null or empty page reaches
                // the listener as null.
                List<RemoteUserData> converted = null;
                if (result != null && !result.isEmpty()) {
                    converted = new ArrayList<RemoteUserData>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        converted.add(new RemoteUserData(type, info));
                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }

    public void notifyApplicationPaused() {
        // Forwards the pause to the helper and pairs with notifyApplicationResumed.
        _connectionHelper.notifyApplicationPaused();
    }

    public void notifyApplicationResumed(@NonNull final KioskKitResumeListener listener) {
        // The resume listener handles only remote disconnection here. Its boolean answer decides
        // whether this device is unlinked.
        _connectionHelper.notifyApplicationResumed(new ResumeListener() {

            @Override
            public void onAccountRemotelyDisconnected() {
                boolean shouldUnlink = listener.onAccountRemotelyDisconnected();
                if (shouldUnlink) {
                    // The unlink uses the currently linked connection type with the stored login
                    // and password, and passes this controller to receive the unlink result.
                    ConnectionHelper.AccountConnectionType type = _connectionHelper.getLinkedAccountConnectionType();
                    _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), type, KioskKitController.this);
                }
            }
        });
    }


}
