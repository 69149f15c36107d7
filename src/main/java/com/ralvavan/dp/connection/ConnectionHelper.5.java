package com.ralvavan.dp.connection;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.model.search.SearchFieldTypeEnum;
import com.ralvavan.dp.connection.model.search.SearchTypeEnum;
import com.ralvavan.utils.CollectionsUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The entry point for all connection to the Digital Publishing server.
 */
public final class ConnectionHelper {

    private OnConnectionEstablishedListener _connectionEstablishedListener;
	private String _avePublishingMediaUrl;
	private UserData _userData;
	private ApplicationData _applicationSettings;
    private boolean _isTester;

    private static Context _context;

    /**
     * The source is requested by issue id and the given source id, sent under the key "zaveId".
     */
    public void getSourceFromZaveId(@NonNull final String issueId, @NonNull final String sourceId, @Nullable final SourceListener sourceListener){
        checkIntegrety();


        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("issueId", issueId);
        postDataMap.put("zaveId", sourceId);

        // An empty issue id is rejected locally with a MalformedDataError (code 400) and no
        // request is sent; the listener still gets called, with a null source.
        if(!TextUtils.isEmpty(issueId)) {
            final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSourceByZaveId, postDataMap, null, new RequestCallback() {
                @Override
                public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                    SourceInfo sourceInfo = null;
                    // The source stays null on any error, so listeners must check the error before
                    // using it.
                    if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                        HashMap<String, Object> dataMap = response.getDataMap();
                        // The package name comes from the static context, which is shared by every
                        // instance of this helper.
                        sourceInfo = new SourceInfo(dataMap, _context.getPackageName(), issueId);
                    }

                    if (sourceListener != null) {
                        sourceListener.onSourceInfoRetrieved(issueId, sourceInfo, response.getConnectionError());
                    }
                }
            });

            executeSessionTask(requestTask);

        }
        else{
            if (sourceListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.MalformedDataError, 400);
                sourceListener.onSourceInfoRetrieved(issueId, null, error);
            }
        }
    }

    @Deprecated
	public void getPurchasedIssues(@Nullable final PurchasedIssuesListener purchasedIssuesListener)
	{
        // Delegates with limit -1 and offset 0, so neither "limit" nor "offset" is sent and the
        // server's default range applies.
        getPurchasedIssues(-1, 0, null, new OnIssuesInfoRetrievedListener() {
            @Override
            public void onIssuesInfoRetrieved(List<IssueInfo> issues, HashMap<String, Object> dataInfos, ConnectionError error) {
                if (purchasedIssuesListener != null) {
                    purchasedIssuesListener.onPurchasedIssuesFinished(issues, error);
                }
            }
        });

	}

    public void getPurchasedIssues(int limit, int offset, @Nullable Map<String, Object> issueFields, @Nullable final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {
        getPurchasedIssuesFiltered(limit, offset, issueFields, null, null, onIssuesInfoRetrievedListener);
    }

    /**
     * Values of zero or below for limit and offset are treated as not given.
     */
    public void getPurchasedIssuesFiltered(int limit, int offset, @Nullable Map<String, Object> issueFields, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @Nullable final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {
        checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        if (limit > 0){
            postDataMap.put("limit",limit);
        }

        // An explicit offset of 0 is sent whenever a positive limit is given, so the server treats
        // the call as a paginated request; with no limit and no offset neither key is sent.
        if (offset > 0){
            postDataMap.put("offset",offset);
        }else if (limit > 0){
            //as to support pagination, need to get 0 if not submitting for offset
            postDataMap.put("offset", 0);
        }

        if (issueFields != null) {
            postDataMap.put("issueFields", issueFields);
        }

        // Filter and order share one nested map under the "filter" key; the map is added only when
        // at least one of them is present.
        if (filter != null || order != null){
            Map<String,Object> fitlerparams = new HashMap<String, Object>();
            if (filter != null)
                fitlerparams.put("filter",filter.convertFilterObjectToMap());

            if (order != null)
                fitlerparams.put("order",order.getOrderMap());

            postDataMap.put("filter", fitlerparams);
        }

		final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues,
				postDataMap, postDataMap, new RequestCallback() {
					@Override
					public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                        // The listener always receives a non-null list, empty on error.
                        List<IssueInfo> purchasedIssues = new ArrayList<>();
                        HashMap<String, Object> dataMap = response.getDataMap();
                        if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

                            List<HashMap<String, Object>> issuesDataMap = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());

                            for (HashMap<String, Object> map : issuesDataMap){

                                HashMap<String, Object> issueInfoDataMap = CollectionsUtils.optHashMapFromMap(map, "issue", null);

                                // Entries without an "issue" map are skipped, so the returned list
                                // can be shorter than the server's list.
                                if (issueInfoDataMap != null) {
                                    purchasedIssues.add(new IssueInfo(issueInfoDataMap, _context.getPackageName()));
                                }
                            }
                            // The raw issue list is removed after parsing so the listener receives
                            // only the remaining response metadata alongside the parsed issues. On
                            // error the map is passed through untouched.
                            dataMap.remove("issues");
						}

						if (onIssuesInfoRetrievedListener != null) {
							onIssuesInfoRetrievedListener.onIssuesInfoRetrieved(purchasedIssues, dataMap, response.getConnectionError());
						}
					}
				});

		executeSessionTask(requestTask);
	}

	/**
	 * Fetches the issues shown in the user's library; limit and offset follow the same pagination
	 * rules as the purchased-issues request.
	 */
	public void getUserLibrary(int limit, int offset, @Nullable Map<String, Object> issueFields, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        if (limit > 0) {
            postDataDict.put("limit", limit);
        }

        // Same pagination rule as the purchased-issues request: a positive limit always goes out
        // with an offset, defaulting to 0.
        if (offset > 0) {
            postDataDict.put("offset", offset);
        } else if (limit > 0){
            //as to support pagination, need to get 0 if not submitting for offset
            postDataDict.put("offset", 0);
        }

        if (issueFields != null) {
            postDataDict.put("issueFields", issueFields);
        }

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> userLibraryIssues = new ArrayList<IssueInfo>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

                    HashMap<String, Object> dataMap = response.getDataMap();

                    List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
                    for (HashMap<String, Object> issueData : issues) {
                        // Unlike the purchased-issues request, an entry lacking "issue" still
                        // produces an IssueInfo built from an empty map, so the result keeps one
                        // element per server entry.
                        IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", new HashMap<String, Object>()), _context.getPackageName());
                        userLibraryIssues.add(issue);
                    }
                }
                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onGetUserLibraryIssuesFinished(userLibraryIssues, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * On success the retrieved metadata string is also cached into the user data before the
     * listener is called.
     */
    public void getAccountMetadatas(@Nullable final AccountMetadatasListener accountMetadatasListener){

        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                String metadata = null;
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

                    HashMap<String, Object> dataMap = response.getDataMap();
                    metadata = CollectionsUtils.optStringFromMap(dataMap, "data", null);

                    // As in setup, stored metadata is only replaced, never cleared, when the
                    // server returns none.
                    if(metadata != null){
                        _userData.setMetadatas(metadata);
                    }

                }
                if (accountMetadatasListener != null) {
                    accountMetadatasListener.onAccountMetadatasRetrieved(response.getConnectionError(), metadata);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Sends device information and applies the returned user and application settings before
     * reporting the connection as established.
     */
    private void requestSetupMetadata(@Nullable final OnConnectionEstablishedListener onConnectionEstablishedListener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("deviceInformation", getDeviceInformations());

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSetupData, postDataDict, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // On error, or when the response has no "user" map, no listener is called at all,
                // so callers waiting on connection setup never hear back in those cases.
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    Map<String, Object> userData = CollectionsUtils.optHashMapFromMap(response.getDataMap(), "user", null);

                    if(userData != null)
                    {
                        // The tester flag is overwritten on every successful setup response and
                        // defaults to false when the key is absent.
                        _isTester = CollectionsUtils.optBooleanFromMap(userData, "isTester", false);

                        String metadata = CollectionsUtils.optStringFromMap(userData, "metadata", null);
                        // Existing user metadata is kept when the response carries none; it is
                        // never cleared here.
                        if(metadata != null){
                            _userData.setMetadatas(metadata);
                        }

                        // Application metadata is read only when "application" is a map; its
                        // "metadata" value is cast to String, so a non-string value there throws
                        // ClassCastException.
                        if(response.getDataMap().containsKey("application") && response.getDataMap().get("application") instanceof Map){
                            _applicationSettings.setMetaData((String) ((Map)response.getDataMap().get("application")).get("metadata"));
                        }

                        // A listener passed in takes priority; the stored connection listener is
                        // called only when none is given, never both.
                        if (onConnectionEstablishedListener != null) {
                            onConnectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                        }
                        else if (_connectionEstablishedListener != null) {
                            _connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                        }
                    }
                }
            }
        });

        executeSessionTask(requestTask);
    }

	public void removeIssuesFromUserLibrary(@NonNull final List<String> issueIds, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("issueIds", issueIds);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (displayInLibraryIssuesListener != null) {
                    // The listener receives the same id list that was sent, whatever the server
                    // did with each id.
                    displayInLibraryIssuesListener.onRemoveFromUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    public void addIssuesToUserLibrary(@NonNull final List<String> issueIds, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("issueIds", issueIds);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (displayInLibraryIssuesListener != null) {
                    // As with removal, the listener gets back the ids that were sent, with only
                    // the error indicating the outcome.
                    displayInLibraryIssuesListener.onAddInUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

	public void resetPurchases(@Nullable final ResetPurchasesListener listener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                // Only the error is reported; the response data is ignored.
                if (listener != null) {
                    listener.onResetPurchasesWithError(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Launch the a NavigationMenu entitlements request to the server. The {@link NavigationMenuListener}
     * allows you to know the result of the given request. See the description of the request to know
     * what will be fill in the {@link CategoryInfo}
     *
     * @param listener the listener to call when the got the menu infos or an error occured
     */
    public void getNavigationMenu(@Nullable final NavigationMenuListener listener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNavigationMenu, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<CategoryInfo> menuCategories = new ArrayList<>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    // A missing "categories" list gives the listener an empty list rather than
                    // null.
                    List<HashMap<String, Object>> categories = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "categories", null);
                    if (categories != null) {
                        for (HashMap<String, Object> categoryData : categories) {
                            // An entry without a "category" map still produces a CategoryInfo,
                            // built from null.
                            CategoryInfo category = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                            menuCategories.add(category);
                        }
                    }
                }
                if (listener != null) {
                    listener.onNavigationMenuRetrieved(menuCategories, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Launch an entitlements request with the given {@code searchTerm} to find a categories in the server.
     * The {@code categoryFields} parameter indicates which fields of the {@link com.ralvavan.dp.connection.model.CategoryInfo}
     * you want to recover.
     *
     * @param searchTerm the query string
     * @param categoryFields the query fields
     * @param searchListener the listener responsible to process the result
     */
    public void searchCategoriesWithTerm(@NonNull String searchTerm, @Nullable Map<String, Object> categoryFields, @Nullable final CategorySearchListener searchListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = buildSearchRequest(searchTerm, categoryFields, SearchTypeEnum.CATEGORY);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<CategoryInfo> searchCategories = new ArrayList<>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> categories = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "categories", null);
                    if (categories != null) {
                        for (HashMap<String, Object> categoryData : categories) {
                            CategoryInfo category = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                            searchCategories.add(category);
                        }
                    }
                }
                if (searchListener != null) {
                    searchListener.onSearchFinished(searchCategories, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Launch an entitlements request with the given {@code searchTerm} to find a title in the server.
     * The {@code titleFields} parameter indicates which fields of the {@link com.ralvavan.dp.connection.model.TitleInfo}
     * you want to recover.
     *
     * @param searchTerm the query string
     * @param titleFields the query fields
     * @param searchListener the listener responsible to process the result
     */
    public void searchTitlesWithTerm(@NonNull String searchTerm, @Nullable Map<String, Object> titleFields, @Nullable final TitleSearchListener searchListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = buildSearchRequest(searchTerm, titleFields, SearchTypeEnum.TITLE);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<TitleInfo> searchtitles = new ArrayList<>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> titles = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "titles", null);
                    if (titles != null) {
                        for (HashMap<String, Object> titleData : titles) {
                            // An entry without a "title" map still produces a TitleInfo, built
                            // from null.
                            TitleInfo title = new TitleInfo(CollectionsUtils.optHashMapFromMap(titleData, "title", null), _context.getPackageName());
                            searchtitles.add(title);
                        }
                    }
                }
                if (searchListener != null) {
                    searchListener.onSearchFinished(searchtitles, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Launch an entitlements request with the given {@code searchTerm} to find a issues in the server.
     * The {@code issueFields} parameter indicates which fields of the {@link com.ralvavan.dp.connection.model.IssueInfo}
     * you want to recover.
     *
     * @param searchTerm the query string
     * @param issueFields the query fields
     * @param searchListener the listener responsible to process the result
     */
    public void searchIssuesWithTerm(@NonNull String searchTerm, @Nullable Map<String, Object> issueFields, @Nullable final IssueSearchListener searchListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = buildSearchRequest(searchTerm, issueFields, SearchTypeEnum.ISSUE);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> searchIssues = new ArrayList<>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "issues", null);
                    if (issues != null) {
                        for (HashMap<String, Object> issueData : issues) {
                            // Entries without an "issue" key are skipped here, so the list can be
                            // shorter than the server's list.
                            if(issueData.containsKey("issue")) {
                                IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", new HashMap<String, Object>()), _context.getPackageName());
                                searchIssues.add(issue);
                            }
                        }
                    }
                }
                if (searchListener != null) {
                    searchListener.onSearchFinished(searchIssues, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Generate the search request objects from entity fields
     * @param searchTerm search terms
     * @param entityFields entity fields
     * @param entitiesToFind entities to find
     * @return search request object
     */
    private HashMap<String, Object> buildSearchRequest(@NonNull String searchTerm, @Nullable Map<String, Object> entityFields, @NonNull SearchTypeEnum entitiesToFind){
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        // Splits the term on spaces and rejoins the non-empty pieces with ";", e.g. "red  blue
        // car" becomes "red;blue;car". A term of only spaces yields no "tokens" entry at all.
        StringTokenizer brutTokens = new StringTokenizer(searchTerm, " ");
        String tokens = "";
        while (brutTokens.hasMoreElements()) {
            String resultString = brutTokens.nextElement().toString();
            if (!TextUtils.isEmpty(resultString)) {
                if (TextUtils.isEmpty(tokens)) {
                    tokens = resultString;
                }
                else {
                    tokens += ";" + resultString;
                }
            }
        }
        if (!TextUtils.isEmpty(tokens)) {
            postDataDict.put("tokens", tokens);
        }

        // The field map is sent under a key chosen by entity type; for any type other than issue,
        // title or category the key stays the empty string.
        if (entityFields != null) {
            String key = "";
            if (entitiesToFind.equals(SearchTypeEnum.ISSUE)) {
                key = SearchFieldTypeEnum.ISSUE_FIELD.getValue();
            }
            else if (entitiesToFind.equals(SearchTypeEnum.TITLE)) {
                key = SearchFieldTypeEnum.TITLE_FIELD.getValue();
            }
            else if (entitiesToFind.equals(SearchTypeEnum.CATEGORY)) {
                key = SearchFieldTypeEnum.CATEGORY_FIELD.getValue();
            }
            postDataDict.put(key, entityFields);
        }

        // The request always names exactly one entity type, so each search call returns only
        // issues, only titles or only categories.
        List<String> entities = new ArrayList<>();
        entities.add(entitiesToFind.getValue());
        postDataDict.put("entities", entities);

        return postDataDict;
    }

    /**
     * Inner (non-static) class, so each callback holds a reference to this helper and can read its
     * fields such as the user data and context when the response arrives.
     */
    abstract class RequestCallback
    {
        public abstract void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response);
    }


    /**
     * Return the url of the image of an issue.
     * @param imageType the type of image (thumbnail, summary or preview)
     * @param issueId the issue id
     * @return the url of the image of this type on the server
     */
    @Deprecated
    public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId){
        // Passes an empty Point, so no size parameters are added to the URL.
        return getImageUrlForIssue(imageType, issueId, new Point());
    }

    /**
     * Builds a PNG image URL of the form base/issueId/type?format=png, with optional size
     * parameters; unknown image types fall back to "thumbnail".
     */
    @Deprecated
    public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId, Point size){

        String type = "";
        String imgSize = "";

        switch (imageType) {
            case AFDPConnectionIssueImageThumb:
                type = "thumbnail";
                break;
            case AFDPConnectionIssueImagePreview:
                type = "preview";
                break;
            case AFDPConnectionIssueImageSummary:
                type = "summary";
                break;
			case AFDPConnectionIssueImageMiniThumb:
				type = "thumbnail/low";
				break;
            default:
                type = "thumbnail";
                break;
        }
        // Size parameters are appended only when both dimensions are positive; the default Point
        // (0,0) from the two-argument overload yields the bare URL, e.g. Point(200,300) adds
        // "&width=200&height=300&upscale=true".
        if (size.x > 0 && size.y > 0){
            imgSize = "&width="+size.x + "&height="+size.y + "&upscale=true";
        }

        // Normalizes the base URL to end with a slash and stores it back, so later calls skip this
        // step; a null base stays null and the returned URL then begins with the text "null".
        if (_avePublishingMediaUrl != null && !_avePublishingMediaUrl.endsWith("/")) _avePublishingMediaUrl = _avePublishingMediaUrl + "/";
        return _avePublishingMediaUrl + issueId + "/" + type + "?format=png" + imgSize;
    }

}
