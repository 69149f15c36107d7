/*
 * Fetches kiosk categories from a remote connection helper, converts each CategoryInfo into a
 * local Category, and stores the results through the data controller's DAOs. Each request method
 * runs the network call through executeDPConnectionTask. On success it starts a BaseAsyncTask that
 * transforms the response, posts the UI "got" callback to the main thread, waits briefly for that
 * callback, saves to the database, and then reports "persisted". Every write goes through a save
 * helper that locks on the shared _dataController, so writes from several concurrent tasks never
 * overlap. On error the listener gets only the "got" callback, with a null result.
 */
package com.ralvavan.dp.kioskkit;

import android.os.Handler;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the category entry point of the kit and is registered as a listener for connection,
 * demo, helper-initialization and display-in-library events.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {
    /**
     * Upper bound, in milliseconds, on how long a background save waits for the UI "got" callback
     * to run before writing anyway; 5000 means a blocked main thread delays the database write by
     * at most five seconds.
     */
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000;


    /**
     * Shared by every read and write below, and also used as the monitor that serializes all
     * writes.
     */
    private final KioskKitDataController _dataController;
    /**
     * Source of every remote category request; the callbacks it delivers start the save tasks.
     */
    private ConnectionHelper _connectionHelper;


    /**
     * Serializes the image id lists and metadata of a CategoryInfo into the string fields stored
     * on Category.
     */
    private Gson _gson;

    /**
     * Returns the direct children of categoryId by querying rows whose categoryParentId equals it,
     * with the int limit widened to long and "id" passed as the projection argument. A null
     * categoryId skips the query and returns an empty list, never null.
     */
    public List<Category> getSubcategoriesIdsForCategoryFromDatabase(String categoryId, int limit) {
        List<Category> subcategories = new ArrayList<Category>();
        if (categoryId != null) {
            subcategories = _dataController.getCategoryDao().queryEqualWithProjection("categoryParentId", categoryId, (long) limit, "id");
        }

        return subcategories;
    }

    /**
     * @return a list of all categories in the database
     */
    public List<Category> getCategories() {
        return _dataController.getCategoryDao().fetchAll();
    }

    /**
     * @return the categories from your database, which don't have a categoryParent
     */
    public List<Category> getAllRootCategories(int limit) {
        // Root categories are those with a null categoryParentId; the limit is widened to long for
        // the DAO query.
        return _dataController.getCategoryDao().queryIsNull("categoryParentId", (long) limit);
    }


    /**
     * Each save helper ignores null input, and the list variants also ignore empty lists, so
     * callers may pass a missing result without checking it first.
     */
    protected final void saveCategory(@Nullable Category category) {
        if (category != null) {
            // Locking on the shared data controller keeps writes from parallel request tasks from
            // interleaving.
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(category);
            }
        }

    }

    protected final void saveCategoriesIssues(@Nullable List<CategoryIssue> categoriesIssues) {
        if (categoriesIssues != null && !categoriesIssues.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryIssueDao().createOrUpdate(categoriesIssues);
            }
        }

    }


    protected final void saveCategoriesTitles(@Nullable List<CategoryTitle> categoriesTitles) {
        if (categoriesTitles != null && !categoriesTitles.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryTitleDao().createOrUpdate(categoriesTitles);
            }
        }
    }

    protected final void saveCategories(@Nullable List<Category> categories) {
        if (categories != null && !categories.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(categories);
            }
        }

    }

    /**
     * Returns the stored category, or creates and saves a bare one that carries only its id, so a
     * later lookup finds a row for that id.
     */
    private Category getOrCreateCategory(String categoryId) {
        Category category = getCategoryWithIdFromDatabase(categoryId);

        if (category == null) {
            category = new Category();
            category.setId(categoryId);
            saveCategory(category);
        }

        return category;
    }

    /**
     * Mutates the given categories in place so that each points at parentCategory, then returns
     * the parent. When the parent is null, or the list is null or empty, nothing changes and the
     * parent (possibly null) is returned unchanged.
     */
    private Category assignCategoryParentToSubcategories(Category parentCategory, List<Category> categoriesToSave) {
        if (categoriesToSave != null && !categoriesToSave.isEmpty() && parentCategory != null) {
            for (Category c : categoriesToSave) {
                c.setCategoryParent(parentCategory);
            }
        }

        return parentCategory;
    }

    /**
     * Looks up the parent in the database first; if no row has that id, the lookup yields null and
     * the list is left untouched.
     */
    private Category assignCategoryParentToSubcategories(String categoryId, List<Category> categoriesToSave) {

        return assignCategoryParentToSubcategories(getCategoryWithIdFromDatabase(categoryId), categoriesToSave);
    }


    /**
     * Copies the scalar fields and stores the list and map fields as JSON strings. The result
     * never carries a parent category; callers that need one must copy it from the database.
     */
    protected Category transformCategoryInfoToCategory(CategoryInfo ci) {
        Category c = new Category();

        c.setId(ci.getCategoryId());
        c.setName(ci.getName());
        c.setDescription(ci.getDescription());
        c.setItemsCount(ci.getItemsCount());
        c.setSubcategoriesCount(ci.getSubcategoriesCount());
        c.setHeaderImagesIdsString(_gson.toJson(ci.getHeaderImagesIds()));
        c.setImagesIdsString(_gson.toJson(ci.getImagesIds()));
        c.setHeaderText(ci.getHeaderText());
        c.setMetaDatasString(_gson.toJson(ci.getMetadata()));

        String typeOfItemsString = ci.getTypeOfItems();

        // The checks run in order and a positive subcategory count wins. For example, 3
        // subcategories with typeOfItems "issue" gives CATEGORY. With 0 subcategories, "Issue"
        // gives ISSUE and "TITLE" gives TITLE, because the match ignores case. Any other string
        // leaves typeOfItems unset.
        if (ci.getSubcategoriesCount() > 0) {
            c.setTypeOfItems(CategoryTypeOfItems.CATEGORY);
        } else if (typeOfItemsString.equalsIgnoreCase("issue")) {
            c.setTypeOfItems(CategoryTypeOfItems.ISSUE);
        } else if (typeOfItemsString.equalsIgnoreCase("title")) {
            c.setTypeOfItems(CategoryTypeOfItems.TITLE);
        }

        return c;
    }

    /**
     * Always returns a new list: null or empty input gives an empty list, and otherwise one
     * Category per CategoryInfo, in the same order.
     */
    protected List<Category> transformCategoryInfoToCategory(List<CategoryInfo> ciList) {
        List<Category> cList = new ArrayList<>();
        if (ciList != null && !ciList.isEmpty()) {
            for (CategoryInfo ci : ciList) {
                cList.add(transformCategoryInfoToCategory(ci));
            }
        }

        return cList;
    }

    //-----------------GET CATEGORIES OR CATEGORY -----------------

    /**
     * Request all categories and save them into local database one time done.
     * <p> Root categories no longer present in the response are deleted from the local database,
     * then the received categories are saved.
     *
     * @param limit                       - not passed to the request
     * @param offset                      - not passed to the request
     * @param kioskKitCategoriesListener  - listener for the UI to catch back all categories (response from api)
     */
    public void requestAllCategories(final int limit, final int offset, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // The network call is wrapped in a Runnable so that executeDPConnectionTask decides where
        // and when it runs.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAllCategories(new AllCategoriesListener() {
                    @Override
                    public void onAllCategoriesFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {
                        // Only a NoError result starts the save task; any other error type takes
                        // the branch further down.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            final BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categories;
                                // These two flags, guarded by dbUpdateLock, form a handshake
                                // between the UI callback and the background save. Because both
                                // sides check and set them under the same lock, the notify cannot
                                // be lost whichever side gets there first.
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();


                                @Override
                                protected Void doInBackground(Void... params) {
                                    // A null response still produces an empty list here, so the
                                    // rest of the task always works on a non-null list.
                                    categories = transformCategoryInfoToCategory(categoriesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // The UI receives a copy of the list, so it gets its
                                                // own list object while the background thread goes
                                                // on to save and delete using the original. The
                                                // Category objects inside are still shared.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<>(categories), error);

                                                // Marks the UI as notified and wakes the background
                                                // thread only if it is already waiting, having set
                                                // hasDBUpdateReached.
                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };


                                        // Posting to a UI handler runs the "got" callback on the
                                        // main thread, while the rest of doInBackground continues
                                        // on the background thread.
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);

                                        try {
                                            // If the UI callback has already run, no wait happens.
                                            // Otherwise the thread waits until the notify arrives
                                            // or the timeout expires. Either way, the database is
                                            // changed only after the UI has seen the response or
                                            // after at most the timeout.
                                            synchronized (dbUpdateLock) {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }

                                        } catch (InterruptedException e) {
                                            // An interrupt only logs the trace; the delete and
                                            // save below still run.
                                            e.printStackTrace();
                                        }
                                    }

                                    // Root categories absent from the response are removed before
                                    // the new list is written, so categories that are still
                                    // present are saved after the delete step.
                                    deleteNonPresentRootCategories(categories);

                                    saveCategories(categories);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // Reports persistence with the same list the background step
                                    // deleted against and saved. With no listener, the task still
                                    // saves but reports nothing.
                                    super.onPostExecute(result);
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);

                                    }
                                }
                            };

                            saveCategoriesAsyncTask.submit();

                        } else {
                            // On failure this listener is called directly on the thread that
                            // delivered the connection callback, not posted to the UI.
                            // onRequestCategoriesPersisted is never called in this case.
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
     * This will ask the webservice in order to get a Category for the given Id
     *
     * @param categoryId                  concerned category's id
     * @param kioskKitCategoryListener    listener for the UI to catch back the asked category
     */
    public void requestCategoryByID(final String categoryId, final KioskKitCategoryListener kioskKitCategoryListener) {
        // Follows the same flow as requestAllCategories for a single category, except that nothing
        // is deleted and the stored parent link is kept.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoryById(categoryId, new CategoryByIdListener() {
                    @Override
                    public void onCategoryByIdFinished(final CategoryInfo categoryInfo, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            final BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private Category category = null;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();


                                @Override
                                protected Void doInBackground(Void... params) {
                                    // When the response carries no CategoryInfo, category stays
                                    // null. The UI then gets null with a NoError error, and the
                                    // save is skipped because saveCategory ignores null.
                                    if (categoryInfo != null) {

                                        category = transformCategoryInfoToCategory(categoryInfo);

                                        // The transform never sets a parent, so the parent already
                                        // stored for this id is copied onto the new object;
                                        // otherwise the saved category would carry no parent.
                                        Category catFromDB = getCategoryWithIdFromDatabase(category.getId());
                                        if (catFromDB != null && catFromDB.getCategoryParent() != null) {
                                            category.setCategoryParent(catFromDB.getCategoryParent());
                                        }

                                    }

                                    if (kioskKitCategoryListener != null) {
                                        Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs on the main thread through the posted task,
                                                // before or while the background thread waits on
                                                // dbUpdateLock.
                                                kioskKitCategoryListener.onRequestCategoryByIdGot(category, error);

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
                                            // This is the same handshake as in
                                            // requestAllCategories. The write is held back until
                                            // the UI callback has run, or until 5000 ms pass,
                                            // whichever comes first.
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

                                    // With no listener, the save happens at once, without waiting.
                                    saveCategory(category);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // This override does not call super.onPostExecute, unlike the
                                    // one in requestAllCategories.
                                    if (kioskKitCategoryListener != null) {
                                        kioskKitCategoryListener.onRequestCategoryByIdPersisted(category, error);

                                    }
                                }
                            };

                            saveCategoriesAsyncTask.submit();
                        } else {
                            // Error path: a direct callback with a null category, and no persisted
                            // callback.
                            if (kioskKitCategoryListener != null) {
                                kioskKitCategoryListener.onRequestCategoryByIdGot(null, error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * This will ask the webservice in order to get the categories for the given ids
     *
     * @param categoryIds                 concerned categories ids
     * @param kioskKitCategoriesListener  listener for the UI to catch back the categories (response from api)
     */
    public void requestCategoriesByIDs(final List<String> categoryIds, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // Handles the multi-id variant. Each returned category keeps its stored parent, and
        // nothing is deleted.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoriesByIds(categoryIds, new CategoriesByIdsListener() {
                    @Override
                    public void onCategoriesByIdsFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {

                        // The error type is compared with equals here rather than ==. For enum
                        // constants both give the same result.
                        if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {

                            final BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // Starts as an empty list, so onPostExecute never receives null
                                // even when the response is null.
                                private List<Category> categories = new ArrayList<Category>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // A null response skips the transform, the UI "got" callback
                                    // and the save entirely. Only onRequestCategoriesPersisted
                                    // runs, with an empty list.
                                    if (categoriesInfo != null) {
                                        categories.addAll(transformCategoryInfoToCategory(categoriesInfo));

                                        // Each category needs one database lookup. For three
                                        // returned ids, that means three lookups, each copying a
                                        // stored parent onto the new object when one exists.
                                        for (Category category : categories) {
                                            Category categoryFromDB = getCategoryWithIdFromDatabase(category.getId());
                                            if (categoryFromDB != null && categoryFromDB.getCategoryParent() != null) {
                                                category.setCategoryParent(categoryFromDB.getCategoryParent());
                                            }
                                        }


                                        if (kioskKitCategoriesListener != null) {
                                            Runnable task = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Unlike requestAllCategories, the UI receives the
                                                    // same list instance that is saved and later passed
                                                    // to the persisted callback.
                                                    kioskKitCategoriesListener.onRequestCategoriesGot(categories, error);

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

                                            // This is the same handshake as in the other requests.
                                            // The save below waits for the UI callback or for at
                                            // most 5000 ms.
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

                                        // An empty list is not saved, though the persisted
                                        // callback below still reports it.
                                        if (categories != null && !categories.isEmpty()) {
                                            saveCategories(categories);
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);

                                    }
                                }
                            };

                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                // Error path: only the "got" callback runs, with null categories,
                                // on the connection callback's thread.
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }


}
