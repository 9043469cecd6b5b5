/*
 * Robolectric tests of file sharing. share copies a file into the shared folder and sends it as a
 * FileProvider content URI. shareAppInfos lists the activities that accept ACTION_SEND for a type,
 * appIcon turns an app icon into a bitmap, and shareWithApp addresses the send to one package. The
 * failing cases check that nothing is copied or started.
 */
package com.nornedor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    /**
     * Writes a short body so the file exists; its content is never checked.
     */
    private static File write(File theFile) throws Exception
    {
        FileWriter aWriter = new FileWriter(theFile);
        aWriter.write("solid\n");
        aWriter.close();
        return theFile;
    }

    @Test
    public void shareCopiesAWorkFileIntoTheSharedFolderAndSendsItsContentUri() throws Exception
    {
        NorneDorActivity anActivity = Launcher.start(null).get();
        // The dotted name checks that the last extension, pdf, picks the MIME type and that the
        // full name is kept as subject and in the URI.
        File aFile = write(new File(anActivity.getDir("workdir", Context.MODE_PRIVATE), "part.v2.pdf"));

        assertTrue(anActivity.share(aFile.getPath()));
        Intent aSent = shadowOf(anActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, aSent.getAction());
        // The URI is the provider authority, then the root name "shared" mapped to the shared
        // folder, then the file name, so the work file is reached only through its copy.
        assertEquals(Uri.parse("content://com.nornedor.gui.fileprovider/shared/part.v2.pdf"), aSent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", aSent.getType());
        assertEquals("part.v2.pdf", aSent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(NorneDorActivity.mailText().toString(), aSent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The read grant lets the receiving app open the content URI.
        assertTrue((aSent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(anActivity.sharedFolder(), "part.v2.pdf").exists());
    }

    @Test
    public void listsTheAppsThatTakeTheTypeAndSharesWithTheChosenOne() throws Exception
    {
        NorneDorActivity anActivity = Launcher.start(null).get();
        ShadowPackageManager aPackages = shadowOf(anActivity.getPackageManager());
        ComponentName aViewer = new ComponentName("com.example.viewer", "com.example.viewer.Receive");
        ActivityInfo anInfo = new ActivityInfo();
        anInfo.packageName = aViewer.getPackageName();
        anInfo.name = aViewer.getClassName();
        anInfo.nonLocalizedLabel = "Viewer";
        aPackages.addOrUpdateActivity(anInfo);
        IntentFilter aFilter = new IntentFilter(Intent.ACTION_SEND, "*/*");
        aFilter.addCategory(Intent.CATEGORY_DEFAULT);
        aPackages.addIntentFilterForActivity(aViewer, aFilter);

        ArrayList<NorneDorActivity.ShareAppInfo> anApps = anActivity.shareAppInfos("step");
        assertEquals(1, anApps.size());
        assertEquals("com.example.viewer.Receive", anApps.get(0).myActivityUrl);
        assertEquals("com.example.viewer", anApps.get(0).myPackageName);
        assertEquals("Viewer", anApps.get(0).myDisplayName);
        // A drawable with no size of its own, such as a colour, gives a 1x1 bitmap.
        aPackages.setApplicationIcon("com.example.viewer", new ColorDrawable(Color.BLUE));
        assertEquals(1, anActivity.appIcon("com.example.viewer").getWidth());

        // The file already sits in the shared folder, which shareWithApp needs.
        File aFile = write(new File(anActivity.sharedFolder(), "a.step"));
        assertTrue(anActivity.shareWithApp(aFile.getPath(), "com.example.viewer"));
        Intent aSent = shadowOf(anActivity).getNextStartedActivity();
        assertEquals("com.example.viewer", aSent.getPackage());
        assertEquals(Uri.parse("content://com.nornedor.gui.fileprovider/shared/a.step"), aSent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharingFailsForMissingFilesAndPathsOutsideTheProvider() throws Exception
    {
        NorneDorActivity anActivity = Launcher.start(null).get();
        assertFalse(anActivity.share(anActivity.getFilesDir() + "/missing.step"));
        File aWorkFile = write(new File(anActivity.getDir("workdir", Context.MODE_PRIVATE), "b.step"));
        // shareWithApp refuses a work-directory file and, unlike share, leaves no copy in the
        // shared folder.
        assertFalse(anActivity.shareWithApp(aWorkFile.getPath(), "com.example.viewer"));
        assertFalse(new File(anActivity.sharedFolder(), "b.step").exists());
        assertNull(shadowOf(anActivity).getNextStartedActivity());
        // An unknown package gives a null icon.
        assertNull(anActivity.appIcon("com.example.unknown"));
        // A name with no extension falls back to the generic binary type.
        assertEquals("application/octet-stream", anActivity.getMimeType(new File("noextension")));
    }
}
