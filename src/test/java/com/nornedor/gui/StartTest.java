/*
 * Robolectric tests of starting the app. The main activity builds its start parameters from the
 * screen density and an optional path in the applicationArguments extra, and clears files left in
 * the shared folder. A separate opener activity turns a file view into that extra and finishes,
 * while a content URI starts nothing.
 */
package com.nornedor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startPassesTheDensityAndPathAndClearsTheSharedFolder() throws Exception
    {
        // A leftover copy in the shared folder that the start has to remove.
        File anOldCopy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sharedFiles/old.step");
        anOldCopy.getParentFile().mkdirs();
        anOldCopy.createNewFile();

        NorneDorActivity anActivity = Launcher.start("/sdcard/a.step").get();
        int aDpi = anActivity.getResources().getDisplayMetrics().densityDpi;
        // Fields are tab-separated: "-dpi", the density, then the path.
        assertEquals("-dpi\t" + aDpi + "\t/sdcard/a.step", anActivity.APPLICATION_PARAMETERS);
        // The extra is removed from the intent once read.
        assertFalse(anActivity.getIntent().hasExtra("applicationArguments"));
        assertFalse(anOldCopy.exists());

        // An argument containing a tab is dropped altogether, leaving only the density pair.
        assertEquals("-dpi\t" + aDpi, Launcher.start("a\tb").get().APPLICATION_PARAMETERS);
    }

    @Test
    public void viewOfAFileStartsTheAppWithItsPath() throws Exception
    {
        Intent aView = new Intent(Intent.ACTION_VIEW);
        aView.setDataAndType(Uri.parse("file:///sdcard/a.step"), "application/step");
        // Resolving through the package manager also checks the manifest filter for this type.
        Activity anOpener = open(aView);
        Intent aStarted = shadowOf(anOpener).getNextStartedActivity();
        assertEquals(NorneDorActivity.class.getName(), aStarted.getComponent().getClassName());
        assertEquals("/sdcard/a.step", aStarted.getStringExtra("applicationArguments"));
        assertTrue(anOpener.isFinishing());

        aView.setData(Uri.parse("content://downloads/a.step"));
        // Only file URIs become a path; this content URI starts nothing, yet the opener still
        // finishes.
        anOpener = Robolectric.buildActivity(OpenFileActivity.class, aView).create().get();
        assertNull(shadowOf(anOpener).getNextStartedActivity());
        assertTrue(anOpener.isFinishing());
    }

    private static Activity open(Intent theView) throws Exception
    {
        ResolveInfo anInfo = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(theView, 0);
        Class<? extends Activity> aClass = Class.forName(anInfo.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(aClass, theView).create().get();
    }
}
