/*
 * Checks under Robolectric that booting the application sets the market id and the ordered licence
 * list, and picks the resource language. A locale the app supports is kept, while the de qualifier
 * is expected to fall back to English.
 */
package com.ralvavan.dp.template.zavereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvavan.dp.connection.ConnectionGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The app's boot: market, licences and language set up by {@link ZaveReaderApplication}.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaveReaderApplicationTest {

    @Test
    @Config(qualifiers = "fr")
    public void bootSetsMarketLicencesAndDeviceLanguageWhenTheAppHasIt() {
        // RuntimeEnvironment returns the application Robolectric built for the test, already
        // created with the locale given by the qualifiers.
        Application application = RuntimeEnvironment.getApplication();

        assertTrue(application instanceof ZaveReaderApplication);
        assertEquals("2", ConnectionGlobals.MARKET_TYPE_ID);
        // Arrays.asList compares with another List element by element in order, so swapping the
        // two licence entries would fail here.
        assertEquals(Arrays.asList("com.ralvavan.appfactory.apps.monodoc", "com.ralvavan.appfactory.googleplay.singledoc"),
                ConnectionGlobals.APPLICATION_LICENCE_TYPE);
        assertEquals("fr", application.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    @Config(qualifiers = "de")
    public void bootFallsBackToTheSettingsDefaultLanguage() {
        Application application = RuntimeEnvironment.getApplication();

        // German is asked for through the qualifier, and the expectation is that boot replaces it
        // with en.
        assertEquals("en", application.getResources().getConfiguration().locale.getLanguage());
    }
}
