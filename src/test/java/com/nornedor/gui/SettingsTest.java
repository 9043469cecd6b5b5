/*
 * Robolectric tests of the settings kept in the NorneDorSettings preference file: logging with the
 * time it was turned on, purchases with their time, expiry applied by loadSettings, and the two
 * resets. SettingsHelper is used through static methods, so each test starts an activity first and
 * then checks both its in-memory answers and the stored keys.
 */
package com.nornedor.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornedor.util.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * One day in milliseconds, 86,400,000, for stored times relative to now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void loggingIsStoredWithItsTimeAndTurnsOff() throws Exception
    {
        NorneDorActivity anActivity = Launcher.start(null).get();
        SharedPreferences aPrefs = anActivity.getSharedPreferences("NorneDorSettings", 0);
        // Read before the call, so the Logging_time stored during it must be at least this.
        long aBefore = System.currentTimeMillis();

        // Also logs "set logging to true" through Logger to the native log.
        anActivity.SetLoggingEnabled(true);
        assertTrue(SettingsHelper.isLoggingEnabled());
        assertTrue(aPrefs.getBoolean("Logging", false));
        assertTrue(aPrefs.getLong("Logging_time", 0) >= aBefore);

        anActivity.SetLoggingEnabled(false);
        assertFalse(SettingsHelper.isLoggingEnabled());
        assertFalse(aPrefs.getBoolean("Logging", true));
    }

    @Test
    public void aPurchaseStaysActiveThroughSaveAndLoad() throws Exception
    {
        Context aContext = Launcher.start(null).get();
        assertFalse(SettingsHelper.hasSubscription());

        // A 30-period purchase dated 75 days back still counts here, in memory and after a save
        // and reload, whereas a stored subscription_30_time 31 days old expires on load in the
        // next test.
        SettingsHelper.savePurchase(aContext, SettingsHelper.Purchase.SUBSCRIPTION_30, "token", System.currentTimeMillis() - 75 * DAY);
        assertTrue(SettingsHelper.hasSubscription());
        SettingsHelper.saveSettings(aContext);
        SettingsHelper.loadSettings(aContext);
        assertTrue(SettingsHelper.hasSubscription());
    }

    @Test
    public void oldPeriodsAndOldLoggingExpireAndResetsDropTheirPart() throws Exception
    {
        Context aContext = Launcher.start(null).get();
        SharedPreferences aPrefs = aContext.getSharedPreferences("NorneDorSettings", 0);
        long aNow = System.currentTimeMillis();
        // Times older than each period, 366 days for 365 and 31 for 30, plus logging turned on 7
        // days ago; loading turns all three off and writes Logging back as false.
        aPrefs.edit().putLong("subscription_365_time", aNow - 366 * DAY)
                     .putLong("subscription_30_time", aNow - 31 * DAY)
                     .putBoolean("Logging", true).putLong("Logging_time", aNow - 7 * DAY).commit();
        SettingsHelper.loadSettings(aContext);
        assertFalse(SettingsHelper.hasSubscription());
        assertFalse(SettingsHelper.isLoggingEnabled());
        assertFalse(aPrefs.getBoolean("Logging", true));

        // resetPurchaseSettings drops only purchase keys, so the logging set here survives it,
        // while resetSettings empties the whole file and the in-memory flag.
        SettingsHelper.setLoggingEnabled(aContext, true);
        SettingsHelper.savePurchase(aContext, SettingsHelper.Purchase.SUBSCRIPTION_365, "token", aNow);
        SettingsHelper.resetPurchaseSettings(aContext);
        assertFalse(SettingsHelper.hasSubscription());
        assertFalse(aPrefs.contains("subscription_365"));
        assertTrue(SettingsHelper.isLoggingEnabled());
        assertTrue(aPrefs.getBoolean("Logging", false));

        SettingsHelper.resetSettings(aContext);
        assertFalse(SettingsHelper.isLoggingEnabled());
        assertTrue(aPrefs.getAll().isEmpty());
    }
}
