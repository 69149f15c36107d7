/*
 * Sets up process-wide state when the app starts. It initializes the framework with the build
 * config and loads language settings from a bundled XML resource. It then fills the shared
 * licence-type list and market id in ConnectionGlobals from a string resource. The language
 * manager built in onCreate is kept so every configuration change can reapply the approved
 * language.
 */
package com.ralvavan.dp.template.zavereader;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.kioskwidgets.application.configuration.language.LanguagesManager;
import com.ralvavan.framework.utils.AFramework;
import com.avecomics.darkjujuapp.BuildConfig;
import com.avecomics.darkjujuapp.R;

public class ZaveReaderApplication extends Application {

    private LanguagesManager _kioskLanguages;

    @Override
    public void onCreate() {
        super.onCreate();

        AFramework.init(this, BuildConfig.class);
        _kioskLanguages = new LanguagesManager(getApplicationContext());
        _kioskLanguages.loadConfigurationFromFile("com/ralvavan/dp/template/resources/aveappsettings.xml");

        // Clearing first means the list holds only the licences added below, even if it already
        // had entries.
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();

        String free = getResources().getString(R.string.afdptzr_public_market_cfg);
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.apps.monodoc");

        // The match ignores case. "amazon" selects market id "4" and the Amazon single-doc
        // licence, and any other value selects "2" and the Google Play one; the monodoc licence is
        // added in both cases.
        if (free.equalsIgnoreCase("amazon")) {
            ConnectionGlobals.MARKET_TYPE_ID = "4";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.amazon.singledoc");
        } else {
            ConnectionGlobals.MARKET_TYPE_ID = "2";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.singledoc");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _kioskLanguages.applyApprovedLanguage();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, before onCreate, so classes from secondary dex files are
        // loadable by the time onCreate uses them.
        MultiDex.install(this);
    }

}
