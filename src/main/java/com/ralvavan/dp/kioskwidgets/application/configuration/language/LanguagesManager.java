package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Chooses the application's language from the languages listed in the application settings file
 * and applies it to the application's resources: the device's language when the app has it,
 * otherwise the settings' default language.
 */
public class LanguagesManager {

    private static final String LOG_TAG = "LanguagesManager";

    private final Context _context;

    private final List<String> _languages = new ArrayList<>();

    private String _defaultLanguage;

    /**
     * @param context the application context whose resources get the approved language.
     */
    public LanguagesManager(Context context) {
        _context = context;
    }

    /**
     * Reads the languages of a settings file found on the class path, then applies the approved
     * language.
     *
     * @param path class path of the settings file, e.g. "com/.../aveappsettings.xml".
     */
    public void loadConfigurationFromFile(String path) {
        _languages.clear();
        _defaultLanguage = null;
        try (InputStream in = LanguagesManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                Log.e(LOG_TAG, "Settings file not found: " + path);
                return;
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList languagesNodes = root.getElementsByTagName("languages");
            if (languagesNodes.getLength() > 0) {
                Element languages = (Element) languagesNodes.item(0);
                _defaultLanguage = languages.getAttribute("default");
                NodeList languageNodes = languages.getElementsByTagName("language");
                for (int i = 0; i < languageNodes.getLength(); i++) {
                    _languages.add(languageNodes.item(i).getTextContent().trim());
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot read settings file " + path, e);
            return;
        }
        applyApprovedLanguage();
    }

    /**
     * Applies the approved language to the application's resources and to the default locale. Does
     * nothing when no settings were loaded.
     */
    public void applyApprovedLanguage() {
        String language = getApprovedLanguage();
        if (language == null) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = _context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private String getApprovedLanguage() {
        String deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        if (_languages.contains(deviceLanguage)) {
            return deviceLanguage;
        }
        if (_defaultLanguage != null && !_defaultLanguage.isEmpty()) {
            return _defaultLanguage;
        }
        return _languages.isEmpty() ? null : _languages.get(0);
    }
}
