package com.ralvavan.dp.connection;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.parser.CertificateParser;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class ConnectionHelper {

    public static String CERTIFICATE_DEFAULT_LOCATION;
    private static long cccrypto_ctx;
    private static final Object cccrypto_mutex;
    private String _avePublishingCoreUrl;
    private String _avePublishingMediaUrl;
    private String _avePublishingKyashuUrl;

    /** For each connection request, notify the listener the result of the connection*/
    abstract class RequestCallback
    {
        public abstract void processResponse(HashMap<String, Object> requestInfo, ConnectionResponse response);
    }

    /**  About request **/
    private class RequestType
    {
        final public String pattern;
        final public String service;

        public RequestType(String p, String s)
        {
            pattern = p;
            service = s;
        }
    }

    //--------------------------------------------------------------------------------------------
//	|   DataHelper Class 																		|
//  |   This class is used to manage Dictionary data. 											|
//	------------------------------------------------------------------------------------------*/
    private class DataHelper
    {
        private static final String COMMON = "COMMON_KEY_PLACEHOLDER";
        private static final int KEY_SIZE_AES256 = 32;
        private static final String QUARK_SERVER_KEY = "Quark App Studio";
        private static final String AVE_SERVER_KEY = "avepublishing.com";
        private Gson _jsonParser;
        private CertificateParser.CertificateInfo _certificateInfo;
        private ConnectionGlobals.AFDPPortalType _portalType;

        private DataHelper()
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.disableHtmlEscaping();
            _jsonParser = gsonBuilder.create();
            _certificateInfo = null;
        }

        /**
         * True once a certificate has been fully decrypted by initWithPath.
         */
        private boolean isready()
        {
            return (_certificateInfo != null);
        }

        private String buildFinalReceipt(String receipt, String signature, String version, boolean sandbox)
        {
            String deepLinkInfoJSON = "";

            // Output is produced only when there is a receipt or a signature. Version and sandbox
            // alone give an empty string. Receipt and signature are Base64-encoded without line
            // breaks, and sandbox is written as "true" only when set, being left out otherwise.
            if(!TextUtils.isEmpty(receipt) || !TextUtils.isEmpty(signature))
            {
                Map<String, String> infoDictionary = new HashMap<>();

                if(!TextUtils.isEmpty(receipt)) {
                    infoDictionary.put("receipt", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
                }

                if(!TextUtils.isEmpty(signature)) {
                    infoDictionary.put("signature", Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP));
                }

                if(!TextUtils.isEmpty(version)) {
                    infoDictionary.put("version", version);
                }

                if(sandbox) {
                    infoDictionary.put("sandbox", String.valueOf(sandbox));
                }

                deepLinkInfoJSON = _jsonParser.toJson(infoDictionary);
            }
            return deepLinkInfoJSON;
        }

        /**
         * Initialize connection helper with the certificate file found at the default location.
         * @param context
         * @throws CertificateNotFoundException If certificate cannot be found at default location
         */
        private void init(Context context) throws CertificateNotFoundException {
            // A null path makes getCertificateInputStream search the default certificate
            // locations.
            initWithPath(context, null);
        }

        /**
         * Initialize connection helper with the content of the certificate file.
         * @param context
         * @param certificatePath Path to the certificate file. Can be null to search on default certificate locations.
         * @throws CertificateNotFoundException
         */
        private void initWithPath(Context context, String certificatePath) throws CertificateNotFoundException {
            InputStream myInput = getCertificateInputStream(context, certificatePath);

            CertificateParser certificateParser = new CertificateParser(null);
            certificateParser.parseDocument(myInput);
            // A null info object means the document gave nothing usable. This is reported as a
            // missing certificate.
            CertificateParser.CertificateInfo certificateInfoCrypted = certificateParser.getCertificateInfo();
            if(certificateInfoCrypted != null)
            {
                CertificateParser.CertificateInfo certificateInfoDecrypted = certificateParser.createEmptyCertificateInfo();

                // An empty or missing portal field, and any value other than the two known server
                // keys, all select the AVE portal type. Only an exact match on QUARK_SERVER_KEY
                // selects Quark.
                if (!TextUtils.isEmpty(certificateInfoCrypted.getPortal()))
                {
                    byte[] portalData = Base64.decode(certificateInfoCrypted.getPortal(), Base64.NO_WRAP);
                    String portal = stringWithData(portalData);
                    certificateInfoDecrypted.setPortal(portal);

                    if (portal != null && portal.contentEquals(QUARK_SERVER_KEY)) {
                        _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark;
                    } else if (portal != null && portal.contentEquals(AVE_SERVER_KEY)) {
                        _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
                    } else {
                        _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
                    }
                }
                else
                {
                    _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
                }

                byte[] accesssCoreUrl = Base64.decode(certificateInfoCrypted.getAccessCoreUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessCoreUrl( stringWithData(accesssCoreUrl));
                byte[] accessMediaUrl = Base64.decode(certificateInfoCrypted.getAccessMediaUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessMediaUrl(stringWithData(accessMediaUrl));
                byte[] kyashuUrl = Base64.decode(certificateInfoCrypted.getKyashuMediaUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setKyashuMediaUrl(stringWithData(kyashuUrl));
                byte[] accessMode = Base64.decode(certificateInfoCrypted.getAccessMode(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessMode(stringWithData(accessMode));
                byte[] accessPortalUrl = Base64.decode(certificateInfoCrypted.getAccessPortalUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessPortalUrl(stringWithData(accessPortalUrl));
                byte[] applicationKey = Base64.decode(certificateInfoCrypted.getApplicationKey(), Base64.NO_WRAP);
                certificateInfoDecrypted.setApplicationKey(stringWithData(applicationKey));
                byte[] serverKey = Base64.decode(certificateInfoCrypted.getServerKey(), Base64.NO_WRAP);
                certificateInfoDecrypted.setServerKey(stringWithData(serverKey));

                // Every application entry is decrypted, but getAppCertificate,
                // getApplicationLicences and noBrandingPoweredBy only ever read the first one.
                for (CertificateParser.ApplicationDetailsInfo applicationDetailsCrypted : certificateInfoCrypted.getApplicationDetailInfo())
                {
                    CertificateParser.ApplicationDetailsInfo applicationDetailsUncrypted = certificateParser.createEmptyApplicationDetailsInfo();

                    byte[] bundleId = Base64.decode(applicationDetailsCrypted.getBundleId(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setBundleId( stringWithData(bundleId) );
                    byte[] iconUrl = Base64.decode(applicationDetailsCrypted.getIconUrl(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setIconUrl(stringWithData(iconUrl));
                    byte[] name = Base64.decode(applicationDetailsCrypted.getName(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setName(stringWithData(name));

                    for (CertificateParser.ApplicationLicenceInfo applicationLicenceInfoCrypted : applicationDetailsCrypted.getApplicationLicencesInfo())
                    {
                        CertificateParser.ApplicationLicenceInfo applicationLicenceInfoUncrypted = certificateParser.createEmptyApplicationLicenceInfo();

                        byte[] sku = Base64.decode(applicationLicenceInfoCrypted.getSku(), Base64.NO_WRAP);
                        applicationLicenceInfoUncrypted.setSku(stringWithData(sku));
                        byte[] startDate = Base64.decode(applicationLicenceInfoCrypted.getStartDate(), Base64.NO_WRAP);
                        applicationLicenceInfoUncrypted.setStartDate(stringWithData(startDate));

                        applicationDetailsUncrypted.addApplicationLicencesInfo(applicationLicenceInfoUncrypted);
                    }

                    for (CertificateParser.AssetInfo assetInfoCrypted : applicationDetailsCrypted.getAssetsInfo())
                    {
                        CertificateParser.AssetInfo assetInfoUncrypted = certificateParser.createEmptyAssetInfo();

                        byte[] sku = Base64.decode(assetInfoCrypted.getSku(), Base64.NO_WRAP);
                        assetInfoUncrypted.setSku(stringWithData(sku));
                        byte[] expirationDate = Base64.decode(assetInfoCrypted.getExpirationDate(), Base64.NO_WRAP);
                        assetInfoUncrypted.setExpirationDate(stringWithData(expirationDate));

                        applicationDetailsUncrypted.addAssetsInfo(assetInfoUncrypted);
                    }

                    certificateInfoDecrypted.addApplicationDetailInfo(applicationDetailsUncrypted);
                }

                // The decrypted copy replaces the parsed one only after every field and nested
                // list has been decrypted, so isready() stays false if a decode throws first.
                _certificateInfo = certificateInfoDecrypted;

                // Uses the certificate's core URL when it has one and falls back to the built-in
                // controller address otherwise.
                _avePublishingCoreUrl = StringUtils.firstNonNullOrEmpty("", _certificateInfo.getAccessCoreUrl(), "http://kiosk.portal.example/applicationController.php");

                if(_avePublishingCoreUrl.startsWith("http://kiosk.portal.example"))
                {
                    _avePublishingCoreUrl = _avePublishingCoreUrl.replace("http://kiosk.portal.example", "https://kiosk.portal.example");
                }

                _avePublishingMediaUrl = StringUtils.firstNonNullOrEmpty("", _certificateInfo.getAccessMediaUrl(), getDefaultMediaUrl());

                // Unlike the core URL, this fallback is left on plain http.
                _avePublishingKyashuUrl = StringUtils.firstNonNullOrEmpty(_certificateInfo.getKyashuMediaUrl(), "http://media.portal.example/wsapi/KyashuDownload.php?service=KS-AvePublishing");

                // Init NDK context
                cccrypto_ctx = initCCCrypto(_certificateInfo.getServerKey(), _certificateInfo.getApplicationKey());
                // A zero handle means the native context could not be created, so the failure is
                // reported as an unchecked exception rather than CertificateNotFoundException.
                if (cccrypto_ctx == 0)
                {
                    throw new RuntimeException("Coudln't initialize cccrypto context!");
                }
            }
            else
            {
                // The message names the explicit path when one was given, and the default package
                // location otherwise.
                if (certificatePath != null) {
                    throw new CertificateNotFoundException("Can't find file : " + certificatePath + ", please download the certificate file from www.portal.example");
                }
                else {
                    throw new CertificateNotFoundException("Can't find file : certificat.aveapp in package \"" + CERTIFICATE_DEFAULT_LOCATION + "\", please download the certificate file from www.portal.example");
                }
            }
        }

        /**
         * Decrypt data with the common key.
         * @return decrypted text, or null if decryption failed
         */
        private String stringWithData(byte[] data)
        {
            // The buffer is fixed at 32 bytes, so the cipher always gets a 256-bit AES key,
            // however long COMMON is.
            byte[] commonPtr = new byte[KEY_SIZE_AES256];
            StringUtils.strcpy(commonPtr, COMMON.getBytes(), KEY_SIZE_AES256);
            SecretKey key = new javax.crypto.spec.SecretKeySpec(commonPtr, 0, commonPtr.length, "AES");

            byte[] b = chiffrement_sym(Cipher.DECRYPT_MODE, data, key);

            // A null result from the cipher means decryption failed, and null is passed on to the
            // caller. trim() drops leading and trailing characters at or below U+0020, NUL
            // included, so padding or spaces around the plaintext are removed.
            return (b == null ? null : new String(b).trim());
        }

        /**
         * Get information from a dictionary.
         */
        private String stringWithDataDictionary(final Map<String, Object> dict) {
            String result = null;

            // Returns null without touching the native context when the map is null, no
            // certificate is loaded, or the certificate has no server key. The map must hold a
            // "crypt" string and a "seal" map that contains "crypted" and "envKey".
            if (dict != null && _certificateInfo != null && ! TextUtils.isEmpty(_certificateInfo.getServerKey()))
            {
                byte[] crypt = Base64.decode((String)dict.get("crypt"), Base64.NO_WRAP);
                Map<String, Object> sealDict = (Map<String, Object>)dict.get("seal");
                byte[] crypted = Base64.decode((String)sealDict.get("crypted"), Base64.NO_WRAP);
                byte[] envKey = Base64.decode((String)sealDict.get("envKey"), Base64.NO_WRAP);

                // cccrypto_ctx is one static native context shared by every instance. This mutex
                // serialises all use of it, both here and in encodeStringWithInfo.
                synchronized (cccrypto_mutex)
                {
                    result = ConnectionHelper.stringWithDataDictionary(cccrypto_ctx, crypt, crypted, envKey);
                }
            }

            return result;
        }

        @Deprecated
        private Map<String, String> dataDictionaryWithString(final String s) {
            throw new IllegalStateException("Use encodedDataWithString please");
        }

        private String getAppCertificate()
        {
            String appCertificate = "";
            // Returns an empty string when no certificate is loaded or it lists no applications.
            if(_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty())
            {
                appCertificate = _certificateInfo.getApplicationDetailInfo().get(0).getBundleId();
            }
            return appCertificate;
        }

        private List<String> getApplicationLicences()
        {
            // Always returns a list, which is empty when no certificate or application is present.
            List<String> applicationLicences = new ArrayList<String>();
            if(_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty())
            {
                for(CertificateParser.ApplicationLicenceInfo applicationLicenceInfo : _certificateInfo.getApplicationDetailInfo().get(0).getApplicationLicencesInfo())
                {
                    applicationLicences.add(applicationLicenceInfo.getSku());
                }
            }
            return applicationLicences;
        }

        private boolean noBrandingPoweredBy()
        {
            boolean noBrandingPoweredBy = false;
            if(_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty())
            {
                for(CertificateParser.AssetInfo assetInfo : _certificateInfo.getApplicationDetailInfo().get(0).getAssetsInfo())
                {
                    // This is a substring match, so any asset SKU that contains the no-branding id
                    // turns branding off. The loop stops at the first hit.
                    if(assetInfo.getSku().contains("com.ralvavan.nobranding"))
                    {
                        noBrandingPoweredBy = true;
                        break;
                    }
                }
            }
            return noBrandingPoweredBy;
        }


        private ConnectionGlobals.AFDPPortalType getPortal() {
            return _portalType;
        }

        /**
         * A JSON object or array becomes a map. Any other element, such as JsonNull or a
         * primitive, is handed to createMapFromNotJsonObject together with the raw string.
         */
        private HashMap<String, Object> dictionaryWithJSONString(String jsonString)
        {
            HashMap<String, Object> map = null;

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(jsonString);

            if(jsonElement.isJsonObject())
            {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                map = createMapFromJsonObject(jsonObject);
            }
            else if(jsonElement.isJsonArray())
            {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                map = createMapFromJsonArray(jsonArray);
            }
            else // other cases (JsonNull for example)
            {
                map = createMapFromNotJsonObject(jsonString);
            }

            return map;
        }

        /**
         * The map is serialised with HTML escaping disabled, then encoded through the shared
         * native context while holding the mutex.
         */
        private String encodeStringWithInfo(Map<String, Object> accountInfo) {
            String decodedJSON = _jsonParser.toJson(accountInfo);
            synchronized (cccrypto_mutex)
            {
                String encodedJSON = encodedDataWithString(cccrypto_ctx, decodedJSON);
                return encodedJSON;
            }
        }
    }

    /**
     * Represents the KyashuOperation of the request
     *
     */
    public enum KyashuOperation
    {
        FILL,
        FIT;


        public static KyashuOperation parse(@NonNull final String operation)
        {
            // Matching ignores case, so "FILL" and "Fill" both parse. Any other value throws
            // IllegalArgumentException.
            if("fill".equals(operation.toLowerCase()))
            {
                return FILL;
            }
            else if("fit".equals(operation.toLowerCase()))
            {
                return FIT;
            }
            else
            {
                throw new IllegalArgumentException("Can't parse KyashuOperation");
            }
        }
    }

    public enum KyashuImageFormat {

        PNG,
        JPG
    }

    /**
     * Represents the type of the account connection
     *
     */
    public enum AccountConnectionType {
        AvePublishingType("avepublishing"),
        FacebookType("facebook"),
        ExternalType("external:");

        private String _connectionTypeKey;
        private static ArrayList<AccountConnectionType> _oauthTypes;

        AccountConnectionType(String key) {
            _connectionTypeKey = key;
        }

        public String getConnectionTypeKey() {
            return _connectionTypeKey;
        }

        /**
         * Matching ignores case. Only "facebook" and "external:" are recognised, and any other
         * key, including an empty one, maps to AvePublishingType. A null key throws
         * NullPointerException.
         */
        public static AccountConnectionType createAccountConnectionType(String key) {
            if (key.equalsIgnoreCase(AccountConnectionType.FacebookType.getConnectionTypeKey())) {
                return FacebookType;
            } else if (key.equalsIgnoreCase(AccountConnectionType.ExternalType.getConnectionTypeKey())) {
                return ExternalType;
            } else {
                return AvePublishingType;
            }
        }

        /**
         * Null is never OAuth. Facebook and external connections count as OAuth, and AvePublishing
         * does not.
         */
        public static boolean isOAuth(AccountConnectionType accountConnectionType) {
            return accountConnectionType != null && _oauthTypes.contains(accountConnectionType);
        }

        static {
            _oauthTypes = new ArrayList<AccountConnectionType>();
            _oauthTypes.add(AccountConnectionType.FacebookType);
            _oauthTypes.add(AccountConnectionType.ExternalType);
        }
    }

    /**
     * Represents the type of the request
     *
     */
    public enum AFDPConnectionRequest {
        AFDPConnectionRequestConnect,
        AFDPConnectionRequestCreateAccount,
        AFDPConnectionRequestLink,
        AFDPConnectionRequestUnlink,
        AFDPConnectionRequestTitles,
        AFDPConnectionRequestTitle,
        AFDPConnectionRequestIssues,
        AFDPConnectionRequestAddIssue,
        AFDPConnectionRequestSubscriptions,
        AFDPConnectionRequestAddSubscription,
        AFDPConnectionRequestIssueThumb,
        AFDPConnectionRequestIssueMiniThumb,
        AFDPConnectionRequestIssuePreview,
        AFDPConnectionRequestIssueSummary,
        AFDPConnectionRequestIssueSource,
        AFDPConnectionRequestNotificationSubscribe,
        AFDPConnectionRequestNotificationUnsubscribe,
        AFDPConnectionRequestLookUp,
        AFDPConnectionRequestForgotPassword,
        AFDPConnectionRequestChangeInfo,
        AFDPConnectionRequestGetInfo,
        AFDPConnectionRequestTestAdvantageNumber,
        AFDPConnectionRequestCategories,
        AFDPConnectionRequestItemsForCategory,
        AFDPConnectionRequestCategoryByID,
        AFDPConnectionRequestMetadataValue,
        AFDPConnectionRequestIssueFromMetadata,
        AFDPConnectionRequestStats,
        AFDPConnectionRequestRestoreAccount,
        AFDPConnectionRequestAllAcquiredIssues,
        AFDPConnectionRequestPurchasedIssues,
        AFDPConnectionRequestUserLibraryIssues,
        AFDPConnectionRequestAddInUserLibraryIssues,
        AFDPConnectionRequestRemoveFromUserLibraryIssues,
        AFDPConnectionRequestApplicationUserSubscriptions,
        AFDPConnectionRequestSelectIssueWithSubscription,
        AFDPConnectionRequestIssueWithSimpleQuery,
        AFDPConnectionRequestSearch,
        AFDPConnectionRequestFeaturedItems,
        AFDPConnectionRequestResetPurchases,
        AFDPConnectionRequestUpdateNotificationChannels,
        AFDPConnectionRequestUpdateNotificationLocation,
        AFDPConnectionRequestIssueAndSource,
        AFDPConnectionRequestIssueAndSourceForTitle,
        AFDPConnectionRequestAccountMetadatas,
        AFDPConnectionRequestIssuesById,
        AFDPConnectionRequestSourceByZaveId,
        AFDPConnectionRequestUseVouncher,
        AFDPConnectionRequestSetupData,
        AFDPConnectionRequestStoreModel,
        AFDPConnectionRequestStoreModelLocalisation,
        AFDPConnectionRequestRightsUpdate,
        AFDPConnectionRequestLatestIssues,
        AFDPConnectionRequestNavigationMenu,
        AFDPConnectionRequestGetAllUserData,
        AFDPConnectionRequestGetUserDatByKeys,
        AFDPConnectionRequestAddUserData,
        AFDPConnectionRequestDeleteUserData,
        AFDPConnectionRequestGetProducts,
        /**
         * Catch-all request type for calls that match none of the specific requests above.
         */
        AFDPDefaultRequest;
    }

    public enum CategoryItemsType {
        DEFAULT,
        ISSUE,
        TITLE,
        SUBCATEGORY
    }
}
