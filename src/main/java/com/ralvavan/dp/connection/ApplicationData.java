/*
 * Holds the application settings metadata, a JSON string kept in the private "AccountPref" shared
 * preferences, and reads typed settings out of it. The constructor loads the string, setMetaData
 * replaces it in memory, and save writes it back with a synchronous commit. The social sharing and
 * library mode getters parse the JSON on first use and cache what they find in fields. The
 * annotation and education getters hand the raw string to their factories on every call.
 * setMetaData does not reset the cached fields, so a getter that has already cached a value keeps
 * returning it.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.annotation.model.AnnotationDataFactory;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.education.model.EducationDataFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationData
{
    private static final String ACCOUNT_PREF = "AccountPref";
    private static final String APPLICATION_METADATAS_KEY = "ApplicationSettingsMetaData";
    private static final String APPLICATION_SOCIAL_SHARING_KEY = "socialSharing";
    public static final String APPLICATION_ISSUE_BASE_KEY = "baseURL";
    public static final String APPLICATION_LIBRARY_MODE_KEY = "libraryMode";
    /**
     * Raw JSON text of the settings; it is "" when nothing was saved, and the getters treat empty
     * as having no settings.
     */
    private String _metadatas = null;

    private String _issueSocialSharingUrl;
    /**
     * Filled once by getApplicationSocialSharingUrl; it stays null for as long as the metadata is
     * empty.
     */
    private Map<String, String> _appSocialSharingUrl;
    private LibraryMode _libraryMode;

    ApplicationData(Context context)
    {
        load(context);
    }

    private final void load(Context context)
    {
        SharedPreferences sharedPreference = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
        // A missing key yields "", which every parsing getter checks before it builds a
        // JSONObject.
        _metadatas = sharedPreference.getString(APPLICATION_METADATAS_KEY, "");
    }

    public Map<String, String> getApplicationSocialSharingUrl()
    {
        // With empty metadata the map is never created, so callers receive null rather than an
        // empty map.
        if (!TextUtils.isEmpty(_metadatas))
        {
            if (_appSocialSharingUrl == null)
            {
                // The map is created before parsing, so it is cached even when the JSON is
                // malformed or sharing is disabled; later calls return that empty or partly filled
                // map without parsing again.
                _appSocialSharingUrl = new HashMap<>();
                try
                {
                    JSONObject metaDatas = new JSONObject(_metadatas);
                    if (metaDatas.has(APPLICATION_SOCIAL_SHARING_KEY))
                    {
                        JSONObject socialSharingData = metaDatas.getJSONObject(APPLICATION_SOCIAL_SHARING_KEY);
                        if (socialSharingData.has("application"))
                        {
                            JSONObject socialSharingApplicationData = socialSharingData.getJSONObject("application");
                            // URLs are copied only when "enabled" is present and true; a missing
                            // flag counts as disabled.
                            if (socialSharingApplicationData.has("enabled")
                                    && socialSharingApplicationData
                                            .getBoolean("enabled"))
                            {
                                // Each store URL is stored under its JSON key, so callers look up
                                // "googleURL", "webURL", "amazonURL" or "itunesURL" in the
                                // returned map.
                                if (socialSharingApplicationData.has("googleURL"))
                                {
                                    _appSocialSharingUrl.put("googleURL",
                                            socialSharingApplicationData.getString("googleURL"));
                                }
                                if (socialSharingApplicationData.has("webURL"))
                                {
                                    _appSocialSharingUrl.put("webURL",
                                            socialSharingApplicationData.getString("webURL"));
                                }
                                if (socialSharingApplicationData.has("amazonURL"))
                                {
                                    _appSocialSharingUrl.put("amazonURL",
                                            socialSharingApplicationData.getString("amazonURL"));
                                }
                                if (socialSharingApplicationData.has("itunesURL"))
                                {
                                    _appSocialSharingUrl.put("itunesURL",
                                            socialSharingApplicationData.getString("itunesURL"));
                                }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return _appSocialSharingUrl;
    }

    public String getIssueSocialSharingUrl()
    {
        // Only a found URL is cached; when the issue entry is absent or disabled, the field stays
        // null and the JSON is parsed again on the next call.
        if (_issueSocialSharingUrl == null && !TextUtils.isEmpty(_metadatas))
        {
            try
            {
                JSONObject metaDatas = new JSONObject(_metadatas);
                if (metaDatas.has(APPLICATION_SOCIAL_SHARING_KEY))
                {
                    JSONObject socialSharingData = metaDatas.getJSONObject(APPLICATION_SOCIAL_SHARING_KEY);
                    if (socialSharingData.has("issue"))
                    {
                        JSONObject socialSharingAppData = socialSharingData.getJSONObject("issue");
                        if (socialSharingAppData.has("enabled") &&  socialSharingAppData.getBoolean("enabled"))
                        {
                            if (socialSharingAppData.has("baseURL"))
                            {
                                _issueSocialSharingUrl = socialSharingAppData.getString("baseURL");
                            }
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return _issueSocialSharingUrl;
    }



    final void save(Context context)
    {
        SharedPreferences sharedPreference = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();

        editor.putString(APPLICATION_METADATAS_KEY, _metadatas);

        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    void setMetaData(String metadata)
    {
        // Replaces only the raw text; fields cached by earlier getter calls keep their old values.
        _metadatas = metadata;
    }

    String getMetaData()
    {
        return _metadatas;
    }

    public AnnotationData getAnnotationData()
    {
        // The factory parses the metadata again on each call; nothing is cached here.
        return AnnotationDataFactory.createAnnotationData(_metadatas);
    }

    public EducationData getEducationData()
    {
        return EducationDataFactory.createEducationData(_metadatas);
    }

    public LibraryMode getLibraryMode()
    {
        // The literal text "null" is excluded as well as empty text, so such metadata yields
        // Default without any parsing.
        if (_libraryMode == null && !TextUtils.isEmpty(_metadatas)
				&& !_metadatas.equals("null"))
		{
			try
			{
				// Default is assigned before parsing, so a JSON error or a missing key still
				// leaves Default cached; for example {} gives Default and
				// {"libraryMode":"FULLSYNC"} gives FullSync.
				_libraryMode = LibraryMode.Default;
				JSONObject metaDatas = new JSONObject(_metadatas);
				if (metaDatas.has(APPLICATION_LIBRARY_MODE_KEY))
				{
					String libraryModeValue = metaDatas.getString(APPLICATION_LIBRARY_MODE_KEY);
                    if (!TextUtils.isEmpty(libraryModeValue))
                    {
                        _libraryMode = LibraryMode.createLibraryMode(libraryModeValue);
                    }
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
        // Falls back to Default when nothing was cached, as with empty metadata.
        return _libraryMode != null ? _libraryMode : LibraryMode.Default;
    }

    public enum LibraryMode
    {
        Default("default"),
        FullSync("fullSync");
        private String _mode;

        LibraryMode(String keyString)
        {
            _mode = keyString;
        }

        public String getConnectionTypeKey()
        {
            return _mode;
        }

        /**
         * Matching ignores case, and any unrecognised text maps to Default, so the result is never
         * null; a null keyMode throws NullPointerException.
         */
        public static LibraryMode createLibraryMode(String keyMode)
        {
            if (keyMode.equalsIgnoreCase(Default.getConnectionTypeKey()))
            {
                return Default;
            }

            if (keyMode.equalsIgnoreCase(FullSync.getConnectionTypeKey()))
            {
                return FullSync;
            }

            return Default;
        }
    }
}
