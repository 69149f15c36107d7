package com.ralvavan.dp.connection.exception;

/**
 * Thrown when ConnectionHelper is used before it could be initialized (for example when no
 * certificate can be found).
 */
public class ConnectionHelperNotInitializedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason why the helper is not initialized
     */
    public ConnectionHelperNotInitializedException(String message) {
        super(message);
    }
}
