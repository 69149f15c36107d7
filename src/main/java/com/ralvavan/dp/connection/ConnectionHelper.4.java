package com.ralvavan.dp.connection;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.utils.CollectionsUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectionHelper {
	
	private static Context _context;

	abstract class RequestCallback {
		public abstract void processResponse(HashMap<String, Object> extras, ConnectionResponse response);
	}

	/** The User data used for each connection. */
	private UserData _userData;

	/**
	 * Gets all Ralvavan Informations for all Titles 
	 *
	 */
	public void getTitlesByBundleIDs(List<String> titleIDs, final @Nullable boolean titlesWithPurchasesOnly, int limit, int offset, final @Nullable AllTitlesListener allTitlesListener) {

		//Ensures that the integrety of the library has not be compromised 
		this.checkIntegrety();

		// Build the POST datas to send
		HashMap<String, Object> postDataDict = new HashMap<String, Object>();

		HashMap<String, Object> postFilter = new HashMap<String, Object>();

		// The filter is sent only when true; false is expressed by leaving the key out, not by
		// sending false.
		if (titlesWithPurchasesOnly)
			postFilter.put("titlesWithPurchases", titlesWithPurchasesOnly);

		if (titleIDs != null && !titleIDs.isEmpty())
 			postFilter.put("titleIdentifiers", titleIDs);

		// An empty filter map is never sent, so a call with no IDs and no purchase restriction
		// asks for every title.
		if (!postFilter.isEmpty())
			postDataDict.put("filters", postFilter);
		if (limit > 0)
			postDataDict.put("limit", limit);
		if (offset > 0)
			postDataDict.put("offset", offset);
		// With a positive limit and no positive offset, an explicit offset of 0 is still sent, so
		// a limited request always carries both keys. A non-positive limit leaves both out unless
		// the offset is positive on its own.
		if (limit > 0 && offset <= 0)
			postDataDict.put("offset", 0);

		// Create the connection to the server with all parameters
		AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitles, postDataDict, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

				ArrayList<TitleInfo> allTitles = new ArrayList<TitleInfo>();
				boolean moreToLoad = false;

				// Only parse the data if the request succeeded
				if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
					HashMap<String, Object> dataMap = response.getDataMap();

					// Ensures that the titles are a list of maps
					List<HashMap<String, Object>> list = CollectionsUtils.optHashMapListFromMap(dataMap, "titles", new ArrayList<HashMap<String, Object>>());
					for (HashMap<String, Object> titleData : list) {

						TitleInfo title = new TitleInfo(CollectionsUtils.optHashMapFromMap(titleData, "title", new HashMap<String, Object>()), _context.getPackageName());
						allTitles.add(title);
					}
					// moreToLoad is read only for paginated listeners and only when the key is
					// present; plain listeners always see false. The cast assumes the server sends
					// a Boolean under this key.
					if (allTitlesListener instanceof AllTitlesPaginatedListener && dataMap.containsKey("moreToLoad"))
						moreToLoad = (Boolean) dataMap.get("moreToLoad");

				}
				if (allTitlesListener != null) {
					// Paginated listeners get the three-argument callback instead of
					// onAllTitlesFinished, never both. On error the list is empty, not null.
					if (allTitlesListener instanceof AllTitlesPaginatedListener)
						((AllTitlesPaginatedListener) allTitlesListener).onPaginatedTitlesGot(allTitles, response.getConnectionError(), moreToLoad);
					else
						allTitlesListener.onAllTitlesFinished(allTitles, response.getConnectionError());
				}
			}
		});
		//Launch the Request
		this.executeSessionTask(requestTask);
	}

	// Gets all Ralvavan Informations for a specific Title
	public void getTitleById(@NonNull String titleBundleId, final @Nullable TitleListener titleListener) {

		//Ensures that the integrety of the library has not be compromised 
		this.checkIntegrety();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("titleId", titleBundleId);

		// Create the connection to the server with all parameters
		AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitle, params, params, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

				TitleInfo titleInfo = null;
				// Only parse the data if the request succeeded
				if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
					HashMap<String, Object> dataMap = response.getDataMap();

					// Build the found title

					titleInfo = new TitleInfo(CollectionsUtils.optHashMapFromMap(dataMap, "title", new HashMap<String, Object>()), _context.getPackageName());
				}

				if (titleListener != null)
					titleListener.onTitleFinished(titleInfo, response.getConnectionError());
			}
		});
		//Launch the Request
		this.executeSessionTask(requestTask);
	}

	/**
	 * Gets all Issues of an Ralvavan Title based on its ID
	 * @param titleId 					A String containing the ID of the title 
	 * @param sinceDate                 (optional) A Date containing the starting date of issues 
	 * @param issueAvailability			Used to determine the filter to send
	 * @param issueFields               (optional) Limits "issueFields" to a list of fields for each result. Provide null if not needed
	 * @param allIssuesListener         (optional) A Listener to get the issues. Provide null if result not needed
	 *
	 */
	public void getIssuesForTitle(@NonNull String titleId, @Nullable Date sinceDate, @NonNull ConnectionGlobals.IssueAvailability issueAvailability, @Nullable Map<String, Object> issueFields, final @Nullable AllIssuesListener allIssuesListener) {
		// Zero limit and offset mean neither key is sent, so no pagination is requested.
		getIssuesForTitle(titleId, sinceDate, issueAvailability, issueFields, allIssuesListener, 0, 0);
	}

	/**
	 * Gets all Issues of an Ralvavan Title based on its ID
	 * @param titleId 					A String containing the ID of the title 
	 * @param sinceDate                 (optional) A Date containing the starting date of issues
	 * @param issueAvailability			Used to determine the filter to send
	 * @param issueFields               (optional) Limits "issueFields" to a list of fields for each result. Provide null if not needed
	 * @param allIssuesListener         (optional) A Listener to get the issues. Provide null if result not needed
	 * @param limit						Limit application of offset and number of issues.
	 * @param offset					The view starts with position offset index in the result set.
	 */
	public void getIssuesForTitle(@NonNull String titleId, @Nullable Date sinceDate, @NonNull ConnectionGlobals.IssueAvailability issueAvailability, @Nullable Map<String, Object> issueFields, final @Nullable AllIssuesListener allIssuesListener, int limit, int offset) {
        long startTime = SystemClock.uptimeMillis();
		//Ensures that the integrety of the library has not be compromised
		this.checkIntegrety();
        // A null date becomes the epoch, so the timestamp sent is 0 and no issues are excluded by
        // date.
        if(sinceDate == null) {
            sinceDate = new Date(0);
        }
		// Build the POST datas to send
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);
		// The server expects seconds, so milliseconds are divided by 1000 and truncated; for
		// example 1500 ms becomes 1.
		postDataMap.put("timestamp", sinceDate.getTime() / 1000);
		postDataMap.put("filter", issueAvailability.getFilterCode());
		if (issueFields != null)
			postDataMap.put("issueFields", issueFields);
		if (limit > 0)
			postDataMap.put("limit", limit);
		if (offset > 0)
			postDataMap.put("offset", offset);
		// With a positive limit and no positive offset, an explicit offset of 0 is still sent, so
		// every limited request carries both keys; a non-positive limit sends neither unless the
		// offset is positive.
		if (limit > 0 && offset <= 0)
			postDataMap.put("offset", 0);

		// Create the connection to the server with all parameters
		AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssues, postDataMap, postDataMap, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

				// The title ID is read back from the tag map, which here is the same map that was
				// posted, so the callback reports the ID that was requested.
				String titleID = CollectionsUtils.optStringFromMap(postDataMap, "titleId", null);
				List<IssueInfo> allIssues = new ArrayList<IssueInfo>();
				boolean moreToLoad = false;
				// Only parse the data if the request succeeded
				if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    long parsingStart = SystemClock.uptimeMillis();
					HashMap<String, Object> dataMap = response.getDataMap();

					// Build all the issues
					List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
					// moreToLoad defaults to false when the key is absent, and stays false on
					// error.
					moreToLoad = CollectionsUtils.optBooleanFromMap(dataMap, "moreToLoad", false);
                    long creationStart = SystemClock.uptimeMillis();
					for (HashMap<String, Object> issueData : issues) {

						// A null default is passed for a missing "issue" entry, so IssueInfo may
						// receive null here, unlike the title parsing which passes an empty map.
						IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", null), _context.getPackageName());
						allIssues.add(issue);
					}
			        // Total time is measured from before the request was built, so it includes
			        // network time as well as parsing and creation.
			        Log.d("DPConnection", "getIssuesForTitle " + titleID + " took " + (SystemClock.uptimeMillis() - startTime) + "ms (parsing: " + (creationStart - parsingStart) + ", creation: " + (SystemClock.uptimeMillis() - creationStart));
				}

				if (allIssuesListener != null) {
					// Paginated listeners receive moreToLoad through their own overload; others
					// get the three-argument form only.
					if (allIssuesListener instanceof AllIssuesPaginatedListener)
						((AllIssuesPaginatedListener) allIssuesListener).onAllIssuesFinished(titleID, allIssues, moreToLoad, response.getConnectionError());
					else
						allIssuesListener.onAllIssuesFinished(titleID, allIssues, response.getConnectionError());
				}
			}
		});
		//Launch the Request
		this.executeSessionTask(requestTask);
	}

	/**
	 * Gets the latest Issue of an Ralvavan Title based on its ID
	 * @param titleId 					A String containing the ID of the title 
	 * @param fromDate 					(optional) A Date containing the ending date of issues 
	 * @param issueAvailability			Used to determine the filter to send
	 * @param allIssuesListener         (optional) A Listener to get the issues. Provide null if result not needed
	 *
	 */
	public void getLatestIssueForTitle(@NonNull String titleId, @Nullable Date fromDate, @NonNull ConnectionGlobals.IssueAvailability issueAvailability, final @Nullable AllIssuesListener allIssuesListener) {
        long startTime = SystemClock.uptimeMillis();
		//Ensures that the integrety of the library has not be compromised 
		this.checkIntegrety();
		// A null date means now, so the latest issues up to the current moment are requested.
		if(fromDate == null) {
            fromDate = new Date();
        }
		
		// Build the POST datas to send
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("titleId", titleId);
		// fromDate is sent in seconds, truncated from milliseconds.
		postDataMap.put("fromDate", fromDate.getTime() / 1000);
		postDataMap.put("filter", issueAvailability.getFilterCode());

		// Create the connection to the server with all parameters
		AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLatestIssues, postDataMap, postDataMap, new RequestCallback() {
			
			@Override
			public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

				String titleID = CollectionsUtils.optStringFromMap(postDataMap, "titleId", null);
				List<IssueInfo> allIssues = new ArrayList<IssueInfo>();
				// Only parse the data if the request succeeded
				if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    long parsingStart = SystemClock.uptimeMillis();
					HashMap<String, Object> dataMap = response.getDataMap();
					
					// Build all the issues
					List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
                    long creationStart = SystemClock.uptimeMillis();
					for (HashMap<String, Object> issueData : issues) {

						IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", null), _context.getPackageName());
						allIssues.add(issue);
					}
                    Log.d("DPConnection", "getIssuesForTitle took " + (SystemClock.uptimeMillis() - startTime) + "ms (parsing: " + (creationStart - parsingStart) + ", creation: " + (SystemClock.uptimeMillis() - creationStart));
				}
				
				// No moreToLoad is reported here; this request carries no limit or offset.
				if (allIssuesListener != null)
					allIssuesListener.onAllIssuesFinished(titleID, allIssues, response.getConnectionError());
			}
		});
		//Launch the Request
		this.executeSessionTask(requestTask);
	}

	/**
	 * Gets issues for multiple titles based on their IDs
	 * @param titleIDs 							A String list containing the IDs of the titles 
	 * @param limit								Limit application of offset and number of issues.
	 * @param offset							The view starts with position offset index in the result set.
	 * @param fromDate 							(optional) A Date containing the ending date of issues
	 * @param groupByTitle 							If true, group the results by titles. If false, the sort and limit are applied to all the issues of all titles
	 * @param numberOfIssuesByTitle 				If groupByTitle is to true this number applied to each title queried. Otherwise this number applied for all titles
	 * @param titlesIssuesPaginatedListener 		(optional) A Listener to get the issues. Provide null if result not needed
	 *
	 */
	public void getLatestIssuesForTitles(@NonNull List<String> titleIDs, int limit, int offset, @Nullable Date fromDate, boolean groupByTitle, int numberOfIssuesByTitle, final @Nullable AllTitlesIssuesPaginatedListener titlesIssuesPaginatedListener) {
        long startTime = SystemClock.uptimeMillis();
		//Ensures that the integrety of the library has not be compromised 
		this.checkIntegrety();
		if(fromDate == null){
            fromDate =new Date();
        }
        
		// Negative counts are clamped to 0 before being sent.
		if(numberOfIssuesByTitle < 0){
            numberOfIssuesByTitle = 0;
        }
		 
		//Set the date to get the latest issues from.
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("fromDate", fromDate.getTime() / 1000);
		// Unlike the other paginated calls, no offset of 0 is added when only a limit is given.
		if (limit > 0)
			postDataMap.put("limit", limit);
		if (offset > 0)
			postDataMap.put("offset", offset);
		postDataMap.put("groupByTitle", groupByTitle);
		postDataMap.put("numberOfIssuesByTitle", numberOfIssuesByTitle);
		// The list object is placed in the map as is; the callback also reports this same titleIDs
		// reference back to the listener.
		postDataMap.put("titleIdentifiers", titleIDs);
		
		AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLatestIssues, postDataMap, postDataMap, new RequestCallback() {
			
			@Override
			public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {
				
				IssueInfo issueInfo = null;
				List<IssueInfo> titlesLatestIssues = new ArrayList<IssueInfo>();
				// Only parse the data if the request succeeded
				if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    SystemClock.uptimeMillis();
					HashMap<String, Object> dataMap = response.getDataMap();
					
					// Build all the issues
					List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
                    SystemClock.uptimeMillis();
					for (int i = 0; i < issues.size(); i++) {
						issueInfo = new IssueInfo(CollectionsUtils.optHashMapFromMap(issues.get(i), "issue", null), _context.getPackageName());
						titlesLatestIssues.add(issueInfo);
					}
				}
				
				if (titlesIssuesPaginatedListener != null)
					titlesIssuesPaginatedListener.onAllIssuesFinished(titleIDs, titlesLatestIssues, false, response.getConnectionError());
			}
		});
		this.executeSessionTask(requestTask);
	}

	public void getIssuesWithSimpleQuery(@NonNull List<TitleQuery> queries, @Nullable Map<String, Object> issueFields, final @Nullable AllIssuesWithSimpleQueryListener allIssuesWithSimpleQueryListener) {

		//Ensures that the integrety of the library has not be compromised
		this.checkIntegrety();

		// Build the POST datas to send
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		JSONArray queryArray = new JSONArray();
		for (TitleQuery query:queries){

			// Queries that produce a null map are skipped, so the array may be shorter than the
			// input list.
			HashMap<String,Object> queryDict = query.toHashMap();
			if (queryDict != null){
				JSONObject json = new JSONObject(queryDict);
				queryArray.put(json);
			}
		}
		String jsonQuery = queryArray.toString();

		// If no query produced JSON, the listener gets a MalformedDataError with code 400 and a
		// null result, synchronously, and no request is sent.
		if (TextUtils.isEmpty(jsonQuery) || queries.size() == 0 || queryArray.length() == 0){
			// Query is empty, return error
			if (allIssuesWithSimpleQueryListener != null){
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.MalformedDataError, 400);
				allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(null, error);
			}
			return;
		}

		postDataMap.put("query", jsonQuery);
		if (issueFields != null)
			postDataMap.put("issueFields", issueFields);

		// Create the connection to the server with all parameters
		AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, postDataMap, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

				// On error the listener gets an empty map, not null.
				HashMap<String, ArrayList<IssueInfo>> result = new HashMap<String, ArrayList<IssueInfo>>();

				// Only parse the data if the request succeeded
				if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

					HashMap<String, Object> dataMap = response.getDataMap();

					// Build all the issues
					List<HashMap<String, Object>> contentMapList = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());

					for (HashMap<String, Object> contentMap:contentMapList){

						// A missing title identifier maps to the empty-string key, so several such
						// entries would share it.
						String titleId = CollectionsUtils.optStringFromMap(contentMap,"titleIdentifier", "");

						// A new list is put for each entry, so a repeated title identifier
						// replaces the earlier issues instead of merging with them.
						result.put(titleId, new ArrayList<IssueInfo>());

						List<HashMap<String, Object>> issuesMap = CollectionsUtils.optHashMapListFromMap(contentMap, "issues", new ArrayList<HashMap<String, Object>>());

						for (HashMap<String, Object> issueMap: issuesMap) {

							IssueInfo issueInfo = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueMap, "issue", new HashMap<String, Object>()), _context.getPackageName());
							result.get(titleId).add(issueInfo);
						}
					}
				}

				if (allIssuesWithSimpleQueryListener != null) {

					allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(result, response.getConnectionError());
				}
			}
		});
		//Launch the Request
		this.executeSessionTask(requestTask);
	}

	/**
	 * Gets informations on an Ralvavan Issue and its source via the Issue ID
	 * @param issueId					A String containing the ID of the issue 
	 * @param user						(optional) A String for the user
	 * @param password					(optional) A String containing the user password
	 * @param type						Connection type. See {@link ConnectionHelper.AccountConnectionType}
	 * @param issueFields               (optional) Limits "issueFields" to a list of fields for each result. Provide null if not needed
	 * @param issueAndSourceListener    (optional) A Listener to get the issue and his source. Provide null if result not needed
	 *
	 */
	public void getIssueAndSource(@NonNull String issueId, @Nullable String user, @Nullable String password, @Nullable ConnectionHelper.AccountConnectionType type, @Nullable Map<String, Object> issueFields, final @Nullable IssueAndSourceListener issueAndSourceListener) {

		//Ensures that the integrety of the library has not be compromised 
		this.checkIntegrety();
		
		// Build the POST datas to send

		HashMap<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("issueId", issueId);
		// An empty or null user or password falls back to the stored user data, so a credential is
		// always sent.
		postDataMap.put("email", TextUtils.isEmpty(user) ? this._userData.getUserMail() : user);
		postDataMap.put("password", TextUtils.isEmpty(password) ? this._userData.getPassword() : password);
		// A null type falls back to AvePublishingType.
		postDataMap.put("connectionType", type != null ? type.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
		if (issueFields != null)
			postDataMap.put("issueFields", issueFields);
		// The map is built before this check, but with an empty ID only the 400 MalformedDataError
		// is delivered, synchronously, and nothing is sent.
		if(TextUtils.isEmpty(issueId)){
			if (issueAndSourceListener != null) {
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.MalformedDataError, 400);
				issueAndSourceListener.onIssueAndSourceFinished(null, null, error);
			}
		}
		else{

			// Create the connection to the server with all parameters
			AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, postDataMap, null, new RequestCallback() {

				@Override
				public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

					IssueInfo issueInfo = null;

					SourceInfo mainSourceInfo = null;

					// Only parse the data if the request succeeded
					if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

						HashMap<String, Object> dataMap = response.getDataMap();


						// If the response has no issue, both issue and source stay null while the
						// error may still be NoError.
						HashMap<String, Object> issueDataMap = CollectionsUtils.optHashMapFromMap(dataMap, "issue", null);

						// Build the found source and corresponding issue
						if (issueDataMap != null){
							issueInfo = new IssueInfo(issueDataMap, _context.getPackageName());

							HashMap<String, Object> mainSourceDataMap = CollectionsUtils.optHashMapFromMap(issueDataMap, "source", new HashMap<String, Object>());

							// The application ID defaults to this package name when the source
							// omits it.
							String applicationId = CollectionsUtils.optStringFromMap(mainSourceDataMap, "applicationId", _context.getPackageName());
							mainSourceInfo = new SourceInfo(mainSourceDataMap, applicationId, issueId);

                            // Replace any source having the main source's id by the main source
                            Iterator<SourceInfo> iterator = issueInfo.getSourceInfos().iterator();
                            while (iterator.hasNext()) {
                                final SourceInfo info = iterator.next();
                                if (info.getId().contentEquals(mainSourceInfo.getId())) {
                                    iterator.remove();
                                }
                            }
                            issueInfo.getSourceInfos().add(mainSourceInfo);
						}
					}

					if (issueAndSourceListener != null) {
						issueAndSourceListener.onIssueAndSourceFinished(issueInfo, mainSourceInfo, response.getConnectionError());
					}
				}
			});
			//Launch the Request
			this.executeSessionTask(requestTask);
		}
	}

	/**
	 * Gets informations on an Ralvavan Issue and its source via a Title ID
	 * @param titleId					A String containing the ID of the title 
	 * @param user						(optional) A String for the user
	 * @param password					(optional) A String containing the user password
	 * @param issueAndSourceListener	(optional) A Listener to get the issue informations
	 *
	 */
	public void getIssueAndSourceForTitle(@NonNull String titleId, @Nullable String user, @Nullable String password, @Nullable IssueAndSourceListener issueAndSourceListener) {
		// The connection type and issueFields are passed as null, so AvePublishingType is used and
		// all fields are requested.
		this.getIssueAndSourceForTitle(titleId, user, null, password, null, issueAndSourceListener);
	}

	/**
	 * Gets informations on an Ralvavan Issue and its source via a Title ID
	 * @param titleId					A String containing the ID of the title
	 * @param user						(optional) A String for the user
	 * @param type						Connection type. See {@link ConnectionHelper.AccountConnectionType}. If null, AvePublishingType is used
	 * @param password					(optional) A String containing the user password
	 * @param issueFields               (optional) Limits "issueFields" to a list of fields for each result. Provide null if not needed
	 * @param issueAndSourceListener	(optional) A Listener to get the issue and his source. Provide null if result not needed
	 *
	 */
	public void getIssueAndSourceForTitle(@NonNull String titleId, @Nullable String user, @Nullable ConnectionHelper.AccountConnectionType type, @Nullable String password, @Nullable Map<String, Object> issueFields , final @Nullable IssueAndSourceListener issueAndSourceListener) {

		//Ensures that the integrety of the library has not be compromised 
		this.checkIntegrety();

		// Build the POST datas to send
		HashMap<String, Object> postDataMap = new HashMap<String, Object>();

		postDataMap.put("titleId", titleId);

		// Unlike getIssueAndSource, empty credentials are left out here instead of being replaced
		// by the stored user data.
		if (!TextUtils.isEmpty(user))
			postDataMap.put("email", user);
		if (!TextUtils.isEmpty(password))
			postDataMap.put("password", password);
		if (issueFields != null)
			postDataMap.put("issueFields", issueFields);

		postDataMap.put("connectionType", type != null ? type.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
		// An empty title ID yields a synchronous 400 MalformedDataError and no request.
		if(TextUtils.isEmpty(titleId)){
			if (issueAndSourceListener != null) {
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.MalformedDataError, 400);
				issueAndSourceListener.onIssueAndSourceFinished(null, null, error);
			}
		}
		else{
			// Create the connection to the server with all parameters
			AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, postDataMap, null, new RequestCallback() {

				@Override
				public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

					IssueInfo issueInfo = null;
					SourceInfo mainSourceInfo = null;
					// Only parse the data if the request succeeded
					if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

						HashMap<String, Object> dataMap = response.getDataMap();
						HashMap<String, Object> issueDataMap = CollectionsUtils.optHashMapFromMap(dataMap, "issue", null);

						// Build the found source and corresponding issue
						if (issueDataMap != null){
							issueInfo = new IssueInfo(issueDataMap, _context.getPackageName());

							HashMap<String, Object> mainSourceDataMap = CollectionsUtils.optHashMapFromMap(issueDataMap, "source", new HashMap<String, Object>());
							String applicationId = CollectionsUtils.optStringFromMap(mainSourceDataMap, "applicationId", _context.getPackageName());
							// The source is tied to the issue ID parsed from the response, since
							// the caller supplied only a title ID.
							mainSourceInfo = new SourceInfo(mainSourceDataMap, applicationId, issueInfo.getId());

                            // Replace any source having the main source's id by the main source
                            Iterator<SourceInfo> iterator = issueInfo.getSourceInfos().iterator();
                            while (iterator.hasNext()) {
                                final SourceInfo info = iterator.next();
                                if (info.getId().contentEquals(mainSourceInfo.getId())) {
                                    iterator.remove();
                                }
                            }
                            issueInfo.getSourceInfos().add(mainSourceInfo);
						}
					}

					if (issueAndSourceListener != null)
						issueAndSourceListener.onIssueAndSourceFinished(issueInfo, mainSourceInfo, response.getConnectionError());
				}
			});
			//Launch the Request
			this.executeSessionTask(requestTask);
		}
	}
}
