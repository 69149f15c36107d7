/*
 * Builds a title record from a loosely typed map, including its nested products and issues. Each
 * entry in the products and issues lists is a wrapper map whose real payload sits under the
 * "product" or "issue" key. applicationId is not stored here; it is only passed on to each
 * IssueInfo. Most fields are read by direct casts, so a value of the wrong type throws
 * ClassCastException during construction.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class store Title information.
 */
public final class TitleInfo {
    private String _id;
    private String _name;
    private String _description;
    private String _type;
    private String _periodicity;
    private String _languageCode;
    private Date _creationDate;
    private boolean _enable;
    private List<String> _headerImages;

    /**
     * Both lists are always created in the constructor, so they are empty rather than null when
     * the map lacks them.
     */
    private List<ProductInfo> _products;
    private List<IssueInfo> _issues;

    private Map<String, Object> _metadata;

    /**
     * info must not be null and must contain a numeric creationDate string, or construction fails.
     */
    public TitleInfo(Map<String, Object> info, String applicationId) {
        this._id = (String) info.get("id");
        this._name = (String) info.get("name");
        this._description = (String) info.get("description");
        this._type = (String) info.get("type");
        this._periodicity = (String) info.get("periodicity");
        this._languageCode = (String) info.get("languageCode");

        // creationDate is a decimal string of seconds, so "1500000000" becomes 1500000000000 ms.
        // If the key is missing or not numeric, Long.parseLong throws NumberFormatException.
        this._creationDate = new Date(Long.parseLong((String) info.get("creationDate")) * 1000L);
        // A title without the flag is enabled.
        this._enable = CollectionsUtils.optBooleanFromMap(info, "enable", true);

        // Stays null when the key is missing; a present value must be an ArrayList for the cast to
        // succeed.
        this._headerImages = (ArrayList<String>)info.get("headerImages");

        ArrayList<HashMap<String, Object>> productsInfo = (ArrayList<HashMap<String, Object>>) info.get("products");
        this._products = new ArrayList<ProductInfo>();
        if (productsInfo != null) {
            for (HashMap<String, Object> map : productsInfo) {
                // The inner product map is passed on as is, so a wrapper without a "product" key
                // hands null to ProductInfo.
                HashMap<String, Object> hashMapProduct = (HashMap<String, Object>) map.get("product");
                ProductInfo pi = new ProductInfo(hashMapProduct);
                this._products.add(pi);
            }
        }

        ArrayList<HashMap<String, Object>> issuesInfo = (ArrayList<HashMap<String, Object>>) info.get("issues");
        this._issues = new ArrayList<IssueInfo>();
        if (issuesInfo != null) {
            for (HashMap<String, Object> issueData : issuesInfo) {
                // Each issue is unwrapped from its "issue" key and receives the same
                // applicationId. A wrapper without that key passes null, which IssueInfo cannot
                // read.
                HashMap<String, Object> issue = (HashMap<String, Object>) issueData.get("issue");
                IssueInfo issueInfo = new IssueInfo(issue, applicationId);
                this._issues.add(issueInfo);
            }
        }

        // Null when the map has no metadata entry.
        this._metadata = (HashMap<String, Object>) info.get("metadata");
    }

    public String getId() {
        return this._id;
    }

    public String getName() {
        return this._name;
    }

    public String getDescription() {
        return this._description;
    }

    public String getLanguageCode() {
        return this._languageCode;
    }

    public String getType() {
        return this._type;
    }

    public String getPeriodicity() {
        return this._periodicity;
    }

    public Date getCreationDate() { return this._creationDate; }

    public boolean isEnable() {
        return this._enable;
    }

    public List<ProductInfo> getProducts() {
        return this._products;
    }

    public List<IssueInfo> getIssues() {
        return this._issues;
    }

    public Map<String, Object> getMetadata() {
        return this._metadata;
    }

    public List<String> getHeaderImages() {
        return this._headerImages;
    }

    public void setHeaderImages(List<String> headerImages) {
        this._headerImages = headerImages;
    }
}
