/*
 * Describes a failure from the connection layer as a ConnectionErrorType, a user-facing message,
 * an optional additional message and an HTTP status code. ConnectionErrorType maps numeric error
 * codes to enum constants, and unmatched codes fall back to UnknownError. Instances are built
 * either directly with an explicit message or through ConnectionErrorFactory, which calls setType
 * to fill the message from string resources. NO_ERROR is a shared instance for success.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;
import android.text.TextUtils;

/**
 * Class containing an error type in connection package
 */
public class ConnectionError {

    /**
     * Codes are grouped in ranges; BadMarketPlaceError alone uses a negative code, -6, distinct
     * from BadApplicationError's 6.
     */
    public enum ConnectionErrorType {

        NoError(0),
        NoConnectionError(1),
        SessionExistError(2),
        NoSessionError(3),
        UserSessionExistError(4),
        BadParameterError(5),
        BadMarketPlaceError(-6),
        BadApplicationError(6),
        ServerError(7),
        MissingAppCertificateError(8),

        DBError(101),
        ActionFailedError(102),
        MissingFieldsError(103),
        TimeOutError(104),
        MalformedDataError(105),
        CorruptFileError(106),
        BadParameter(107),

        NoServerConnectionError(201),
        BadLoginError(202),
        InvalidLoginError(203),
        InvalidPasswordError(204),
        LoginAlreadeyUsedError(205),
        UserCreationFailedError(206),
        UserLimitReachedError(209),
        UserNotFoundError(212),

        BundleIdAlreadyUsedError(301),
        AppNameAlreadyUsedError(302),
        NoAppFoundError(303),
        NoTitleFoundError(304),
        IssueNotFoundError(305),
        AddIssueNoProductFoundError(306),
        ProductAlreadySetError(307),
        TypeOfIssueAlreadyExistsError(308),
        IssueNotAcquiredError(309),
        IssueNotPartOfApplicationError(310),
        NoSourceFoundError(311),
        MarlformedBundleError(312),

        ManifestMismatchError(401),

        ReceiptAlreadyUsedError(403),

        LocationUnavailable(500),

        VoucherAlreadyUsedError(601),
        BadVoucherCodeError(602),

        ConnectionCouldNotBeEstablishedError(999),

        UnknownError(1000),

        UnknownProductError(2000),
        UserCancelNoError(2001),
        NoTitlesError(2002), //when no titles in the store
        NoIssuesError(2003), //when no issues in the store
        DemoEnable(2004),
        MissingInitializationError(2005), // when some parameters are missing to initialize a service
        DecodedResponseError(2006),
        IssueAlreadyBoughtError(2007),
        SubscriptionAlreadyBoughtError(2008),
        NoTransactionsToRestore(2009),
        InAppProductSkuError(2010), //When sku's product is invalid
        ConsumableAlreadyBoughtError(2011), //When we try to buy a consumable that is already bought
        NoCategoriesError(2012), // when no categories in the store

        //NOTIFICATIONS
        PushServiceError(2020),
        PushServiceMissing(2021),
        PushServiceUpdateRequired(2022),
        PushServiceDisabled(2023),
        PushServiceInvalid(2024),
        ServerError503(2025);


        /**
         * Numeric code given to the constructor; getConnectionErrorType compares against it.
         */
        private int _connectionError;

        private ConnectionErrorType(int connectionError) {
            _connectionError = connectionError;
        }

        public int getConnectionError() {
            return _connectionError;
        }

        /**
         * Scans values() in declaration order and returns the first constant with the given code,
         * or UnknownError when none matches. Example: 204 gives InvalidPasswordError, while 210,
         * which no constant uses, gives UnknownError.
         */
        public static ConnectionErrorType getConnectionErrorType(int connectionError) {
            ConnectionErrorType result = UnknownError;

            for (ConnectionErrorType currentCET : values()) {
                if (currentCET._connectionError == connectionError) {
                    result = currentCET;
                    break;
                }
            }

            return result;
        }
    }
    
    private ConnectionErrorType _type;
    private String _message;
    private String _aditionalMessage;
    /**
     * -1 means no HTTP status was recorded; the two-argument constructor and the factory overloads
     * without a code pass this value.
     */
    private int _httpResponseCode = -1;
    
    /**
     * Leaves type and message null until the factory fills them through setType.
     */
    public ConnectionError(){}

    public ConnectionError(ConnectionErrorType type, String message, int httpReponseCode){
        this._type = type;
        this._message = message;
        this._httpResponseCode = httpReponseCode;
    }

    public ConnectionError(ConnectionErrorType type, String message){
        this(type, message, -1);
    }

    public final ConnectionErrorType getType() {
        return _type;
    }

    /**
     * Protected so the factory in this package can call it; the message is always replaced by the
     * resource text for the new type, discarding any earlier message.
     */
    protected final void setType(Context context, ConnectionErrorType type) {
        _type = type;
        _message = ConnectionErrorFactory.getStringByErrorType(context, type);
    }

    public final String getMessage() {
        return _message;
    }

    public final void setAditionalMessage(String message) {
        this._aditionalMessage = message;
    }

    public String getAditionalMessage() {
        return _aditionalMessage;
    }

    public int getHttpResponseCode() {
        return _httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this._httpResponseCode = httpResponseCode;
    }

    /**
     * One shared instance; changing its additional message or HTTP code through the public setters
     * changes it for every holder.
     */
    public final static ConnectionError NO_ERROR = new ConnectionError(ConnectionErrorType.NoError, "");

    /**
     * Prints the type, then the message and additional message only when they are non-empty, e.g.
     * ConnectionError{NoError} for NO_ERROR.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(128);
        str.append("ConnectionError{")
                .append(getType());
        if (!TextUtils.isEmpty(_message)) {
            str.append(", ").append(_message);
        }
        if (!TextUtils.isEmpty(_aditionalMessage)) {
            str.append(", ").append(_aditionalMessage);
        }
        str.append('}');
        return str.toString();
    }
}
