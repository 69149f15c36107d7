/*
 * Coordinates issue data between a remote connection helper and a local database. Remote searches
 * are queued through executeDPConnectionTask. Their results are transformed into Issue and Source
 * rows, given fresh SKUs, saved in the background, and then reported to a per-call listener and to
 * every registered search listener. Local searches split a query into lowercase words and match
 * them against the names, descriptions and selected metadata of issues, categories and titles.
 * Reads and writes go through the DAOs of _dataController, and saves lock on it. Issues that fail
 * isIssueAvailable are deleted instead of saved, and getIssue hides them.
 */
package com.ralvavan.dp.kioskkit;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ApplicationData;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.search.SearchConstants;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the helper's listener interfaces so it can be registered for its callbacks. It is
 * final, so behaviour changes must be made here rather than in a subclass.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {


    // listeners
    private CopyOnWriteArrayList<KioskKitIssuesSearchListener> _kioskKitIssuesSearchListeners;

    /**
     * Owns the issue, SKU and category-issue DAOs. It is also the lock that saveIssue and
     * saveIssues hold, so a SKU and its issue are written without another save interleaving.
     */
    private final KioskKitDataController _dataController;
    /**
     * Remote side of the controller. It runs searches, vouchers and rights updates, and supplies
     * the library mode and server timestamp that isIssueAvailable relies on.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Date from the latest month or year request. The month request's callback reads this field
     * rather than its own argument, so a newer request changes the date that callback uses.
     */
    private Date _issueRequestDate;
    /**
     * Records whether the latest date request was by month or by year.
     */
    private ControllerIssueRequestType _issueRequest;

    /**
     * Does nothing for a null or empty term. Otherwise it queues the remote search. On success the
     * results are converted and saved in a background task, and the saved list then goes to
     * kkIssueSearchListener, if given, and to every registered listener. On failure both receive a
     * null list along with the error.
     */
    public void requestIssuesWithSearchTerm(final String searchTerm, final Map<String, Object> issueFields, final KioskKitIssuesSearchListener kkIssueSearchListener) {
        if (!TextUtils.isEmpty(searchTerm)) {
            final Runnable task = new Runnable() {

                @Override
                public void run() {
                    // issueFields is handed to the helper unchanged, together with the term.
                    _connectionHelper.searchIssuesWithTerm(searchTerm, issueFields, new IssueSearchListener() {

                        @Override
                        public void onSearchFinished(final List<IssueInfo> searchInfo, ConnectionError error) {
                            // Only an error of type NoError counts as success. Any other type
                            // skips the transform and the save.
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                // Converting and saving touch the database, so they run in
                                // doInBackground. Listeners are told only from onPostExecute,
                                // after the save has finished.
                                BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {

                                    @Override
                                    protected List<Issue> doInBackground(Void... params) {

                                        // The transformer gets null as its first argument and the
                                        // raw search results as its second. transform is called
                                        // before any of its lists are read.
                                        IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, searchInfo);
                                        issueInfosToIssuesTransformer.transform();

                                        List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
                                        List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
                                        // SKUs the transformer marks for update are requested
                                        // first and then attached to the issues, so the issues
                                        // saved below carry the requested SKU data.
                                        List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                                        updateSkusForIssues(skuList, issuesToSave);

                                        // The raw results and the true flag are passed along with
                                        // the converted issues and sources.
                                        saveIssuesAndSources(searchInfo, true, issuesToSave, sourcesToSave);

                                        // This is the same list handed to the listeners in
                                        // onPostExecute.
                                        return issuesToSave;
                                    }

                                    @Override
                                    protected void onPostExecute(List<Issue> issueListToSave) {
                                        super.onPostExecute(issueListToSave);

                                        if (kkIssueSearchListener != null) {

                                            // The error passed here is the NoError result, so one
                                            // callback serves listeners for both outcomes.
                                            kkIssueSearchListener.onIssuesWithSearchTermRetrieved(issueListToSave, searchTerm, error);
                                        }

                                        // The copy-on-write list lets listeners be added or
                                        // removed while this loop runs without a
                                        // ConcurrentModificationException.
                                        for (KioskKitIssuesSearchListener listener : _kioskKitIssuesSearchListeners) {

                                            listener.onIssuesWithSearchTermRetrieved(issueListToSave, searchTerm, error);
                                        }
                                    }
                                };

                                saveIssueAsyncTask.submit();
                            } else {

                                // The failure path reports synchronously from the search callback,
                                // with no background task and nothing saved.
                                if (kkIssueSearchListener != null) {

                                    kkIssueSearchListener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
                                }

                                for (KioskKitIssuesSearchListener listener : _kioskKitIssuesSearchListeners) {

                                    listener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
                                }
                            }
                        }
                    });
                }
            };

            // The connection call is deferred to executeDPConnectionTask rather than made inline.
            executeDPConnectionTask(task);
        }
    }

    /**
     * Searches only issues with inLibrary set, newest publication date first. An issue matches if
     * any word of the term appears in its lowercased name or description, or else in one of the
     * wanted metadata strings. For example, "Sea Life" becomes [sea, life], and an issue named
     * "Deep Sea" matches on "sea". A blank term yields no words and therefore no matches.
     */
    public List<Issue> performLibraryIssuesSearchWithTerm(final String searchTerm){
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("inLibrary", true);
        // A null availability adds no available condition, so rows are searched whether available
        // or not.
        List<Issue> allIssues = getIssues(-1, -1, equalCond, null, "publicationDate", false);

        List<Issue> issuessWithTerm = new ArrayList<Issue>();
        List<String> terms = getAllTerms(searchTerm);

        if(allIssues != null){
            for(Issue issue : allIssues){
                boolean containsTerm = false;
                for(String term : terms){
                    // Name and description must be non-null. They are lowercased with the default
                    // locale, the same locale used for the terms.
                    String name = issue.getName().toLowerCase(Locale.getDefault());
                    String description = issue.getDescription().toLowerCase(Locale.getDefault());

                    containsTerm = name.contains(term)
                            || description.contains(term);
                    // One matching word is enough, and the remaining words are skipped.
                    if(containsTerm){
                        break;
                    }
                }
                // Metadata is scanned only when name and description both failed, so already
                // matched issues never build the wanted-key list.
                if(!containsTerm) {
                    Map<String, Object> metadata = issue.getMetaDatas();
                    containsTerm = containsTermInMetadata(metadata, terms);
                }

                if(containsTerm){
                    issuessWithTerm.add(issue);
                }



            }
        }

        return issuessWithTerm;
    }


    /**
     * Searches the local issues by name, description and metadata.
     */
    public List<Issue> performLocalSearchWithTerm(String searchTerm){
        return performLocalIssueSearchWithTerm(searchTerm);

    }

    /**
     * Searches every stored issue regardless of availability or library state, using the same
     * any-word rule. Results keep the order of getAllIssues, which is newest publication date
     * first.
     */
    public List<Issue> performLocalIssueSearchWithTerm(String searchTerm){
        List<Issue> issuessWithTerm = new ArrayList<Issue>();
        List<Issue> allIssues = getAllIssues();

        List<String> terms = getAllTerms(searchTerm);

        if(allIssues != null){
            for(Issue issue : allIssues){
                boolean containsTerm = false;
                for(String term : terms){
                    String name = issue.getName().toLowerCase(Locale.getDefault());
                    String description = issue.getDescription().toLowerCase(Locale.getDefault());

                    containsTerm = name.contains(term)
                            || description.contains(term);
                    if(containsTerm){
                        break;
                    }
                }
                if(!containsTerm) {
                    Map<String, Object> metadata = issue.getMetaDatas();
                    containsTerm = containsTermInMetadata(metadata, terms);
                }

                if(containsTerm){
                    issuessWithTerm.add(issue);
                }



            }
        }

        return issuessWithTerm;
    }

    /**
     * Applies the same any-word matching to the categories from getCategories. Category name and
     * description must be non-null.
     */
    public List<Category> performLocalCategorySearchWithTerm(String searchTerm){
        List<Category> categoriesWithTerm = new ArrayList<Category>();
        List<Category> allCategories = getCategories();

        List<String> terms = getAllTerms(searchTerm);

        if(allCategories != null){
            for (Category category : allCategories){
                boolean containsTerm = false;
                for(String term : terms){
                    String name = category.getName().toLowerCase(Locale.getDefault());
                    String description = category.getDescription().toLowerCase(Locale.getDefault());
                    containsTerm = name.contains(term) || description.contains(term);

                    if(containsTerm){
                        break;
                    }
                }
                if(!containsTerm) {
                    Map<String, Object> metadata = category.getMetaDatas();
                    containsTerm = containsTermInMetadata(metadata, terms);
                }
                if(containsTerm){
                    categoriesWithTerm.add(category);
                }

            }
        }

        return categoriesWithTerm;
    }

    /**
     * Applies the same any-word matching to the titles from getTitles. Title name and description
     * must be non-null.
     */
    public List<Title> performLocalTitleSearchWithTerm(String searchTerm) {

        List<Title> titlesWithTerm = new ArrayList<Title>();
        List<Title> allTitles = getTitles();

        List<String> terms = getAllTerms(searchTerm);

        if(allTitles != null){
            for(Title title : allTitles){
                boolean containsTerm = false;
                for(String term : terms){
                    String name = title.getName().toLowerCase(Locale.getDefault());
                    String description = title.getDescription().toLowerCase(Locale.getDefault());
                    containsTerm = name.contains(term) || description.contains(term);

                    if(containsTerm){
                        break;
                    }
                }

                // metadata search
                if(!containsTerm) {
                    Map<String, Object> metadata = title.getMetaDatas();
                    containsTerm = containsTermInMetadata(metadata, terms);
                }

                if(containsTerm){
                    titlesWithTerm.add(title);
                }
            }
        }

        return titlesWithTerm;
    }

    /**
     * Splits on the space character only, so tabs and other whitespace stay inside a word. Each
     * word is lowercased. "Foo  Bar" gives [foo, bar], because StringTokenizer treats a run of
     * spaces as one separator.
     */
    private List<String> getAllTerms(String searchTerm){
        StringTokenizer tokens = new StringTokenizer(searchTerm, " ");

        List<String> allTerms = new ArrayList<String>();

        while (tokens.hasMoreElements()){
            String currentTerm = tokens.nextElement().toString();
            if(!TextUtils.isEmpty(currentTerm)){

                String lowerCaseTerm = currentTerm.toLowerCase(Locale.getDefault());

                allTerms.add(lowerCaseTerm);
            }
        }

        return allTerms;
    }

    /**
     * Checks only keys listed in SearchConstants.METADATA_WANTED, and only String values; other
     * value types are ignored. Returns true at the first wanted value whose lowercased form
     * contains any term. Returns false for null metadata or an empty term list.
     */
    private boolean containsTermInMetadata(Map<String, Object> metadata, List<String> terms){
        boolean containsTerm = false;



        // Copied into a list on each call so that contains can test the wanted keys.
        List<String> listOfMetadata = new ArrayList<String>(Arrays.asList(SearchConstants.METADATA_WANTED));

        if(metadata != null){
            Iterator<String> it = metadata.keySet().iterator();
            while(it.hasNext()){
                String key = it.next();
                if(listOfMetadata.contains(key)){
                    Object valueObject = metadata.get(key);

                    if (valueObject instanceof String) {
                        String value = (String) valueObject;

                        for(String term : terms){
                            containsTerm = value.toLowerCase(Locale.getDefault()).contains(term);
                            if (containsTerm){
                                return containsTerm;
                            }
                        }

                    }
                }

            }
        }

        return containsTerm;
    }

    /**
     * Uses a voucher without restricting it to particular issues, by passing null issue ids.
     */
    public void requestUseVoucher(final String voucherCode, final KioskKitVoucherListener kioskKitVoucherListener) {
        this.requestUseVoucher(voucherCode, null, kioskKitVoucherListener);
    }

    /**
     * A null listener means the outcome is dropped. NoError reports completion with the original
     * code; any other type reports failure with the error.
     */
    public void requestUseVoucher(final String voucherCode, final String[] issueIds, final KioskKitVoucherListener kioskKitVoucherListener) {

        _connectionHelper.useVouncherCode(voucherCode, issueIds, new VoucherListener() {

            @Override
            public void onVoucherFinished(String voucher, ConnectionError error) {
                if (kioskKitVoucherListener != null) {

                    if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError))
                    {
                        kioskKitVoucherListener.onUseVoucherCompleted(voucherCode);
                    }
                    else
                    {
                        kioskKitVoucherListener.onUseVoucherFailed(voucherCode, error);
                    }
                }
            }
        });
    }

    /**
     * Forwards the helper's success flag as is. The listener must be non-null by the time the
     * callback runs.
     */
    public void requestUpdateUserRights(final KioskKitUpdateUserRightsListener kioskKitUpdateUserRightsListener) {
        _connectionHelper.updateUserRights(new UpdateUserRightsListener() {

            @Override
            public void onUserRightsUpdated(boolean succes) {
                kioskKitUpdateUserRightsListener.onUserRightsUpdated(succes);
            }
        });
    }

    /**
     * Saves the issue while keeping the read state of any stored copy.
     */
    public void saveIssue(@Nullable final Issue issue) {
        saveIssue(issue, true);
    }

    /**
     * An unavailable issue is deleted together with its category links instead of being saved.
     * With keepOldReadValues, the stored read flag always replaces the incoming one, while the
     * stored read date replaces it only when non-null. getIssue returns null for stored issues
     * that fail isIssueAvailable, so those pass no read state over.
     */
    public void saveIssue(@Nullable final Issue issue, final boolean keepOldReadValues) {
        if (issue != null) {

            if (!isIssueAvailable(issue)) {

                deleteIssueAndLinks(issue);
            }
            else {

                if (keepOldReadValues) {

                    Issue oldIssue = getIssue(issue.getId());
                    if (oldIssue != null) {

                        if (oldIssue.getReadDate() != null) {

                            issue.setReadDate(oldIssue.getReadDate());
                        }

                        issue.setRead(oldIssue.isRead());
                    }
                }

                // The SKU is written before the issue, inside one lock, so other saves on this
                // controller cannot come between them.
                synchronized (_dataController) {

                    if (issue.getSku() != null) {

                        _dataController.getSkuDao().createOrUpdate(issue.getSku());
                    }

                    _dataController.getIssueDao().createOrUpdate(issue);
                }
            }
        }
    }

    /**
     * Saves the list while keeping the read state of stored copies.
     */
    public void saveIssues(@Nullable List<Issue> issues) {
        saveIssues(issues, true);
    }

    /**
     * Removes unavailable issues from the caller's list in place, so the list must be mutable and
     * may be shorter afterwards. Removed issues are deleted along with their category links and
     * their SKU. The remaining issues and their SKUs are written in two batches.
     */
    public void saveIssues(@Nullable List<Issue> issues, boolean keepOldReadValues) {
        if (issues != null && !issues.isEmpty()) {

            // create the list of sku to save skus in the data controller
            List<Sku> skuToSave = new ArrayList<Sku>();



            Iterator<Issue> iterator = issues.iterator();

            while (iterator.hasNext()) {

                Issue issue = iterator.next();

                if (!isIssueAvailable(issue)) {

                    // Removing through the iterator keeps the loop valid. It also means the batch
                    // write below sees only available issues.
                    iterator.remove();

                    deleteIssueAndLinks(issue);
                    deleteSku(issue.getSku());
                }
                else {

                    if (issue.getSku() != null) {

                        skuToSave.add(issue.getSku());
                    }
                }

            }

            // With a null trigger, incoming read values replace stored ones.
            // KeepOldReadValuesTrigger is handed to the DAO to keep the stored values instead.
            Trigger trigger = null;
            if (keepOldReadValues) {

                trigger = new KeepOldReadValuesTrigger();
            }

            synchronized (_dataController) {

                // Skips the SKU batch when none of the kept issues has a SKU.
                if(!skuToSave.isEmpty()){
                    _dataController.getSkuDao().createOrUpdate(skuToSave);
                }
                _dataController.getIssueDao().createOrUpdate(issues, trigger);
            }
        }
    }

    /**
     * An issue is unavailable in two cases. The first is FullSync library mode with an end
     * publication date that has passed. The second is an issue that is not acquired and is marked
     * RemoveFromSale or SoldOut. The second rule never hides an acquired issue.
     */
    private boolean isIssueAvailable(Issue issue) {
        boolean filtered = false;

        // filter out archived issue for full sync library
        if (_connectionHelper.getLibraryMode().equals(ApplicationData.LibraryMode.FullSync)) {

            long issueEndDate = 0;
            if (issue.getEndPublicationDate() != null) {
                // Converted to seconds to match the clocks compared against it below.
                issueEndDate = issue.getEndPublicationDate().getTime() / 1000L;
            }

            // Uses the server timestamp when it is positive, otherwise the device clock in
            // seconds. For example, an end at 1000 s with now at 2000 s filters the issue. A
            // missing end date leaves issueEndDate at 0, which never filters.
            long now = _connectionHelper.getServerTimeStamp() > 0 ? _connectionHelper.getServerTimeStamp() : System.currentTimeMillis() / 1000L;
            if ((issueEndDate > 0) && issueEndDate < now) {

                filtered = true;
            }
        }

        // filter out sold out and removed from sale issues that are not acquired
        if (!filtered) {
            filtered = !issue.isAcquired()
                    && (issue.getAvailability() == ConnectionGlobals.IssueAvailability.RemoveFromSale || issue.getAvailability() == ConnectionGlobals.IssueAvailability.SoldOut);
        }

        return !filtered;
    }


    // Issues methods
    public List<Issue> getIssues(final int limit) {
        // Passes -1 as the offset, the same value getAllIssues uses for both limit and offset.
        return getIssues(limit, (long) -1, null);
    }

    public List<Issue> getIssues(final int limit, final long offset) {
        return getIssues(limit, offset, null);
    }

    public List<Issue> getIssues(final long limit, final HashMap<String, Object> equalCond) {
        return getIssues(limit, (long) -1, equalCond, ConnectionGlobals.IssueAvailability.All);
    }

    public List<Issue> getIssues(final long limit, final long offset, final HashMap<String, Object> equalCond) {
        return getIssues(limit, offset, equalCond, ConnectionGlobals.IssueAvailability.All);
    }

    public List<Issue> getIssues(final long limit, final HashMap<String, Object> equalCond, final ConnectionGlobals.IssueAvailability availability) {
        return getIssues(limit, (long) -1, equalCond, availability, "publicationDate", false);
    }


    public List<Issue> getIssues(final long limit, final long offset, final HashMap<String, Object> equalCond, final ConnectionGlobals.IssueAvailability availability) {
        return getIssues(limit, offset, equalCond, availability, "publicationDate", false);
    }


    /**
     * All other overloads end up here. A null equalCond becomes an empty map. ReadyForSale adds
     * available=true, any other non-All value adds available=false, and null or All adds nothing.
     * A map passed in is modified, so a caller that reuses it keeps the added available key.
     */
    @NonNull
    public List<Issue> getIssues(final long limit, final long offset, @Nullable HashMap<String, Object> equalCond, @Nullable final ConnectionGlobals.IssueAvailability availability, @Nullable final String orderByColumnName, final boolean ascending) {

        if (equalCond == null) {

            equalCond = new HashMap<String, Object>();
        }

        if (availability != null && availability != ConnectionGlobals.IssueAvailability.All) {

            if (availability == ConnectionGlobals.IssueAvailability.ReadyForSale) {

                equalCond.put("available", true);
            }
            else {

                equalCond.put("available", false);
            }
        }

        // The order column may be null. It is passed on as given, together with the direction,
        // limit and offset.
        return _dataController.getIssueDao().query(equalCond, orderByColumnName, ascending, limit, offset);
    }

    /**
     * Category-issue rows are deleted first so no link refers to the removed issue. Returns true
     * only when exactly one issue row was deleted.
     */
    private boolean deleteIssueAndLinks(final Issue toRemove) {

        // delete associated category issue
        _dataController.getCategoryIssueDao().delete("issueId", toRemove.getId());

        return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
    }

    private boolean deleteIssue(final Issue toRemove) {

        return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
    }
    
    /**
     * Deletes each issue by id but leaves category links and SKUs in place, unlike the deletion
     * done while saving.
     */
    public void deleteIssues(List<Issue> toRemove){
       for (Issue current : toRemove){
           _dataController.getIssueDao().delete("id", current.getId());
       }
    }

    /**
     * SKUs are deleted by productId, and a null SKU is ignored.
     */
    private void deleteSku(Sku skuToRemove) {
        if (skuToRemove != null) {

            _dataController.getSkuDao().delete("productId", skuToRemove.getProductId());
        }
    }

    /**
     * Oldest publication date among ReadyForSale issues, taken from an ascending query, or null
     * when there are none.
     */
    public Date getFirstDate() {
        Date date = null;
        List<Issue> firstIssueArray = getIssues(-1, (long) -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", true);

        if ((firstIssueArray != null) && (firstIssueArray.size() >= 1)) {

            Issue issue = firstIssueArray.get(0);
            date = issue.getPublicationDate();
        }

        return date;
    }

    /**
     * Newest ReadyForSale issue, the first row of a descending query, or null when none exist.
     */
    public Issue getLastIssue() {
        Issue issue = null;
        List<Issue> lastIssueArray = getIssues(-1, (long) -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", false);

        if ((lastIssueArray != null) && (lastIssueArray.size() >= 1)) {

            issue = lastIssueArray.get(0);
        }

        return issue;
    }

    public List<Issue> getAllIssues() {
        return getIssues(-1, (long) -1);
    }

    /**
     * Acquired issues of any availability, newest first.
     */
    public List<Issue> getPurchasedIssues() {
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("acquired", true);
        return getIssues(-1, (long) -1,  equalCond, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
    }


    /**
     * Without a filter, this falls back to getPurchasedIssues(). With one, it builds acquired
     * issues matching the filter's title bundle ids, then adds optional conditions for name,
     * external acquisition and availability. A null or negative limit or offset becomes null. Any
     * exception is printed, and the empty list created beforehand is returned.
     */
    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @Nullable Long offset, @Nullable Long limit) {
        List<Issue> list;

        if(filter != null){
            String orderColumn = null;
            boolean orderAsc = false;
            if(order != null){
                orderColumn = order.getColumnString();
                orderAsc = order.getOrderAscBoolean();
            }

            // Only the map's values are used, each as a titleBundleId alternative.
            HashMap<String, Object> titleMap = filter.getTitlesDBConditionMap();

            list = new ArrayList<Issue>();
            try {
                QueryBuilder<Issue, String> queryBuilder = _dataController.getIssueDao().queryBuilder();

                Where<Issue, String> where = queryBuilder.where();

                // acquired AND (titleBundleId = t1 OR titleBundleId = t2 ...)
                Iterator<Object> iterator = titleMap.values().iterator();
                where.eq("acquired", true);
                where.and();
                // Adds one titleBundleId clause per map value, compared in its string form.
                while (iterator.hasNext()){
                    where.eq("titleBundleId", iterator.next().toString());
                }

                where.or(titleMap.values().size());

                if(!TextUtils.isEmpty(filter.getName())){
                    where.and().eq("name", filter.getName());
                }

                if(filter.getIsExternalAcquisition() != null){
                    where.and().eq("acquirableViaSubscription", filter.getIsExternalAcquisition());
                }

                // Only the first availability name in the list is used.
                if(filter.getAvailabilityNameList() != null && !filter.getAvailabilityNameList().isEmpty()){
                    where.and().eq("available", filter.getAvailabilityNameList().get(0));
                }

                queryBuilder.orderBy(orderColumn, orderAsc);
                // Mapping null and negative values to null means -1 from the single-argument
                // overload gives an unbounded query.
                queryBuilder.limit(limit == null || limit < 0 ? null : limit);
                queryBuilder.offset(offset == null || offset < 0 ? null : offset);

                list = queryBuilder.query();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            list = getPurchasedIssues();
        }
        return list;
    }

    /**
     * Passes -1 for offset and limit, which the method above turns into no offset and no limit.
     */
    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter filter){
        return getPurchasedIssues(filter, null, (long) -1, (long) -1);
    }


    /**
     * Issues that are both in the library and acquired, newest first. numberOfinLibraryIssues
     * counts the same two conditions.
     */
    public List<Issue> getInLibraryIssues() {
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("inLibrary", true);
        equalCond.put("acquired", true);
        return getIssues( -1, (long) -1, equalCond, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
    }

    public long numberOfinLibraryIssues() {

        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("acquired", true);
        equalCond.put("inLibrary", true);
        // Counts in the database instead of loading rows, and the null second argument is passed
        // as given.
        return _dataController.getIssueDao().countQuery(equalCond, null);

    }

    /**
     * Leaves the publicationDate range to the DAO, sorted ascending, with -1 as the limit.
     */
    public List<Issue> getIssuesBetweenDates(final Date fromDate, final Date toDate) {
        return _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate, "publicationDate", true, -1L);
    }

    /**
     * Stores the month request and calls updateIssueInDate immediately. It then fetches all titles
     * remotely and calls updateIssueInDate again when that finishes, whatever the error. The
     * second call reads _issueRequestDate at that moment, so a newer request's date takes effect.
     */
    public void updateIssuesForMonthInDate(final Date date) {
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;
        _issueRequestDate = date;

        updateIssueInDate(_issueRequestDate, Calendar.MONTH);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                final KioskKitController that = KioskKitController.this;
                _connectionHelper.getAllTitles(new AllTitlesListener() {

                    @Override
                    public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {

                        that.updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Unlike the month variant, this makes no remote titles request.
     */
    public void updateIssuesForYearInDate(final Date date) {
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;
        _issueRequestDate = date;

        updateIssueInDate(date, Calendar.YEAR);
    }

    private void updateIssueInDate(final Date date, final int timeInterval) {
        // intentionally empty
    }

    /**
     * Returns null for a null or empty id, when no row has that id, or when the stored issue fails
     * isIssueAvailable. Only the first matching row is considered.
     */
    public Issue getIssue(final String issueId) {
        Issue issue = null;
        if ((issueId != null) && (issueId.length() > 0)) {

            final List<Issue> issues = _dataController.getIssueDao().queryEqual("id", issueId);
            if ((issues.size() > 0) && isIssueAvailable(issues.get(0))) {

                issue = issues.get(0);
            }
        }
        return issue;
    }

}
