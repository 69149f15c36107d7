package com.ralvavan.dp.connection;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.CollectionsUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConnectionHelper {
    private static Context _context;

    private UserData _userData;

    /**
     * These values select which result kind getItemsForCategoryWithId may report. DEFAULT allows
     * any of them, checked in the order issues, titles, subcategories.
     */
    public enum CategoryItemsType {
        DEFAULT,
        ISSUE,
        TITLE,
        SUBCATEGORY
    }

    // ************************************//
    // * ACCOUNT / NOTIFICATIONS METHODS *//
    // ************************************//

    /**
     * Link device with user
     *
     * @param user                    the user name
     * @param password                the password
     * @param onAccountLinkedListener the callback
     */
    public void linkDeviceWithUser(@NonNull String user, @Nullable String password,
                                   @Nullable final OnAccountLinkedListener onAccountLinkedListener) {
        linkDeviceWithUser(user, password, AccountConnectionType.AvePublishingType, onAccountLinkedListener);
    }

    /**
     * Link device with user
     *
     * @param user                    the user name
     * @param password                the password
     * @param connectionType          the type of connection you want to proceed
     * @param onAccountLinkedListener the callback
     */
    public void linkDeviceWithUser(@NonNull String user, @Nullable String password,
                                   @NonNull AccountConnectionType connectionType,
                                   @Nullable final OnAccountLinkedListener onAccountLinkedListener) {

        // Every public request method starts with this check before touching the request data or
        // _context.
        checkIntegrety();

        // Adding specific parameters to the post data
        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("email", user);
        postDataMap.put("connectionType", connectionType.getConnectionTypeKey());

        // An empty or null password is left out of the request entirely rather than sent as an
        // empty value.
        if (!TextUtils.isEmpty(password)) {
            postDataMap.put("password", password);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLink, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                HashMap<String, Object> dataMap = response.getDataMap();

                // The metadata is stored from any response that carries it, including failed ones,
                // while the user is saved only on NoError. The instanceof test already rules out
                // null.
                if (dataMap != null && dataMap.get("metadata") != null && dataMap.get("metadata") instanceof String) {
                    getUserData().setMetadatas((String) dataMap.get("metadata"));
                }

                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    // The credentials passed in are saved, together with the connection type
                    // actually used, and only after the server confirms the link.
                    saveUser(user, password, connectionType);
                }

                if (onAccountLinkedListener != null) {
                    onAccountLinkedListener.onAccountLinked(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Unlink device with user
     *
     * @param user                      the user name
     * @param password                  the password
     * @param onAccountUnlinkedListener the callback
     */
    public void unlinkDeviceWithUser(@NonNull String user, @Nullable String password,
                                     @Nullable final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        unlinkDeviceWithUser(user, password, null, onAccountUnlinkedListener);
    }

    /**
     * Unlink device with user
     *
     * @param user                      the user name
     * @param password                  the password
     * @param connectionType            the type of connection you want to proceed
     * @param onAccountUnlinkedListener the callback
     */
    public void unlinkDeviceWithUser(@NonNull String user, @Nullable String password,
                                     @Nullable AccountConnectionType connectionType,
                                     @Nullable final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        checkIntegrety();

        // Adding specific parameters to the post data
        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("email", user);
        // A null connection type falls back to the same default that linkDeviceWithUser(user,
        // password, listener) uses.
        postDataMap.put("connectionType", (connectionType != null) ?
                connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        if (!TextUtils.isEmpty(password)) {
            postDataMap.put("password", password);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUnlink, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (response.getConnectionError().getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                    // The user data is reset before the token is read, so a token returned by the
                    // unlink response survives in the new user data. The save that follows writes
                    // back whatever mail and password remain after the reset, not the arguments of
                    // this call.
                    resetUserData();
                    String token = CollectionsUtils.optStringFromMap(response.getDataMap(), "token", null);
                    if (token != null) {
                        _userData.setUserSessionToken(token);
                    }

                    saveUser(_userData.getUserMail(), _userData.getPassword());
                }

                if (onAccountUnlinkedListener != null) {
                    onAccountUnlinkedListener.onAccountUnlinked(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Subscribe to notifications
     *
     * @param token                              the token for notification
     * @param titles                             the title array
     * @param onNotificationSubscribedListener   the callback
     */
    public void subscribeToNotifications(@NonNull String token, @Nullable List<String> titles,
                                         @Nullable final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();

        String titlesToSend;

        // A null or empty list subscribes with a single sentinel filter instead of an empty array.
        // The newsstand flag is stored before the request is sent, so it changes even if the
        // request then fails.
        if (titles == null || titles.isEmpty()) {
            titlesToSend = "[\"_title_filter_!NONE!\"]";
            saveToSharedPreference("isNewsstandCompatible", "false");
        } else {
            // The JSON-like array is built by hand, for example ["x","y"] gives "[\"x\", \"y\"]".
            // Title strings are not escaped, so a quote inside a title ends up in the payload
            // as-is.
            titlesToSend = "[";
            for (int i = 0; i < titles.size(); i++) {
                titlesToSend += "\"" + titles.get(i) + "\"";

                if (i < titles.size() - 1) {
                    titlesToSend += ", ";
                }
            }

            titlesToSend += "]";
            saveToSharedPreference("isNewsstandCompatible", "true");
        }

        postDataMap.put("titles", titlesToSend);
        postDataMap.put("notificationToken", token);

        postDataMap.put("deviceInformation", getDeviceInformations());

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Update geolocation for notifications
     *
     * @param location                           the location used for the geolocation use case
     * @param onNotificationUpdateListener       the callback
     */
    public void updateNotificationsLocation(@Nullable Location location,
                                            @Nullable final OnNotificationUpdateListener onNotificationUpdateListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();

        // A null location still sends both keys, as empty strings, rather than omitting them.
        if (location != null) {
            postDataMap.put("long", location.getLongitude());
            postDataMap.put("lat", location.getLatitude());
        } else {
            postDataMap.put("long", "");
            postDataMap.put("lat", "");
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onNotificationUpdateListener != null) {
                    onNotificationUpdateListener.onNotificationUpdate(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Update the subscribed channels for notifications
     *
     * @param channels                           the channel array
     * @param onNotificationSubscribedListener   the callback
     */
    public void updateNotificationsChannels(@NonNull List<String> channels,
                                            @Nullable final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("channels", channels);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Unsubscribe to notifications
     *
     * @param onNotificationUnsubscribedListener the callback
     */
    public void unsubscribeToNotifications(@Nullable final OnNotificationUnsubscribedListener onNotificationUnsubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe,
                postDataMap, null, new RequestCallback() {
                    @Override
                    public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                        if (onNotificationUnsubscribedListener != null) {
                            onNotificationUnsubscribedListener.onNotificationUnsubscribed(response.getConnectionError());
                        }
                    }
                });

        executeSessionTask(requestTask);
    }

    // ************************************//
    // * CATEGORIES / TITLES METHODS *//
    // ************************************//

    /**
     * Get all categories
     *
     * @param allCategoriesListener the callback
     */
    public void getAllCategories(@Nullable final AllCategoriesListener allCategoriesListener) {
        checkIntegrety();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategories, null, null,
                new RequestCallback() {
                    @Override
                    public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                        // Adding every category into an array
                        List<CategoryInfo> allCategories = new ArrayList<>();

                        if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                            HashMap<String, Object> dataMap = response.getDataMap();

                            // A missing "categories" key yields an empty list, so the loop simply
                            // adds nothing. On error the listener receives an empty list, never
                            // null.
                            List<HashMap<String, Object>> categoriesData = CollectionsUtils.optHashMapListFromMap(dataMap, "categories", new ArrayList<HashMap<String, Object>>());

                            for (HashMap<String, Object> categoryData : categoriesData) {
                                // Each entry is unwrapped from its "category" wrapper. A missing
                                // wrapper passes null to CategoryInfo instead of skipping the
                                // entry.
                                CategoryInfo category = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                                allCategories.add(category);
                            }
                        }

                        if (allCategoriesListener != null) {
                            allCategoriesListener.onAllCategoriesFinished(allCategories, response.getConnectionError());
                        }
                    }
                });

        executeSessionTask(requestTask);
    }

    /**
     * Get a category given its ID
     *
     * @param categoryId       the category ID
     * @param categoryByIdListener the callback
     */
    public void getCategoryById(@NonNull String categoryId, @Nullable final CategoryByIdListener categoryByIdListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("categoryId", categoryId);

        // The post data is also passed as the tag map, so callbacks that receive tagInfoMap see
        // the request parameters.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategoryByID, postDataDict,
                postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // Fetching category info from response
                CategoryInfo categoryInfo = null;

                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> categoryHM = CollectionsUtils.optHashMapFromMap(response.getDataMap(), "category", null);
                    // An absent or empty "category" object leaves the result null, so the listener
                    // can get null alongside NoError.
                    if (categoryHM != null && !categoryHM.isEmpty()) {
                        categoryInfo = new CategoryInfo(categoryHM);
                    }
                }

                if (categoryByIdListener != null) {
                    categoryByIdListener.onCategoryByIdFinished(categoryInfo, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }


    /**
     * Get categories given their IDs
     *
     * @param categoryIds                      the category IDs
     * @param categoriesByIdsListener          the callback
     */
    public void getCategoriesByIds(@NonNull List<String> categoryIds, @Nullable final CategoriesByIdsListener categoriesByIdsListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<>();
        postDataDict.put("categoriesIds", categoryIds);

        // This uses the same request type as getCategoryById and differs only in sending
        // "categoriesIds" as a list.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategoryByID, postDataDict,
                postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // Fetching category info from response
                List<CategoryInfo> categoriesInfo = new ArrayList<>();

                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> categoriesList = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "categories", null);
                    if (categoriesList != null) {
                        for (HashMap<String, Object> categoryData : categoriesList) {
                            CategoryInfo categoryInfo = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                            categoriesInfo.add(categoryInfo);
                        }
                    }
                }

                if (categoriesByIdsListener != null) {
                    categoriesByIdsListener.onCategoriesByIdsFinished(categoriesInfo, response.getConnectionError());
                }

            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Get all items for given category ID
     *
     * @param categoryId               the category ID
     * @param issueFields              the issue fields we will request
     * @param offset                   the offset
     * @param limit                    the limit of items we will get
     * @param getCategories            if the categories are requested too
     * @param availability             the filter match
     * @param specificFieldToRetrieve  the specific field you want
     * @param itemsForCategoryListener the callback
     */
    public void getItemsForCategoryWithId(@NonNull String categoryId, @Nullable Map<String, Object> issueFields,
                                          int offset, int limit, boolean getCategories, @NonNull ConnectionGlobals.IssueAvailability availability,
                                          CategoryItemsType specificFieldToRetrieve,
                                          @Nullable final ItemsForCategoryListener itemsForCategoryListener) {
        checkIntegrety();

        // Filling a dictionary with every parameter for the request
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("categoryId", categoryId);
        postDataDict.put("getCategories", getCategories);
        postDataDict.put("filter", availability.getFilterCode());

        // A limit of 0 or below means no limit, and the key is left out, so getAllTitles' default
        // of -1 adds no paging parameters.
        if (limit > 0) {
            postDataDict.put("limit", limit);
        }

        if (offset > 0) {
            postDataDict.put("offset", offset);
        }

        // default offset will be 0 if we are using a limit and no specific offset
        if (limit > 0 && offset <= 0) {
            postDataDict.put("offset", 0);
        }

        // Adding issue fields
        if (issueFields != null) {
            postDataDict.put("issueFields", issueFields);
        }

        // The parameters double as the tag map, which is handed back to the listener with every
        // non-error result.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestItemsForCategory,
                postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> allIssues = new ArrayList<>();
                List<TitleInfo> allTitles = new ArrayList<>();
                List<CategoryInfo> allCategories = new ArrayList<>();

                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = response.getDataMap();

                    // Getting the content of the response
                    HashMap<String, Object> content = CollectionsUtils.optHashMapFromMap(dataMap, "content", null);

                    // Fetching categories array
                    if (content != null) {
                        List<HashMap<String, Object>> categoriesList = CollectionsUtils.optHashMapListFromMap(content, "categories", null);
                        if (categoriesList != null) {
                            for (HashMap<String, Object> categoryData : categoriesList) {
                                CategoryInfo category = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                                allCategories.add(category);
                            }
                        }

                        // Fetching issues array
                        List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(content, "issues", null);
                        if (issuesList != null) {
                            for (HashMap<String, Object> issueData : issuesList) {
                                // Issues and titles are built with this app's package name. This
                                // relies on the static _context having been set, so checkIntegrety
                                // must run first.
                                IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", null), _context.getPackageName());
                                allIssues.add(issue);
                            }
                        }

                        // Fetching titles array
                        List<HashMap<String, Object>> titlesList = CollectionsUtils.optHashMapListFromMap(content, "titles", null);
                        if (titlesList != null) {
                            for (HashMap<String, Object> titleData : titlesList) {
                                TitleInfo title = new TitleInfo(CollectionsUtils.optHashMapFromMap(titleData, "title", null), _context.getPackageName());
                                allTitles.add(title);
                            }
                        }
                    }

                    if (itemsForCategoryListener != null) {
                        // Only one callback fires, chosen in a fixed order: issues, then titles,
                        // then subcategories, and onNoItems if none apply. Under DEFAULT a
                        // response holding both issues and titles reports only the issues, and the
                        // categories travel along as the second argument. With SUBCATEGORY, issues
                        // and titles are never reported even when present.
                        if (!allIssues.isEmpty() && (specificFieldToRetrieve == CategoryItemsType.DEFAULT || specificFieldToRetrieve == CategoryItemsType.ISSUE)) {
                            itemsForCategoryListener.onIssuesForCategoryFinished(allIssues, allCategories, tagInfoMap, response.getConnectionError());
                        } else if (!allTitles.isEmpty() && (specificFieldToRetrieve == CategoryItemsType.DEFAULT || specificFieldToRetrieve == CategoryItemsType.TITLE)) {
                            itemsForCategoryListener.onTitlesForCategoryFinished(allTitles, allCategories, tagInfoMap, response.getConnectionError());
                        } else if (!allCategories.isEmpty() && (specificFieldToRetrieve == CategoryItemsType.DEFAULT || specificFieldToRetrieve == CategoryItemsType.SUBCATEGORY)) {
                            itemsForCategoryListener.onSubcategoriesForCategoryFinished(allCategories, tagInfoMap, response.getConnectionError());
                        } else {
                            itemsForCategoryListener.onNoItems(tagInfoMap, response.getConnectionError());
                        }
                    }
                } else if (itemsForCategoryListener != null) {
                    itemsForCategoryListener.onError(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Get all issues given their IDs
     *
     * @param ids                     the issues IDs
     * @param issueFields             the issue fields requested
     * @param issuesByIdListener      the callback
     */
    public void getIssuesById(@NonNull List<String> ids, @Nullable Map<String, Object> issueFields,
                              @Nullable final IssuesByIdListener issuesByIdListener) {
        checkIntegrety();

        // Filling a dictionary with every parameter for the request
        HashMap<String, Object> postDataDict = new HashMap<>();

        // Ids are joined with a trailing separator, for example ["a","b"] gives "a;b;". An empty
        // list gives "", which the check below relies on to skip the request.
        String issueList = "";
        for (String id : ids) {
            issueList += id + ";";
        }

        postDataDict.put("issueIds", issueList);

        // Adding issue fields
        if (issueFields != null) {
            postDataDict.put("issueFields", issueFields);
        }

        // An empty id list never reaches the network. The listener is called right away, on the
        // caller's thread, with an empty list and a NoError error, whereas the request path calls
        // it from the task callback.
        if (TextUtils.isEmpty(issueList)) {
            if (issuesByIdListener != null) {
                issuesByIdListener.onIssuesByIdFinished(new ArrayList<IssueInfo>(),
                        ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError));
            }
        } else {
            AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, postDataDict,
                    postDataDict, new RequestCallback() {
                @Override
                public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                    List<IssueInfo> issuesInfos = new ArrayList<IssueInfo>();

                    if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                        List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "issues", null);
                        if (issuesList != null) {
                            for (HashMap<String, Object> issueData : issuesList) {
                                IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", null), _context.getPackageName());
                                issuesInfos.add(issue);
                            }
                        }
                    }

                    if (issuesByIdListener != null) {
                        issuesByIdListener.onIssuesByIdFinished(issuesInfos, response.getConnectionError());
                    }
                }
            });

            executeSessionTask(requestTask);
        }
    }

    /**
     * Get all titles
     *
     * @param allTitlesListener the callback
     */
    public void getAllTitles(@Nullable AllTitlesListener allTitlesListener) {
        // A limit and offset of -1 both mean no paging, since only positive values are sent.
        getAllTitles(false, -1, -1, allTitlesListener);
    }

    /**
     * Get all titles
     *
     * @param titlesWithPurchasesOnly     if we only want the purchases
     * @param limit                       the limit of titles retrieved (default : -1)
     * @param offset                      the offset (default below 0)
     * @param allTitlesListener           the callback
     */
    public void getAllTitles(@Nullable boolean titlesWithPurchasesOnly, int limit, int offset,
                             @Nullable AllTitlesListener allTitlesListener) {
        // A null bundle list means no bundle filter, which is why this returns all titles.
        getTitlesByBundleIDs(null, titlesWithPurchasesOnly, limit, offset, allTitlesListener);
    }

    /**
     * Class for request callback
     */
    abstract class RequestCallback {
        /**
         * The tag map is the map passed as the third constructor argument of the task. Requests
         * built with null there receive null, or whatever the task supplies in its place.
         */
        public abstract void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response);
    }

}
