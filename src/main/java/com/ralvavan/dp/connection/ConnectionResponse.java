package com.ralvavan.dp.connection;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * Result of one request to the Digital Publishing server: the error describing its outcome, the
 * data map as received (still encrypted) and as decrypted, and the URL of the request when only
 * the URL was built.
 */
public class ConnectionResponse {

    private ConnectionError _connectionError;
    private HashMap<String, Object> _encryptedDataMap;
    private HashMap<String, Object> _decryptedDataMap;
    private String _urlRequest;

    /**
     * Creates an empty response: no error, no data, no URL.
     */
    public ConnectionResponse() {
        _connectionError = null;
        _encryptedDataMap = null;
        _decryptedDataMap = null;
        _urlRequest = null;
    }

    /**
     * @return the error describing the result of the request
     */
    public ConnectionError getConnectionError() {
        return _connectionError;
    }

    /**
     * @param connectionError the error describing the result of the request
     */
    public void setConnectionError(ConnectionError connectionError) {
        _connectionError = connectionError;
    }

    /**
     * @return the decrypted data of the response, null when the response carried none
     */
    public HashMap<String, Object> getDataMap() {
        return _decryptedDataMap;
    }

    /**
     * @param encryptedDataMap the data of the response as received from the server
     */
    public void setEncryptedDataMap(HashMap<String, Object> encryptedDataMap) {
        _encryptedDataMap = encryptedDataMap;
    }

    /**
     * @param decryptedDataMap the decrypted data of the response
     */
    public void setDecryptedDataMap(HashMap<String, Object> decryptedDataMap) {
        _decryptedDataMap = decryptedDataMap;
    }

    /**
     * @return the full URL of the request, when only the URL was built
     */
    public String getURLRequest() {
        return _urlRequest;
    }

    /**
     * @param urlRequest the full URL of the request
     */
    public void setURLRequest(String urlRequest) {
        _urlRequest = urlRequest;
    }
}
