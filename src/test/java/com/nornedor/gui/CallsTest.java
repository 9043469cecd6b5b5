/*
 * Robolectric tests that start the main activity through Launcher and check its outward calls: the
 * intents for rating, mailing a log or a support message and opening the app's settings page, plus
 * the toast, closing, saving settings and the device facts. Each test reads started intents from
 * the activity's shadow, which hands them out in order. A test that expects no start asserts null.
 */
package com.nornedor.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallsTest
{
    /**
     * Recipient list that both mail tests expect in EXTRA_EMAIL, compared element by element.
     */
    private static final String[] SUPPORT = {"support@vendor.example"};

    @Test
    public void rateUsOpensTheStoreAppOrElseTheWebPage() throws Exception
    {
        NorneDorActivity anActivity = Launcher.start(null).get();
        // With activity checking off, the shadow records the market view even though nothing
        // installed could take it.
        anActivity.RateUs();
        Intent aStarted = shadowOf(anActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aStarted.getAction());
        assertEquals(Uri.parse("market://details?id=com.nornedor.gui"), aStarted.getData());

        // Only a browser is installed, and starting an activity that nothing takes fails.
        ComponentName aBrowser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        IntentFilter aFilter = new IntentFilter(Intent.ACTION_VIEW);
        aFilter.addCategory(Intent.CATEGORY_DEFAULT);
        aFilter.addDataScheme("http");
        shadowOf(anActivity.getPackageManager()).addActivityIfNotPresent(aBrowser);
        shadowOf(anActivity.getPackageManager()).addIntentFilterForActivity(aBrowser, aFilter);
        // From here the shadow application throws when no activity resolves an intent, so the
        // market URI fails and RateUs has to fall back to the http store page that the browser
        // filter above accepts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        anActivity.RateUs();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.nornedor.gui"),
                     shadowOf(anActivity).getNextStartedActivity().getData());
    }

    @Test
    public void sendLogMailsTheLogText() throws Exception
    {
        NorneDorActivity anActivity = Launcher.start(null).get();
        File aLog = new File(anActivity.getFilesDir(), "app.log");
        FileWriter aWriter = new FileWriter(aLog);
        // Written with a CR LF break and no final break; the mail text below expects
        // "first\nsecond\n", so SendLog is held to ending every line read with a single LF.
        aWriter.write("first\r\nsecond");
        aWriter.close();

        anActivity.SendLog(aLog.getPath());
        Intent aMail = shadowOf(anActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, aMail.getAction());
        assertArrayEquals(SUPPORT, aMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("CAD Exchanger log", aMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("first\nsecond\n", aMail.getStringExtra(Intent.EXTRA_TEXT));

        // A log path that does not exist starts nothing, leaving the shadow's queue empty.
        anActivity.SendLog(anActivity.getFilesDir() + "/missing.log");
        assertNull(shadowOf(anActivity).getNextStartedActivity());
    }

    @Test
    public void contactUsMailsSupportWithOrWithoutText() throws Exception
    {
        NorneDorActivity anActivity = Launcher.start(null).get();
        anActivity.ContactUs("It crashed");
        Intent aMail = shadowOf(anActivity).getNextStartedActivity();
        // message/rfc822 is the MIME type of a mail message.
        assertEquals("message/rfc822", aMail.getType());
        assertArrayEquals(SUPPORT, aMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("CAD Exchanger for Android", aMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It crashed", aMail.getStringExtra(Intent.EXTRA_TEXT));

        // The no-argument overload still puts EXTRA_TEXT, as an empty string rather than null.
        anActivity.ContactUs();
        assertEquals("", shadowOf(anActivity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showToastShowsTheText() throws Exception
    {
        // ShadowToast records each toast shown, so its text and duration can be read back with no
        // window.
        Launcher.start(null).get().showToast("Saved", Toast.LENGTH_LONG);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void closingFinishesTheAppAndLeavingSavesTheSettings() throws Exception
    {
        ActivityController<? extends NorneDorActivity> aController = Launcher.start(null);
        aController.get().CloseApplication();
        assertTrue(aController.get().isFinishing());

        // A first start leaves the store empty; onDestroy writes the settings back.
        assertFalse(aController.get().getSharedPreferences("NorneDorSettings", 0).contains("subscription_30_time"));
        // Driving pause, stop and destroy runs onDestroy, after which the subscription time key
        // exists although nothing was bought.
        aController.pause().stop().destroy();
        assertTrue(aController.get().getSharedPreferences("NorneDorSettings", 0).contains("subscription_30_time"));
    }

    @Test
    public void theDeviceTellsItsNameApiLevelAndSize() throws Exception
    {
        // GetDeviceName is expected to join brand, device and model with single spaces in that
        // order.
        ShadowBuild.setBrand("acme");
        ShadowBuild.setDevice("slate");
        ShadowBuild.setModel("S1");
        NorneDorActivity anActivity = Launcher.start(null).get();
        assertEquals("acme slate S1", anActivity.GetDeviceName());
        assertEquals("35", anActivity.GetAndroidApiLevel());
        // The default qualifiers give a screen that isTablet reports as false.
        assertFalse(anActivity.isTablet());

        // A leading plus adds the large size to the current qualifiers, and only activities
        // started afterwards see it.
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(Launcher.start(null).get().isTablet());
    }

    @Test
    public void appDetailsOpensTheSettingsPageOfThisPackage() throws Exception
    {
        NorneDorActivity anActivity = Launcher.start(null).get();
        anActivity.startInstalledAppDetailsActivity();
        Intent aStarted = shadowOf(anActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, aStarted.getAction());
        assertEquals(Uri.parse("package:com.nornedor.gui"), aStarted.getData());
        // Masking checks that both flags are set while ignoring any others on the intent.
        int aFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        assertEquals(aFlags, aStarted.getFlags() & aFlags);
    }

    @Test
    public void permissionResultsReachTheNativeSide() throws Exception
    {
        // No assertion: the test passes if forwarding a granted camera result with request code 3
        // does not throw.
        Launcher.start(null).get().onRequestPermissionsResult(3, new String[] {"android.permission.CAMERA"},
                                                              new int[] {PackageManager.PERMISSION_GRANTED});
    }
}
