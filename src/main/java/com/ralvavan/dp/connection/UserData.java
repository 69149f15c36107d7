/*
 * Holds the signed-in account's mail, password, session token, connection type, subscribed product
 * ids and metadata string in memory, and mirrors them to the "AccountPref" shared preferences. The
 * constructor calls load, which first moves legacy credentials to the V2 keys. It then either
 * reads every stored field or, when the remember flag is false, resets the fields to empty
 * defaults. Setters change memory only, so callers must call save, or reset (which saves), to
 * persist. Mail and password go through CipherUtils encryption, while token, connection type,
 * subscriptions (as a JSON array string) and metadata are stored as plain strings.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;

import com.ralvavan.dp.connection.ConnectionHelper.AccountConnectionType;
import com.ralvavan.framework.utils.security.CipherUtils;
import com.ralvavan.utils.crypto.MD5;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class UserData {

    /**
     * Name of the private preferences file that load, save and the migration all open with mode 0.
     */
    private static final String ACCOUNT_PREF = "AccountPref";
    /**
     * Current key for the encrypted mail; its presence is what makes the migration skip itself.
     */
    private static final String USER_KEY_V2 = "UserMailKeyV2";
    private static final String USER_TOKEN_KEY = "UserSessionToken";
    private static final String METADATAS_KEY = "Metadatas";
    private static final String SUBSCRIBED_TITLES_KEY = "SubscribedTitlesKey";
    private static final String REMEMBER_USER_DATAS_KEY = "RememberUserDatas";
    private static final String ACCOUNT_CONNECTION_TYPE_KEY = "ConnectionType";
    /**
     * Current key for the encrypted password, always written in the same editor as USER_KEY_V2.
     */
    private static final String PASSWORD_KEY_V2 = "PasswordKeyV2";

    // Legacy keys
    private static final String PASSWORD_KEY = "PasswordKey";
    /**
     * Legacy entries may hold either an encrypted or a clear value; the migration tries both
     * readings and then deletes them.
     */
    private static final String USER_KEY = "UserMailKey";

    private String _userMail = "";
    private String _password = "";
    private String _userSessionToken = "";
    private ConnectionHelper.AccountConnectionType _userConnectionType;
    /**
     * Subscribed product ids; setSubscriptionValid never adds a duplicate, and
     * getSubscribedProducts returns this same list object.
     */
    private ArrayList<String> _subscribedProducts = new ArrayList<String>();
    /**
     * Starts null, but load sets it to a stored value or "" in both branches, so afterwards only
     * reset or setMetadatas can make it null.
     */
    private String _metadatas = null;
    /**
     * Mirrors the RememberUserDatas preference; when it is false at load time, no stored account
     * value is read back.
     */
    private boolean _isUserDataPersistent;
    
    /**
     * Reads stored state at once, so creating an instance touches shared preferences and may write
     * to them during migration.
     */
    public UserData(Context c) {
        load(c);
    }

    /**
     * Copy legacy credentials (encrypted or in clear) to the V2 encrypted shared preferences
     * and remove the legacy entries.
     */
    private void migrateNonCryptedCredentials(Context c) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(ACCOUNT_PREF, 0);
        // Runs only while no V2 mail entry exists; because the V2 writes and the legacy removals
        // share one commit, later loads skip this block.
        if (!sharedPreferences.contains(USER_KEY_V2)) {
            // migrate only if no encrypted preferences exists
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // get encrypted preferences
            String encryptedUserMail = null;
            String encryptedUserPassword = null;
            // Decryption failures are only logged and leave both values null, which sends control
            // to the clear-text reading below.
            try {
                encryptedUserMail = CipherUtils.loadEncyptedSharedPrefString(sharedPreferences, USER_KEY);
                encryptedUserPassword = CipherUtils.loadEncyptedSharedPrefString(sharedPreferences, PASSWORD_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String userMailToMigrate;
            String userPasswordToMigrate;
            // any migrated credentials ?
            if(!TextUtils.isEmpty(encryptedUserMail) && !TextUtils.isEmpty(encryptedUserPassword) && Patterns.EMAIL_ADDRESS.matcher(encryptedUserMail).matches()) {
                userMailToMigrate = encryptedUserMail;
                userPasswordToMigrate = encryptedUserPassword;
            } else {
                // get non-crypted preferences
                userMailToMigrate = sharedPreferences.getString(USER_KEY, "");
                userPasswordToMigrate = sharedPreferences.getString(PASSWORD_KEY, "");
            }
            // migrate credentials to encrypted shared prefs
            try {
                CipherUtils.storeEncyptedSharedPrefString(editor, USER_KEY_V2, userMailToMigrate);
                CipherUtils.storeEncyptedSharedPrefString(editor, PASSWORD_KEY_V2, userPasswordToMigrate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // remove non-crypted preferences
            if (sharedPreferences.contains(USER_KEY)) {
                editor.remove(USER_KEY);
            }
            if (sharedPreferences.contains(PASSWORD_KEY)) {
                editor.remove(PASSWORD_KEY);
            }
            // commit writes synchronously, so the V2 values are in place when load reads them
            // right after.
            editor.commit();
        }
    }
    
    private final void load(Context c) {
        migrateNonCryptedCredentials(c);

        SharedPreferences sharedPreferences = c.getSharedPreferences(ACCOUNT_PREF, 0);
        // A missing flag counts as true, so an account that never stored the flag is treated as
        // persistent.
        boolean isUserDataPersistent = sharedPreferences.getBoolean(REMEMBER_USER_DATAS_KEY, true);
        if (isUserDataPersistent) {
            // Decryption errors are only logged; a field whose read failed keeps its earlier
            // value, which on first load is the "" initialiser.
            try {
                _userMail = CipherUtils.loadEncyptedSharedPrefString(sharedPreferences, USER_KEY_V2);
                _password = CipherUtils.loadEncyptedSharedPrefString(sharedPreferences, PASSWORD_KEY_V2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            _metadatas = sharedPreferences.getString(METADATAS_KEY, "");
            _userSessionToken = sharedPreferences.getString(USER_TOKEN_KEY, "");
            // The stored key, or "" when none was saved, is handed to createAccountConnectionType,
            // which decides the resulting type.
            _userConnectionType = AccountConnectionType.createAccountConnectionType(sharedPreferences.getString(ACCOUNT_CONNECTION_TYPE_KEY, ""));
            _isUserDataPersistent = true;
            loadUserSubscriptions(sharedPreferences);
        } else {
            _userMail = "";
            _password = "";
            _userSessionToken = "";
            _metadatas = "";
            _userConnectionType = AccountConnectionType.AvePublishingType;
            _isUserDataPersistent = false;
            _subscribedProducts = new ArrayList<String>();
        }
    }

    /**
     * Writes every in-memory field into one editor and commits synchronously. Null mail or
     * password is stored as ""; a null connection type leaves the previously stored key untouched;
     * subscriptions are serialised as a JSON array string, e.g. ["a","b"]. An encryption error is
     * logged, and the other fields are still written.
     */
    public final void save(Context c) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(ACCOUNT_PREF, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        try {
            CipherUtils.storeEncyptedSharedPrefString(editor, USER_KEY_V2, _userMail != null ? _userMail : "");
            CipherUtils.storeEncyptedSharedPrefString(editor, PASSWORD_KEY_V2, _password != null ? _password : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.putString(USER_TOKEN_KEY, _userSessionToken);
        editor.putBoolean(REMEMBER_USER_DATAS_KEY, _isUserDataPersistent);
        if (_userConnectionType != null) {
            editor.putString(ACCOUNT_CONNECTION_TYPE_KEY, _userConnectionType.getConnectionTypeKey());
        }
        editor.putString(SUBSCRIBED_TITLES_KEY, new JSONArray(_subscribedProducts).toString());
        editor.putString(METADATAS_KEY, _metadatas);
        editor.commit();
    }

    /**
     * This methods allow to determine if a user is "Linked" which means, he has an email and a password.
     * For OAuth, a password is NOT required, so the isLinked() will return true if email is set.
     */
    public final boolean isLinked() {
        return !TextUtils.isEmpty(_userMail) && (!TextUtils.isEmpty(_password) || AccountConnectionType.isOAuth(_userConnectionType));
    }
    
    /**
     * Clears every account field except the remember flag, then saves, so the cleared values also
     * replace the stored ones; metadata becomes null here, whereas load uses "".
     */
    public final void reset(Context c) {
        setUserMail("");
        setPassword("");
        _userSessionToken = "";
        setAccountConnectionType(AccountConnectionType.AvePublishingType);
        _subscribedProducts.clear();
        _metadatas = null;
        save(c);
    }

    public final void setUserMail(String userMail) {
        _userMail = userMail;
    }

    public final String getUserMail() {
        return _userMail;
    }
    
    public final String getCryptedMail() {
        String result = null;
        String mail = _userMail;
        String loginType = _userConnectionType.getConnectionTypeKey();

        if (!TextUtils.isEmpty(mail) && !TextUtils.isEmpty(loginType)) {
            mail = String.format("<SALT_PREFIX>%s-%s<SALT_SUFFIX>", mail, loginType);
            result = MD5.getHashString(mail);
        }

        return result;
    }

    public final void setPassword(String password) {
        _password = password;
    }

    public final String getPassword() {
        return _password;
    }
    
    public final String getMetadatas() {
        return _metadatas;
    }

    public String getUserSessionToken() {
        return _userSessionToken;
    }

    public void setUserSessionToken(String sessionToken) {
        _userSessionToken = sessionToken;
    }
    
    public void setMetadatas(String metadatas) {
        _metadatas = metadatas;
    }

    /**
     * A valid product is added once; any call with isValid false empties the whole list, not only
     * the given product. Example: with [x, y], setSubscriptionValid("x", false) leaves [].
     */
    public void setSubscriptionValid(String skuProduct, boolean isValid) {
        if (isValid && !_subscribedProducts.contains(skuProduct)) {
            _subscribedProducts.add(skuProduct);
        } else if (!isValid) {
            _subscribedProducts.clear();
        }
    }

    public boolean isSubscriptionValid(String skuProduct) {
        return _subscribedProducts.contains(skuProduct);
    }

    /**
     * Returns the live list, so a caller's edits change this object's state and what save writes.
     */
    public List<String> getSubscribedProducts() {
        return _subscribedProducts;
    }
    
    /**
     * Reaches disk only when save runs; on the next load, the stored flag decides whether the
     * other fields are restored.
     */
    public void setIsUserDataPersistent(boolean isUserDataPersistent) {
        _isUserDataPersistent = isUserDataPersistent;
    }
    
    public boolean isUserDataPersistent() {
        return _isUserDataPersistent;
    }

    /**
     * Replaces the list only when the stored JSON parses; a missing key or a parse error leaves
     * the list as it was.
     */
    private final void loadUserSubscriptions(SharedPreferences sharedPreferences) {
        ArrayList<String> subscribedTitles = null;
        String subscribedTitleString = sharedPreferences.getString(SUBSCRIBED_TITLES_KEY, null);
        if (subscribedTitleString != null) {
            JSONArray array;
            try {
                array = new JSONArray(subscribedTitleString);
                subscribedTitles = jsonArrayToArrayList(array);
            } catch (JSONException e) {

            }
            if (subscribedTitles != null) {
                _subscribedProducts.clear();
                _subscribedProducts.addAll(subscribedTitles);
            }
        }
    }

    /**
     * Each element is turned into text with toString, so a number 5 becomes "5"; a null array
     * gives an empty list.
     */
    private static final ArrayList<String> jsonArrayToArrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> liste = new ArrayList<String>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                liste.add(jsonArray.get(i)
                        .toString());
            }
        }
        return liste;
    }

    /**
     * isLinked and getCryptedMail read this value, hence the non-null requirement.
     */
    public void setAccountConnectionType(@NonNull AccountConnectionType connectionType){
        this._userConnectionType = connectionType;
    }

    public AccountConnectionType getAccountConnectionType() {
        return _userConnectionType;
    }

    /**
     * Masks password and session token but prints mail and metadata as they are.
     */
    @Override
    public String toString() {
        return "UserData{" +
                "_userMail='" + _userMail + '\'' +
                ", _password='***'" +
                ", _userSessionToken='***'" +
                ", _userConnectionType=" + _userConnectionType +
                ", _subscribedProducts=" + _subscribedProducts +
                ", _metadatas='" + _metadatas + '\'' +
                ", _isUserDataPersistent=" + _isUserDataPersistent +
                '}';
    }
}
