package com.ralvavan.dp.connection.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the application certificate (<code>certificat.aveapp</code>).
 * <p>
 * Format read: a plain UTF-8 XML document; element names are matched exactly (case-sensitive,
 * no namespace), unknown elements are ignored and text values are trimmed:
 * <pre>
 * &lt;certificate&gt;
 *     &lt;portal&gt;V&lt;/portal&gt;
 *     &lt;accessCoreUrl&gt;V&lt;/accessCoreUrl&gt;
 *     &lt;accessMediaUrl&gt;V&lt;/accessMediaUrl&gt;
 *     &lt;kyashuMediaUrl&gt;V&lt;/kyashuMediaUrl&gt;
 *     &lt;accessMode&gt;V&lt;/accessMode&gt;
 *     &lt;accessPortalUrl&gt;V&lt;/accessPortalUrl&gt;
 *     &lt;applicationKey&gt;V&lt;/applicationKey&gt;
 *     &lt;serverKey&gt;V&lt;/serverKey&gt;
 *     &lt;application&gt;                       (one or more)
 *         &lt;bundleId&gt;V&lt;/bundleId&gt;
 *         &lt;iconUrl&gt;V&lt;/iconUrl&gt;
 *         &lt;name&gt;V&lt;/name&gt;
 *         &lt;licence&gt;                       (zero or more)
 *             &lt;sku&gt;V&lt;/sku&gt;&lt;startDate&gt;V&lt;/startDate&gt;
 *         &lt;/licence&gt;
 *         &lt;asset&gt;                         (zero or more)
 *             &lt;sku&gt;V&lt;/sku&gt;&lt;expirationDate&gt;V&lt;/expirationDate&gt;
 *         &lt;/asset&gt;
 *     &lt;/application&gt;
 * &lt;/certificate&gt;
 * </pre>
 * The parser keeps each value V as it stands; a missing element reads as an empty string.
 * ConnectionHelper then decodes every V as Base64 (no line breaks) of the AES/ECB/NoPadding
 * encryption of the plain text (right-padded with NUL bytes to a multiple of 16) under its
 * common key.
 */
public class CertificateParser extends DefaultHandler {

    private static final String CERTIFICATE = "certificate";
    private static final String APPLICATION = "application";
    private static final String LICENCE = "licence";
    private static final String ASSET = "asset";

    private CertificateInfo _certificateInfo;
    private ApplicationDetailsInfo _currentApplication;
    private ApplicationLicenceInfo _currentLicence;
    private AssetInfo _currentAsset;
    private StringBuilder _text;

    /**
     * @param certificateInfo the info to fill; null to create one when the document's
     *                        <code>certificate</code> element is read
     */
    public CertificateParser(CertificateInfo certificateInfo) {
        super();
        _certificateInfo = certificateInfo;
        _text = new StringBuilder();
    }

    /**
     * Parses the certificate document. A null stream or a document that cannot be parsed leaves
     * no certificate info.
     *
     * @param inputStream the certificate content, may be null
     */
    public void parseDocument(InputStream inputStream) {
        if (inputStream == null) {
            _certificateInfo = null;
            return;
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // keep external entities out of the certificate
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // features not supported by this parser
        }
        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputStream, this);
        } catch (Exception e) {
            e.printStackTrace();
            _certificateInfo = null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                // nothing more to do
            }
        }
    }

    /**
     * @return the certificate read, null when the document gave nothing usable
     */
    public CertificateInfo getCertificateInfo() {
        return _certificateInfo;
    }

    /**
     * @return a new certificate info with empty values
     */
    public CertificateInfo createEmptyCertificateInfo() {
        return new CertificateInfo();
    }

    /**
     * @return a new application details info with empty values
     */
    public ApplicationDetailsInfo createEmptyApplicationDetailsInfo() {
        return new ApplicationDetailsInfo();
    }

    /**
     * @return a new application licence info with empty values
     */
    public ApplicationLicenceInfo createEmptyApplicationLicenceInfo() {
        return new ApplicationLicenceInfo();
    }

    /**
     * @return a new asset info with empty values
     */
    public AssetInfo createEmptyAssetInfo() {
        return new AssetInfo();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String name = elementName(localName, qName);
        _text.setLength(0);
        if (CERTIFICATE.equals(name)) {
            if (_certificateInfo == null) {
                _certificateInfo = new CertificateInfo();
            }
        } else if (_certificateInfo != null) {
            if (APPLICATION.equals(name)) {
                _currentApplication = new ApplicationDetailsInfo();
                _certificateInfo.addApplicationDetailInfo(_currentApplication);
            } else if (LICENCE.equals(name) && _currentApplication != null) {
                _currentLicence = new ApplicationLicenceInfo();
                _currentApplication.addApplicationLicencesInfo(_currentLicence);
            } else if (ASSET.equals(name) && _currentApplication != null) {
                _currentAsset = new AssetInfo();
                _currentApplication.addAssetsInfo(_currentAsset);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        _text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = elementName(localName, qName);
        String value = _text.toString().trim();
        _text.setLength(0);
        if (_certificateInfo == null) {
            return;
        }
        if (APPLICATION.equals(name)) {
            _currentApplication = null;
        } else if (LICENCE.equals(name)) {
            _currentLicence = null;
        } else if (ASSET.equals(name)) {
            _currentAsset = null;
        } else if (_currentLicence != null) {
            if ("sku".equals(name)) {
                _currentLicence.setSku(value);
            } else if ("startDate".equals(name)) {
                _currentLicence.setStartDate(value);
            }
        } else if (_currentAsset != null) {
            if ("sku".equals(name)) {
                _currentAsset.setSku(value);
            } else if ("expirationDate".equals(name)) {
                _currentAsset.setExpirationDate(value);
            }
        } else if (_currentApplication != null) {
            if ("bundleId".equals(name)) {
                _currentApplication.setBundleId(value);
            } else if ("iconUrl".equals(name)) {
                _currentApplication.setIconUrl(value);
            } else if ("name".equals(name)) {
                _currentApplication.setName(value);
            }
        } else if ("portal".equals(name)) {
            _certificateInfo.setPortal(value);
        } else if ("accessCoreUrl".equals(name)) {
            _certificateInfo.setAccessCoreUrl(value);
        } else if ("accessMediaUrl".equals(name)) {
            _certificateInfo.setAccessMediaUrl(value);
        } else if ("kyashuMediaUrl".equals(name)) {
            _certificateInfo.setKyashuMediaUrl(value);
        } else if ("accessMode".equals(name)) {
            _certificateInfo.setAccessMode(value);
        } else if ("accessPortalUrl".equals(name)) {
            _certificateInfo.setAccessPortalUrl(value);
        } else if ("applicationKey".equals(name)) {
            _certificateInfo.setApplicationKey(value);
        } else if ("serverKey".equals(name)) {
            _certificateInfo.setServerKey(value);
        }
    }

    /**
     * Non namespace-aware parsers give the name in qName only.
     */
    private static String elementName(String localName, String qName) {
        return (localName != null && localName.length() > 0) ? localName : qName;
    }

    /**
     * Portal-wide part of the certificate: server addresses and keys, and the applications.
     */
    public static class CertificateInfo {
        private String _portal = "";
        private String _accessCoreUrl = "";
        private String _accessMediaUrl = "";
        private String _kyashuMediaUrl = "";
        private String _accessMode = "";
        private String _accessPortalUrl = "";
        private String _applicationKey = "";
        private String _serverKey = "";
        private List<ApplicationDetailsInfo> _applicationDetailInfo = new ArrayList<ApplicationDetailsInfo>();

        public String getPortal() {
            return _portal;
        }

        public void setPortal(String portal) {
            _portal = portal;
        }

        public String getAccessCoreUrl() {
            return _accessCoreUrl;
        }

        public void setAccessCoreUrl(String accessCoreUrl) {
            _accessCoreUrl = accessCoreUrl;
        }

        public String getAccessMediaUrl() {
            return _accessMediaUrl;
        }

        public void setAccessMediaUrl(String accessMediaUrl) {
            _accessMediaUrl = accessMediaUrl;
        }

        public String getKyashuMediaUrl() {
            return _kyashuMediaUrl;
        }

        public void setKyashuMediaUrl(String kyashuMediaUrl) {
            _kyashuMediaUrl = kyashuMediaUrl;
        }

        public String getAccessMode() {
            return _accessMode;
        }

        public void setAccessMode(String accessMode) {
            _accessMode = accessMode;
        }

        public String getAccessPortalUrl() {
            return _accessPortalUrl;
        }

        public void setAccessPortalUrl(String accessPortalUrl) {
            _accessPortalUrl = accessPortalUrl;
        }

        public String getApplicationKey() {
            return _applicationKey;
        }

        public void setApplicationKey(String applicationKey) {
            _applicationKey = applicationKey;
        }

        public String getServerKey() {
            return _serverKey;
        }

        public void setServerKey(String serverKey) {
            _serverKey = serverKey;
        }

        /**
         * @return the applications of the certificate, in document order
         */
        public List<ApplicationDetailsInfo> getApplicationDetailInfo() {
            return _applicationDetailInfo;
        }

        public void addApplicationDetailInfo(ApplicationDetailsInfo applicationDetailsInfo) {
            _applicationDetailInfo.add(applicationDetailsInfo);
        }
    }

    /**
     * One application of the certificate, with its licences and assets.
     */
    public static class ApplicationDetailsInfo {
        private String _bundleId = "";
        private String _iconUrl = "";
        private String _name = "";
        private List<ApplicationLicenceInfo> _applicationLicencesInfo = new ArrayList<ApplicationLicenceInfo>();
        private List<AssetInfo> _assetsInfo = new ArrayList<AssetInfo>();

        public String getBundleId() {
            return _bundleId;
        }

        public void setBundleId(String bundleId) {
            _bundleId = bundleId;
        }

        public String getIconUrl() {
            return _iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            _iconUrl = iconUrl;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        public List<ApplicationLicenceInfo> getApplicationLicencesInfo() {
            return _applicationLicencesInfo;
        }

        public void addApplicationLicencesInfo(ApplicationLicenceInfo applicationLicenceInfo) {
            _applicationLicencesInfo.add(applicationLicenceInfo);
        }

        public List<AssetInfo> getAssetsInfo() {
            return _assetsInfo;
        }

        public void addAssetsInfo(AssetInfo assetInfo) {
            _assetsInfo.add(assetInfo);
        }
    }

    /**
     * A licence granted to an application.
     */
    public static class ApplicationLicenceInfo {
        private String _sku = "";
        private String _startDate = "";

        public String getSku() {
            return _sku;
        }

        public void setSku(String sku) {
            _sku = sku;
        }

        public String getStartDate() {
            return _startDate;
        }

        public void setStartDate(String startDate) {
            _startDate = startDate;
        }
    }

    /**
     * An asset bought for an application.
     */
    public static class AssetInfo {
        private String _sku = "";
        private String _expirationDate = "";

        public String getSku() {
            return _sku;
        }

        public void setSku(String sku) {
            _sku = sku;
        }

        public String getExpirationDate() {
            return _expirationDate;
        }

        public void setExpirationDate(String expirationDate) {
            _expirationDate = expirationDate;
        }
    }
}
