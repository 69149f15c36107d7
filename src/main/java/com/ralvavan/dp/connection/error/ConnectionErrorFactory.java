/*
 * Creates ConnectionError objects whose message is looked up in the app's string resources for the
 * error type. A single lazily created instance holds the application context. Every getError
 * overload ends in the type-plus-HTTP-code variant, which asks ConnectionError.setType for the
 * message through getStringByErrorType. Numeric codes are first converted with
 * ConnectionErrorType.getConnectionErrorType, so an unmatched code produces an UnknownError.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

import com.ralvavan.dp.connection.R;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;

/**
 * Convenient factory for ConnectionError
 */
public class ConnectionErrorFactory {

    /**
     * Application context rather than the caller's, so the static instance does not hold on to an
     * activity.
     */
    private Context _context;

    private static ConnectionErrorFactory _instance;

    private ConnectionErrorFactory(Context context) {
        _context = context.getApplicationContext();
    }

    /**
     * The context of the first call fixes the instance; contexts passed on later calls are
     * ignored.
     */
    public static ConnectionErrorFactory getInstance(Context context) {
        if(_instance == null){
            _instance = new ConnectionErrorFactory(context);
        }
        return _instance;
    }

    /**
     * The HTTP code defaults to -1, which ConnectionError treats as no status.
     */
    public ConnectionError getError(int typeID) {
        return getError(typeID, -1);
    }

    /**
     * Example: getError(202, 401) maps 202 to BadLoginError and keeps 401 as the HTTP code.
     */
    protected ConnectionError getError(int typeID, int nHttpResponseCode) {
        ConnectionErrorType type = ConnectionErrorType.getConnectionErrorType(typeID);
        return getError(type, nHttpResponseCode);
    }

    public ConnectionError getError(ConnectionErrorType type) {
        return getError(type, -1);
    }

    /**
     * Every overload ends here; the message comes from the stored application context, not from
     * any context the caller holds.
     */
    public ConnectionError getError(ConnectionErrorType type, int nHttpResponseCode) {
        ConnectionError error = new ConnectionError();
        error.setType(_context, type);
        error.setHttpResponseCode(nHttpResponseCode);
        return error;
    }

    /**
     * Get the message matching an error type
     * @return string corresponding to this kind of error
     */
    protected static String getStringByErrorType(Context context, ConnectionErrorType errorType) {
        // Each type is tested in turn against a chain of branches; a type with no branch falls
        // through to the generic unknown-error text at the end.
        String result;

        // NoError yields "", so ConnectionError.toString omits the message part for it.
        if (errorType == ConnectionErrorType.NoError) {
            result = "";
        } else if (errorType == ConnectionErrorType.NoConnectionError) {
            result = context.getString(R.string.dp_connection_error_no_connection);
        } else if (errorType == ConnectionErrorType.ConnectionCouldNotBeEstablishedError) {
            // Same resource as NoServerConnectionError further down, so both codes show identical
            // text.
            result = context.getString(R.string.dp_connection_error_no_server_connection);
        } else if (errorType == ConnectionErrorType.SessionExistError) {
            result = context.getString(R.string.dp_connection_error_session_already_exists);
        } else if (errorType == ConnectionErrorType.NoSessionError) {
            result = context.getString(R.string.dp_connection_error_no_session);
        } else if (errorType == ConnectionErrorType.UserSessionExistError) {
            // UserSessionExistError reuses the user-creation text, the same as
            // UserCreationFailedError.
            result = context.getString(R.string.dp_connection_error_user_creation);
        } else if (errorType == ConnectionErrorType.BadParameterError) {
            result = context.getString(R.string.dp_connection_error_bad_parameter);
        } else if (errorType == ConnectionErrorType.BadApplicationError) {
            result = context.getString(R.string.dp_connection_error_bad_application);
        } else if (errorType == ConnectionErrorType.BadMarketPlaceError) {
            result = context.getString(R.string.dp_connection_error_bad_marketplace);
        } else if (errorType == ConnectionErrorType.ServerError) {
            result = context.getString(R.string.dp_connection_error_server);
        } else if (errorType == ConnectionErrorType.MissingAppCertificateError) {
            result = context.getString(R.string.dp_connection_error_missing_certificate);
        } else if (errorType == ConnectionErrorType.DBError) {
            result = context.getString(R.string.dp_connection_error_database);
        } else if (errorType == ConnectionErrorType.ActionFailedError) {
            result = context.getString(R.string.dp_connection_error_action_failed);
        } else if (errorType == ConnectionErrorType.MissingFieldsError) {
            result = context.getString(R.string.dp_connection_error_missing_fields);
        } else if (errorType == ConnectionErrorType.TimeOutError) {
            result = context.getString(R.string.dp_connection_error_timeout);
        } else if (errorType == ConnectionErrorType.MalformedDataError) {
            result = context.getString(R.string.dp_connection_error_malformed_data);
        } else if (errorType == ConnectionErrorType.NoServerConnectionError) {
            result = context.getString(R.string.dp_connection_error_no_server_connection);
        } else if (errorType == ConnectionErrorType.BadLoginError
                || errorType == ConnectionErrorType.InvalidLoginError
                || errorType == ConnectionErrorType.InvalidPasswordError) {
            // The three login failures share one message, built from two resources joined by a
            // single space.
            result = context.getString(R.string.dp_connection_error_account_not_valid) + " " + context.getString(R.string.dp_connection_error_check_login);
        } else if (errorType == ConnectionErrorType.LoginAlreadeyUsedError) {
            result = context.getString(R.string.dp_connection_error_login_already_created);
        } else if (errorType == ConnectionErrorType.UserCreationFailedError) {
            result = context.getString(R.string.dp_connection_error_user_creation);
        } else if (errorType == ConnectionErrorType.UserLimitReachedError) {
            result = context.getString(R.string.dp_connection_error_limit_reached);
        } else if (errorType == ConnectionErrorType.IssueNotAcquiredError) {
            result = context.getString(R.string.dp_connection_error_issue_not_acquired);
        } else if (errorType == ConnectionErrorType.ManifestMismatchError) {
            result = context.getString(R.string.dp_connection_error_manifest_mismatch);
        } else if (errorType == ConnectionErrorType.IssueNotFoundError) {
            result = context.getString(R.string.dp_connection_error_issue_not_found);
        } else if (errorType == ConnectionErrorType.AddIssueNoProductFoundError) {
            // Reuses the issue-not-found text, so this error reads the same as IssueNotFoundError.
            result = context.getString(R.string.dp_connection_error_issue_not_found);
        } else if (errorType == ConnectionErrorType.ReceiptAlreadyUsedError){
            // Fixed English text rather than a resource, so it is shown the same in every locale.
            result = "This transaction receipt was already used on the server. Adding the asset for this user failed.";
        } else if (errorType == ConnectionErrorType.NoTitlesError) {
            // NoTitlesError, NoIssuesError and NoCategoriesError all show the same no-content
            // text.
            result = context.getString(R.string.dp_connection_no_content_available);
        } else if (errorType == ConnectionErrorType.NoIssuesError) {
            result = context.getString(R.string.dp_connection_no_content_available);
        } else if (errorType == ConnectionErrorType.NoCategoriesError) {
            result = context.getString(R.string.dp_connection_no_content_available);
        } else if (errorType == ConnectionErrorType.DemoEnable) {
            result = context.getString(R.string.dp_connection_error_this_mobile_app_is_running_in_demo_mode);
        } else if (errorType == ConnectionErrorType.DecodedResponseError) {
            // Also fixed English text, not taken from resources.
            result = "Error occurred while decoding response.";
        } else if (errorType == ConnectionErrorType.NoTransactionsToRestore) {
            // Also fixed English text, not taken from resources.
            result = "No transactions to restore.";
        } else if (errorType == ConnectionErrorType.InAppProductSkuError) {
            result = context.getString(R.string.dp_connection_error_inapp_invalid_sku);
        } else if (errorType == ConnectionErrorType.ConsumableAlreadyBoughtError) {
            // ConsumableAlreadyBoughtError gets the generic unknown-error text rather than a
            // message of its own.
            result = context.getString(R.string.dp_connection_error_unknown);
        } else if (errorType == ConnectionErrorType.LocationUnavailable) {
            result = context.getString(R.string.dp_connection_error_location_unavailable);
        } else if (errorType == ConnectionErrorType.PushServiceError) {
            result = context.getString(R.string.dp_connection_error_push_service);
        } else if (errorType == ConnectionErrorType.PushServiceMissing) {
            result = context.getString(R.string.dp_connection_error_push_service_missing);
        } else if (errorType == ConnectionErrorType.PushServiceUpdateRequired) {
            result = context.getString(R.string.dp_connection_error_push_service_update_required);
        } else if (errorType == ConnectionErrorType.PushServiceDisabled) {
            result = context.getString(R.string.dp_connection_error_push_service_disabled);
        } else if (errorType == ConnectionErrorType.PushServiceInvalid) {
            // PushServiceInvalid shares PushServiceError's text.
            result = context.getString(R.string.dp_connection_error_push_service);
        } else if (errorType == ConnectionErrorType.BadVoucherCodeError) {
          result = context.getString(R.string.dp_connection_error_voucher_not_valid);
        } else if (errorType == ConnectionErrorType.UnknownError) {
            result = context.getString(R.string.dp_connection_error_unknown);
        } else if (errorType == ConnectionErrorType.ServerError503) {
            result = context.getString(R.string.dp_connection_error_503);
        } else if (errorType == ConnectionErrorType.UnknownProductError) {
            result = context.getString(R.string.dp_connection_this_product_does_not_exist);
        }else {
            result = context.getString(R.string.dp_connection_error_unknown);
        }

        return result;
    }
}
