package com.ralvavan.dp.connection.exception;

/**
 * Thrown when the certificate file of the application cannot be found or read.
 */
public class CertificateNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason, naming the missing certificate
     */
    public CertificateNotFoundException(String message) {
        super(message);
    }
}
