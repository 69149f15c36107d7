package com.ralvavan.dp.connection;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.listener.storemodel.StoreModelInfoListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.Entity;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.connection.model.product.WSProductKey;
import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.utils.CollectionsUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class ConnectionHelper {

    private String _avePublishingCoreUrl;
    private String _avePublishingMediaUrl;

    private String _avePublishingKyashuUrl;

    private DataHelper _sharedDataHelper;

    public enum KyashuOperation {

        FILL,
        FIT;

        /**
         * Matching ignores case. Any value other than fill or fit throws IllegalArgumentException.
         */
        public static KyashuOperation parse(@NonNull String input) {
            KyashuOperation operation;

            // toLowerCase uses the default locale, which can change letter mapping in some
            // locales.
            if ("fill".equals(input.toLowerCase())) {
                operation = FILL;
            } else if ("fit".equals(input.toLowerCase())) {
                operation = FIT;
            } else {
                throw new IllegalArgumentException("Can't parse KyashuOperation");
            }

            return operation;
        }
    }

    public enum KyashuImageFormat {

        PNG,
        JPG
    }

    /**
     * Callback class used by each asynchronous request to return the request
     * result. The result of each request is sent to the processResponse method.
     *
     */
    abstract class RequestCallback {

        /**
         * @param hashMapData global informations about the request made.
         * @param connectionResponse Result of the asynchronous request. Content
         * varies depending on the type of the original request and its success
         * or failure.
         *
         */
        public abstract void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse);
    }

    /**
     * Returns the Kyashu HTTP url of an image.
     *
     * @param assetID ID of the asset (title or issue)
     *
     * @return HTTP url
     */
    public String getImageUrl(String assetID) {
        // An empty Point means no size parameters are added.
        return getImageUrl(assetID, new Point());
    }

    /**
     * Returns the Kyashu HTTP url of an image in PNG format.
     *
     * @param assetID ID of the asset (title or issue)
     * @param size size of the asset
     *
     * @return HTTP url
     */
    public String getImageUrl(String assetID, Point size) {

        StringBuilder stringBuilder = new StringBuilder(256);

        // This overload always asks for PNG and never sends an operation.
        addCommonStringsToImageUrl(stringBuilder, size, KyashuImageFormat.PNG);

        stringBuilder.append("&id=");
        stringBuilder.append(assetID);

        return stringBuilder.toString();
    }

    /**
     * Returns the Kyashu HTTP url of an image.
     *
     * @param assetID ID of the asset (title or issue)
     * @param size size of the asset
     * @param operation scaling mode : FILL or FIT
     * @param format image format : PNG or JPG
     *
     * @return HTTP url
     */
    public String getImageUrl(String assetID, Point size, @Nullable KyashuOperation operation, @Nullable KyashuImageFormat format) {
        StringBuilder stringBuilder = new StringBuilder(256);

        addCommonStringsToImageUrl(stringBuilder, size, format, operation);

        stringBuilder.append("&id=");
        stringBuilder.append(assetID);

        return stringBuilder.toString();
    }

    /**
     * Returns the Kyashu HTTP url of one or several images.
     *
     * @param assetIDs array of assets ID
     * @param size size of the asset
     * @param operation scaling mode : FILL or FIT
     * @param format image format : PNG or JPG
     * @return HTTP url
     */
    public String getImageUrl(List<String> assetIDs, Point size, @Nullable KyashuOperation operation, @Nullable KyashuImageFormat format) {
        String imageUrl;

        // With null or empty input, this falls back to the single-id url with a null id, which
        // yields "&id=null".
        if (assetIDs != null && (!assetIDs.isEmpty())) {
            // A single id uses the "&id=" form. Two or more ids are joined with ';' under "&ids=".
            if (assetIDs.size() == 1) {
                imageUrl = getImageUrl(assetIDs.get(0), size, operation, format);

            } else {
                StringBuilder stringBuilder = new StringBuilder(256);

                addCommonStringsToImageUrl(stringBuilder, size, format, operation);

                stringBuilder.append("&ids=");

                for (String assetID : assetIDs) {
                    // Each id is followed by a ';', and the last one is stripped just below.
                    // Example: [a, b] gives "&ids=a;b".
                    stringBuilder.append(assetID + ";");
                }

                // Remove the trailing ';'
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                imageUrl = stringBuilder.toString();
            }
        } else {
            imageUrl = getImageUrl((String) null, size, operation, format);
        }

        return imageUrl;
    }

    /**
     * Appends the size parameters to the given image url.
     *
     * @param size size of the asset
     * @param imageUrl base image url
     *
     * @return HTTP url
     */
    public String getImageUrlWithSizeParam(Point size, String imageUrl) {
        StringBuilder stringBuilder = new StringBuilder(imageUrl);

        // No operation is passed, so missing sides are sent as 0, never -1.
        addSizeParamsToImageUrl(size, stringBuilder, null);

        return stringBuilder.toString();

    }

    private void addCommonStringsToImageUrl(StringBuilder stringBuilder, Point size) {
        addCommonStringsToImageUrl(stringBuilder, size, null);
    }

    private void addCommonStringsToImageUrl(StringBuilder stringBuilder, Point size, @Nullable KyashuImageFormat format) {
        addCommonStringsToImageUrl(stringBuilder, size, format, null);
    }

    private void addCommonStringsToImageUrl(StringBuilder stringBuilder, Point size, @Nullable KyashuImageFormat format, @Nullable KyashuOperation operation) {
        // The Kyashu base url goes first and every parameter is added with '&', so that base url
        // is expected to already carry a query string.
        stringBuilder.append(_avePublishingKyashuUrl);
        stringBuilder.append("&error=404&keepaspect=1&uselength=0&ratio_filter=0");

        // The operation name is sent in lower case, for example "fill".
        if (operation != null) {
            // add option for cropfill images
            stringBuilder.append("&upscale=1&stickyRatio=desc&operation=");
            stringBuilder.append(operation.toString().toLowerCase());
        }

        if (format != null) {
            stringBuilder.append("&format=");
            stringBuilder.append(format.toString().toLowerCase());
        }

        addSizeParamsToImageUrl(size, stringBuilder, operation);

    }

    private void addSizeParamsToImageUrl(Point size, StringBuilder stringBuilder, @Nullable KyashuOperation operation) {
        // Width and height are written only when at least one side is positive; a zero-size Point
        // (as built by the single-argument overloads) adds no size parameters at all. A missing
        // side is sent as -1 when an operation is set, otherwise as 0. Example: Point(300, 0) with
        // FILL gives "&width=300&height=-1", and without an operation gives "&width=300&height=0".
        if (size.x > 0 || size.y > 0) {
            if (size.x > 0) {
                stringBuilder.append("&width=");
                stringBuilder.append(size.x);
            } else {
                if (operation != null) {
                    stringBuilder.append("&width=-1");
                } else {
                    stringBuilder.append("&width=0");
                }
            }

            if (size.y > 0) {
                stringBuilder.append("&height=");
                stringBuilder.append(size.y);
            } else {
                if (operation != null) {
                    stringBuilder.append("&height=-1");
                } else {
                    stringBuilder.append("&height=0");
                }
            }
        }
    }

    /**
     * Returns the HTTP url of a title image.
     *
     * @param titleID ID of the title.
     *
     * @return HTTP url
     */
    public String getImageUrlForTitle(String titleID) {
        return getImageUrlForTitle(titleID, new Point());
    }

    /**
     * Returns the HTTP url of a title image.
     *
     * @param titleID ID of the title.
     * @param size size of the title image
     *
     * @return HTTP url
     */
    public String getImageUrlForTitle(String titleID, Point size) {
        return getImageUrlForTitle(titleID, size, null);
    }

    /**
     * Returns the HTTP url of a title image.
     *
     * @param titleID ID of the title.
     * @param size size of the title image
     * @param operation scaling mode : FILL or FIT
     *
     * @return HTTP url
     */
    public String getImageUrlForTitle(String titleID, Point size, @Nullable KyashuOperation operation) {

        // Each missing side is filled from the other, so a square is requested. Example: Point(0,
        // 200) gives "width=200&height=200". With a zero-size Point both sides are 0, and unlike
        // the Kyashu urls the size parameters are still written.
        String imgSize = "width=" + (size.x > 0 ? size.x : size.y);
        imgSize += "&height=" + (size.y > 0 ? size.y : size.x);

        if (operation != null) {

            // add option for cropfill images
            imgSize += "&upscale=1&stickyRatio=desc&operation=" + operation.toString().toLowerCase();

        }

        // return string
        if (!_avePublishingMediaUrl.endsWith("/")) {
            _avePublishingMediaUrl = _avePublishingMediaUrl + "/";
        }

        String returnString = _avePublishingMediaUrl + "title/" + titleID + "?" + imgSize;

        return returnString;
    }

    private String getDefaultMediaUrl() {

        String returnString = null;
        ConnectionGlobals.AFDPPortalType configuredPortal = _sharedDataHelper.getPortal();
        // When no portal is configured, the AVE portal is used.
        if (null == configuredPortal) {
            // if no portal has been configured, we assume it's AFDPPortalTypeAVE
            configuredPortal = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
        }

        // The Quark portal always uses its own media host. For other portals, only the exact
        // preprod core URL maps to the preprod media host.
        if (configuredPortal == ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark) {
            returnString = "http://media-b.example/";
        } else {
            // the preprod core URL gets the preprod media URL, any other core URL the default one
            if (_avePublishingCoreUrl.equals("http://preprod.kiosk.example/applicationController.php")) {
                returnString = "http://preprod.media.example/";
            } else {
                returnString = "http://media.example/";
            }
        }

        return returnString;
    }

    /**
     * Subscriptions of current user to a title
     *
     * @param titleID ID of the title
     * @param userSubscriptionsListener Callback
     */
    public void getUserSubscriptionsForTitle(String titleID, UserSubscriptionsListener userSubscriptionsListener) {
        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("titleId", titleID);

        // The post data map also serves as the tag info map, so the callback sees the "titleId"
        // that was sent.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                List<ProductInfo> allSubscriptions = new ArrayList<>();
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    // Unlike the other callbacks, this one casts "products" directly with no
                    // default, so a successful response is expected to hold that list.
                    ArrayList<HashMap<String, Object>> products = (ArrayList) connectionResponse.getDataMap().get("products");

                    for (HashMap<String, Object> productData : products) {
                        ProductInfo product = new ProductInfo((HashMap) productData.get("product"));
                        allSubscriptions.add(product);
                    }
                }

                if (userSubscriptionsListener != null) {
                    // The title id is read back from the tag map, which is the same map as the
                    // post data, with "" as the fallback.
                    userSubscriptionsListener.onUserSubscriptionsFinished(CollectionsUtils.optStringFromMap(hashMapData, "titleId", ""), allSubscriptions, connectionResponse.getConnectionError());
                }
            }

        });

        executeSessionTask(requestTask);
    }

    /**
     * Subscriptions of current user
     *
     * @param onApplicationUserSubscriptionsFinishedListener Callback
     */
    public void getApplicationUserSubscriptions(OnApplicationUserSubscriptionsFinishedListener onApplicationUserSubscriptionsFinishedListener) {
        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                List<ProductInfo> allSubscriptions = new ArrayList<>();
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();
                    List<HashMap<String, Object>> products = CollectionsUtils.optHashMapListFromMap(dataMap, "products", new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> productData : products) {
                        ProductInfo product = new ProductInfo(CollectionsUtils.optHashMapFromMap(productData, "product", new HashMap<String, Object>()));
                        allSubscriptions.add(product);
                    }
                }

                if (onApplicationUserSubscriptionsFinishedListener != null) {
                    onApplicationUserSubscriptionsFinishedListener.onApplicationUserSubscriptionsFinished(allSubscriptions, connectionResponse.getConnectionError());
                }
            }

        });

        executeSessionTask(requestTask);
    }

    /**
     * Get the product information for a list of products sku.
     * It can include subscriptions and/or single product.
     *
     * @param productsSku List of forSaleProduct sku
     * @param types List of ProductType you want to retrieve
     * @param productsListener Callback
     */
    public void getProductsFromSku(@NonNull List<String> productsSku, List<ProductType> types, ProductsInfoListener productsListener) {
        // -1 for both limit and offset, and neither value is put into the request.
        getProductsFromSku(productsSku, types, -1, -1, productsListener);
    }

    private void getProductsFromSku(@NonNull List<String> productsSku, List<ProductType> types, int limit, int offset, ProductsInfoListener productsListener) {
        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        List<String> productTypes = new ArrayList<String>();

        // The SKU and type filters are added only when non-empty, so an empty or null list sends
        // no filter at all.
        if (productsSku != null && !productsSku.isEmpty()) {
            postDataMap.put(WSProductKey.PRODUCT_SKUS.getValue(), productsSku);
        }

        if (types != null && !types.isEmpty()) {
            for (ProductType type : types) {
                // Null types are skipped. If every entry is null, an empty type list is still
                // posted.
                if (type != null) {
                    productTypes.add(type.getValue());
                }
            }

            postDataMap.put(WSProductKey.PRODUCT_TYPES.getValue(), productTypes);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestGetProducts, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {
                List<ProductInfo> productsInfoFromSku = new ArrayList<ProductInfo>();
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();
                    List<HashMap<String, Object>> productsInfo = CollectionsUtils.optHashMapListFromMap(dataMap, Entity.PRODUCTS.getValue(), new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> info : productsInfo) {
                        ProductInfo productInfo = new ProductInfo(CollectionsUtils.optHashMapFromMap(info, Entity.PRODUCT.getValue(), new HashMap<String, Object>()));
                        productsInfoFromSku.add(productInfo);
                    }

                }

                if (productsListener != null) {
                    productsListener.callback(productsInfoFromSku, false, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Adds a subscription to the user account
     *
     * @param subscriptionId Subscription ID
     * @param titleId Title ID
     * @param receipt InApp Purchase product receipt
     * @param signature InApp Purchase product receipt signature
     * @param apiVersion API version of the receipt
     * @param isSandboxMode is the receipt generated in a sandbox mode?
     * @param onSubscriptionAddedListener Callback
     */
    public void addSubscriptionToCurrentAccount(String subscriptionId, String titleId, String receipt, String signature, String apiVersion, boolean isSandboxMode, OnSubscriptionAddedListener onSubscriptionAddedListener) {
        // check if it's all validated
        checkIntegrety();

        // The receipt, signature, API version and sandbox flag are combined into one receipt
        // string before it is posted.
        String receiptToSend = _sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion, isSandboxMode);

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("titleId", titleId);
        postDataDict.put("receipt", receiptToSend);
        postDataDict.put("productId", subscriptionId);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("titleId", titleId);
        tagInfoMap.put("productId", subscriptionId);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, postDataDict, tagInfoMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {

                String titleID = "";
                String productID = "";
                // The ids are read back from the tag map only on success. On error the listener
                // gets empty strings.
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    titleID = (String) tagInfo.get("titleId");
                    productID = (String) tagInfo.get("productId");
                }

                if (onSubscriptionAddedListener != null) {
                    onSubscriptionAddedListener.onSubscriptionAdded(titleID, productID, connectionResponse.getConnectionError(), null);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Restores all the transactions associated with the user account
     *
     * @param receipt InApp Purchase product receipt
     * @param signature InApp Purchase product receipt signature
     * @param payload Custom information that will be sent back in the callback
     * @param apiVersion API version of the receipt
     * @param isSandboxMode is the receipt generated in a sandbox mode?
     * @param onTransactionRestoredListener Callback
     */
    public void restoreTransaction(String receipt, String signature, String payload, String apiVersion, boolean isSandboxMode, OnTransactionRestoredListener onTransactionRestoredListener) {
        // check if it's all validated
        checkIntegrety();

        String receiptToSend = _sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion, isSandboxMode);

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("receipt", receiptToSend);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("payload", payload);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, postDataDict, tagInfoMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                // The payload is not sent to the server. It goes through the tag map only so that
                // it can be handed back to the listener unchanged.
                String carriedPayload = (String) tagInfo.get("payload");

                if (onTransactionRestoredListener != null) {
                    onTransactionRestoredListener.onTransactionRestored(connectionResponse.getConnectionError(), carriedPayload);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Use a voucher code on the user account
     *
     * @param voucherCode Voucher code to activate
     * @param onUserVoucherListener Callback
     */
    public void useVouncherCode(String voucherCode, VoucherListener onUserVoucherListener) {
        // The cast picks the String overload, so no consumption data is sent.
        useVouncherCode(voucherCode, (String) null, onUserVoucherListener);
    }

    /**
     * Use a voucher code on the user account
     *
     * @param voucherCode Voucher code to activate
     * @param issueIds IssueIds list to activate
     * @param onUserVoucherListener Callback
     */
    public void useVouncherCode(String voucherCode, String[] issueIds, VoucherListener onUserVoucherListener) {
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        // Issue ids are wrapped under "issueIds" and then sent as Base64-encoded JSON in the
        // voucher's "data" field.
        postDataMap.put("issueIds", issueIds);

        String consumptionData = encodeMapToBase64Json(postDataMap);

        useVouncherCode(voucherCode, consumptionData, onUserVoucherListener);
    }

    /**
     * Use a voucher code on the user account
     *
     * @param voucherCode Voucher code to activate
     * @param consumptionData Voucher consumption data encoded in Base64 (can be
     * null for none consumption data voucher)
     * @param onUserVoucherListener Callback
     */
    public void useVouncherCode(String voucherCode, String consumptionData, VoucherListener onUserVoucherListener) {
        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("code", voucherCode);
        // The "data" field is left out entirely when there is no consumption data.
        if (consumptionData != null) {
            postDataMap.put("data", consumptionData);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                if (onUserVoucherListener != null) {
                    onUserVoucherListener.onVoucherFinished(voucherCode, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Get store model with a given key and default locale
     *
     * @param storeModelKey Store model ID
     * @param storeModelListener Callback
     */
    public void getStoreModelWithKeyAndLocale(@NonNull String storeModelKey, @Nullable StoreModelInfoListener storeModelListener) {
        getStoreModelWithKeyAndLocale(storeModelKey, null, storeModelListener);
    }

    /**
     * Get store model with a given key and locale
     *
     * @param storeModelKey Store model ID
     * @param storeModelLocale Store model locale, the default locale when null
     * @param storeModelListener Callback
     */
    public void getStoreModelWithKeyAndLocale(@NonNull String storeModelKey, Locale storeModelLocale, @Nullable StoreModelInfoListener storeModelListener) {
        // check if it's all validated
        checkIntegrety();

        // A null locale means the device default locale.
        Locale locale = storeModelLocale != null ? storeModelLocale : Locale.getDefault();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        // An empty key is sent as null instead of as an empty string.
        postDataMap.put("key", TextUtils.isEmpty(storeModelKey) ? null : storeModelKey);
        // The country code is sent as the locale when it has one, otherwise the language code.
        // Example: fr_CA sends "CA", plain "fr" sends "fr".
        postDataMap.put("locale", (!TextUtils.isEmpty(locale.getCountry()) ? locale.getCountry() : locale.getLanguage()));

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestStoreModel, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                StoreModelInfo storeModelInfo = null;
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();
                    // A successful response with no data map is reported as a BadParameterError
                    // about the store model ID. When there is no listener the code goes on and
                    // builds a StoreModelInfo from the null map.
                    if (dataMap == null && storeModelListener != null) {
                        storeModelListener.onStoreModelInfoRetrieved(null, null, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameterError, "Wrong store model ID"));
                        return;
                    }

                    storeModelInfo = new StoreModelInfo(dataMap);
                    // A missing "elements" list gives null here, and
                    // getStoreElementInfoListFromMap turns null into an empty list.
                    List<HashMap<String, Object>> hashMapList = CollectionsUtils.optHashMapListFromMap(dataMap, "elements", null);
                    storeModelInfo.setStoreElementInfoList(getStoreElementInfoListFromMap(hashMapList));
                }

                if (storeModelListener != null) {
                    storeModelListener.onStoreModelInfoRetrieved(storeModelInfo, null, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Get locale information for a specific store model
     *
     * @param storeModelKey Store model ID
     * @param storeModelListener Callback
     */
    public void getLocalizedStoreModelWithKey(@NonNull final String storeModelKey, @Nullable StoreModelInfoListener storeModelListener) {

        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("key", (!TextUtils.isEmpty(storeModelKey) ? storeModelKey : null));

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestStoreModelLocalisation, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                List<StoreModelInfo> storeModelInfoList = new ArrayList<>();
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();
                    // The locales are read from the "issues" entry of the response, and each one
                    // becomes its own StoreModelInfo for this key.
                    List<String> storeModelLocales = CollectionsUtils.optStringListFromMap(dataMap, "issues", new ArrayList<String>());

                    for (String currentLocale : storeModelLocales) {
                        StoreModelInfo storeModelInfo = new StoreModelInfo(storeModelKey, currentLocale);
                        storeModelInfoList.add(storeModelInfo);

                    }
                }

                if (storeModelListener != null) {
                    storeModelListener.onStoreModelInfoListRetrieved(storeModelInfoList, null, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Update the rights of the current user
     *
     * @param updateUserRightsListener Callback
     */
    public void updateUserRights(@Nullable final UpdateUserRightsListener updateUserRightsListener) {

        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRightsUpdate, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {

                if (updateUserRightsListener != null) {
                    // The listener gets only a success flag; the error details are not passed on.
                    updateUserRightsListener.onUserRightsUpdated(connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    private List<StoreElementInfo> getStoreElementInfoListFromMap(List<HashMap<String, Object>> hashMapList) {
        List<StoreElementInfo> storeElementInfoList = new ArrayList<StoreElementInfo>();
        int index = 0;
        if (hashMapList != null) {
            for (HashMap<String, Object> storeElementInfoMap : hashMapList) {
                String data = CollectionsUtils.optStringFromMap(storeElementInfoMap, "data", "");
                HashMap<String, Object> hashMapData = decodeBase64ToMap(data);

                // The decoded "data" fields are merged into the element's own map. On a duplicate
                // key the decoded value overrides the original one.
                storeElementInfoMap.putAll(hashMapData);
                StoreElementInfo info = createStoreElementInfo(storeElementInfoMap);
                if (info != null) {
                    // The order counts only the elements that were kept, so entries for which
                    // createStoreElementInfo returns null leave no gaps in the order values.
                    info.setOrder(index);
                    storeElementInfoList.add(info);
                    index++;
                }

            }
        }

        return storeElementInfoList;
    }

    private List<StoreElementInfo> getSubStoreElementInfoListFromMap(StoreElementInfo seInfo, List<HashMap<String, Object>> hashMapList) {
        List<StoreElementInfo> subStoreElementInfoList = new ArrayList<StoreElementInfo>();
        int index = 0;
        if (hashMapList != null) {
            for (HashMap<String, Object> subStoreElementInfoMap : hashMapList) {
                String data = CollectionsUtils.optStringFromMap(subStoreElementInfoMap, "data", "");
                // "data" is taken out before the merge, so the raw JSON string does not stay next
                // to the decoded fields that are passed to createStoreElementInfo.
                subStoreElementInfoMap.remove("data");

                HashMap<String, Object> hashMapData = _sharedDataHelper.dictionaryWithJSONString(data);
                subStoreElementInfoMap.putAll(hashMapData);
                // A null result from createStoreElementInfo drops the entry, and the entry does
                // not use up an index.
                StoreElementInfo info = createStoreElementInfo(subStoreElementInfoMap);
                if (info != null) {
                    // Child ids come from the parent id plus the child's index among the kept
                    // entries. Example: parent "abc" gives children "abc--0", "abc--1" and so on.
                    info.setId(seInfo.getId() + "--" + index);

                    // A child with no positive height takes its height from the parent.
                    if (info.getHeight() <= 0) {
                        info.setHeight(seInfo.getHeight());
                    }

                    info.setOrder(index);
                    subStoreElementInfoList.add(info);
                    index++;
                }

            }
        }

        return subStoreElementInfoList;
    }
}
