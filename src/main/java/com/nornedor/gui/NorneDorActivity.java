/*
 * Hosts the Qt-based app as its Android activity and exposes platform services that native code
 * can call: file sharing, lists of share targets and their icons, store, mail and settings
 * screens, toasts and device details. onCreate must run first. It loads settings, creates the
 * private work directory and passes both to the native library. It then builds the launch
 * parameter string and empties the shared-files folder before handing over to QtActivity. The
 * myContext and myWorkDir fields set there are read by the later methods, and share can copy
 * work-directory files into the shared folder so FileProvider can serve them.
 */
package com.nornedor.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.nornedor.util.Logger;
import com.nornedor.util.SettingsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class NorneDorActivity extends QtActivity
{
    static {
        // Runs in the static initializer, so the native methods declared below are bound before
        // any instance exists and before onCreate calls setupCadExEnvironment.
        System.loadLibrary("ExchangerAndroidUtils");
    }
    static final String TAG = "CAD Exchanger";
    /**
     * Both share paths pass this to FileProvider.getUriForFile, which looks up the provider
     * registered under this authority.
     */
    static final String CADEX_FILE_PROVIDER_AUTHORITY = "com.nornedor.gui.fileprovider";

    /**
     * Set to this activity in onCreate and used later for resources, settings and toasts, so the
     * methods that read it must not run before onCreate.
     */
    private Context myContext;
    /**
     * Absolute path of the private "workdir" directory, set in onCreate. share checks it as a path
     * prefix to decide whether a file may be copied into the shared folder.
     */
    private String myWorkDir;

    /**
     * Called once, from onCreate, with the stored logging flag and the work directory path.
     */
    public static native void setupCadExEnvironment(boolean aLoggingEnabled, String aWorkDir);
    /**
     * Receives the permission results unchanged from onRequestPermissionsResult.
     */
    public static native void sendPermissionsResult(int aRequestCode, String [] aPermissions, int [] aGrantResults);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Settings must be loaded before isLoggingEnabled is read on the next lines and by
        // logDebug.
        myContext = this;
        SettingsHelper.loadSettings(myContext);
        myWorkDir = getDir("workdir", MODE_PRIVATE).getAbsolutePath();
        setupCadExEnvironment(SettingsHelper.isLoggingEnabled(), myWorkDir);
        int aDpi = myContext.getResources().getDisplayMetrics().densityDpi;

        Intent i = getIntent();
        // The parameters are tab separated and always start with the density. For example, a 420
        // dpi screen with the argument /sdcard/a.step gives "-dpi\t420\t/sdcard/a.step".
        StringBuilder aApplicationParameters = new StringBuilder();
        aApplicationParameters.append("-dpi\t").append(aDpi);
        String aArg = i.getStringExtra("applicationArguments");
        // An argument that contains a tab is dropped, because tabs separate parameters. An empty
        // argument adds nothing, because the separator is only written for non-empty text.
        if(aArg != null && aArg.indexOf('\t') < 0)
        {
            if(!aArg.isEmpty())
                aApplicationParameters.append("\t");
            aApplicationParameters.append(aArg);
        }
        // Set before super.onCreate, which runs last, so the Qt startup there reads these
        // parameters.
        APPLICATION_PARAMETERS = aApplicationParameters.toString();
        // Later reads of this intent no longer see the file argument.
        i.removeExtra("applicationArguments");

        // Files copied here by earlier share calls are deleted at each start. Only direct children
        // are removed, and File.delete does not remove a non-empty subdirectory.
        File dir = new File(sharedFolder());
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int j = 0; j < children.length; j++)
            {
                new File(dir, children[j]).delete();
            }
        }

        // Called last, so the native environment, the parameters and the emptied shared folder are
        // all ready before Qt starts.
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Persists the current settings, including the logging flag that SetLoggingEnabled sets.
        SettingsHelper.saveSettings(myContext);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are only logged; nothing acts on them.
        logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code lets native code match each result to its own request.
        sendPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * mkdirs creates the folder under the internal files directory if it is missing. share copies
     * files here before building a content URI for them.
     */
    public String sharedFolder()
    {
        File sharedFolder = new File(getFilesDir(), "sharedFiles");
        sharedFolder.mkdirs();
        return sharedFolder.getAbsolutePath();
    }

    public String getMimeType(File aFile)
    {
        // Uses the text after the last dot, so "part.v2.step" gives "step". A name with no dot, or
        // an extension that MimeTypeMap does not know, falls back to the generic binary type.
        int aDot = aFile.getName().lastIndexOf('.');
        if(aDot >= 0)
        {
            String anExtension = aFile.getName().substring(aDot + 1);
            String aType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(anExtension);
            if(aType != null)
                return aType;
        }
        return "application/octet-stream";
    }
    /**
     * Copies the whole source through file channels. dst is created or truncated, and
     * try-with-resources closes both streams even if the transfer throws.
     */
    public static void copy(File src, File dst) throws IOException
    {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst))
        {
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Returns the drawable's own bitmap when it has one. Otherwise it renders into a new ARGB
     * bitmap of the intrinsic size, or a 1x1 bitmap when either dimension is zero or negative, as
     * with a color drawable that reports -1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if(drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null)
            return ((BitmapDrawable)drawable).getBitmap();

        Bitmap bitmap = drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                        ?
                        Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888)
                        :
                        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * A non-static inner class, so each instance holds a reference to this activity. Each instance
     * describes one share target by activity class name, package and user-visible label.
     */
    public class ShareAppInfo
    {
        ShareAppInfo(String theActivityUrl, String thePackageName, String theDisplayName)
        {
            myActivityUrl = theActivityUrl;
            myPackageName = thePackageName;
            myDisplayName = theDisplayName;
        }
        public String myActivityUrl;
        public String myPackageName;
        public String myDisplayName;
    }

    /**
     * Lists the activities that accept ACTION_SEND for the MIME type of the given extension. For
     * example, "pdf" queries with application/pdf, and an unmapped extension queries with
     * application/octet-stream.
     */
    public ArrayList<ShareAppInfo> shareAppInfos(String theFileExtension)
    {
        Intent aShareIntent = new Intent(Intent.ACTION_SEND);
        // getMimeType reads only the name, so this file never has to exist.
        aShareIntent.setType(getMimeType(new File(getFilesDir() + "test." + theFileExtension)));

        ArrayList<ShareAppInfo> anAppInfos = new ArrayList<>();
        PackageManager manager = getPackageManager();
        List<ResolveInfo> resInfo = manager.queryIntentActivities(aShareIntent,
                                                                  PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfo)
            anAppInfos.add(new ShareAppInfo(resolveInfo.activityInfo.name,
                                            resolveInfo.activityInfo.packageName,
                                            resolveInfo.activityInfo.loadLabel(manager).toString()));
        return anAppInfos;
    }
    public Bitmap appIcon(String thePackageName)
    {
        try
        {
            // An unknown package gives null.
            Drawable aDrawable = getPackageManager().getApplicationIcon(thePackageName);
            // Passing the icon through drawableToBitmap means non-bitmap icons, such as adaptive
            // ones, are rendered too.
            return drawableToBitmap(aDrawable);
        }
        catch (PackageManager.NameNotFoundException exception)
        {
        }
        return null;
    }

    /**
     * Parses a short HTML credit line with a store link into a Spanned. share and shareWithApp
     * both put it as EXTRA_TEXT.
     */
    static Spanned mailText()
    {
        final String aMailText =
                    "<p>Shared with <a href=\"https://play.google.com/store/apps/details?id=com.nornedor.gui&referrer=utm_source%3DAndroid%2520app%26utm_medium%3DSharing%26anid%3Dadmob\">" +
                    "CAD Exchanger</a> app</p>";

        return Html.fromHtml(aMailText);
    }

    /**
     * Returns false when the file is missing or a needed copy fails. Otherwise it launches the
     * chooserless send intent and returns true without knowing whether the user completed the
     * share.
     */
    public boolean share(String thePath)
    {
        File aFile = new File(thePath);
        if(!aFile.exists())
            return false;

        String aMimeType = getMimeType(aFile);
        Intent aShareIntent = new Intent(Intent.ACTION_SEND);

        // Kept for files that FileProvider cannot map and that lie outside the work directory;
        // such files are sent as a file URI.
        Uri anUri = Uri.fromFile(aFile);
        try
        {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for the provider.
            anUri = FileProvider.getUriForFile(this, CADEX_FILE_PROVIDER_AUTHORITY, aFile);
        }
        catch (IllegalArgumentException e)
        {
            // A file under the work directory is copied into the shared folder and shared from
            // there. The copy replaces any earlier file of the same name and is deleted at the
            // next onCreate.
            if(thePath.startsWith(myWorkDir))
            {
                File aShareableFile = new File(sharedFolder() + "/" + aFile.getName());
                try
                {
                    copy(aFile, aShareableFile);
                    anUri = FileProvider.getUriForFile(this, CADEX_FILE_PROVIDER_AUTHORITY, aShareableFile);
                }
                catch (IOException ex)
                {
                    return false;
                }
            }
        }

        aShareIntent.setType(aMimeType);
        aShareIntent.putExtra(Intent.EXTRA_STREAM, anUri);
        // Lets the receiving app read the content URI without holding a storage permission of its
        // own.
        aShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        aShareIntent.putExtra(Intent.EXTRA_SUBJECT, aFile.getName());
        aShareIntent.putExtra(Intent.EXTRA_TEXT, mailText());
        startActivity(aShareIntent);
        return true;
    }
    /**
     * Builds the same intent as share but addresses it to one package, such as one returned by
     * shareAppInfos. Unlike share, it has no copy fallback and returns false for any file the
     * provider cannot map.
     */
    public boolean shareWithApp(String thePath, String thePackageName)
    {
        File aFile = new File(thePath);
        if(!aFile.exists())
            return false;

        String aMimeType = getMimeType(aFile);
        Intent aShareIntent = new Intent(Intent.ACTION_SEND);

        Uri anUri = Uri.fromFile(aFile);
        try {
            anUri = FileProvider.getUriForFile(this, CADEX_FILE_PROVIDER_AUTHORITY, aFile);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }

        aShareIntent.setType(aMimeType);
        aShareIntent.putExtra(Intent.EXTRA_STREAM, anUri);
        aShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        aShareIntent.putExtra(Intent.EXTRA_SUBJECT, aFile.getName());
        aShareIntent.putExtra(Intent.EXTRA_TEXT, mailText());
        // Restricts intent resolution to the given package, so no chooser appears.
        aShareIntent.setPackage(thePackageName);
        startActivity(aShareIntent);

        return true;
    }

    /**
     * Tries the market scheme first, which an installed store app handles. If no activity accepts
     * it, the same details page is opened over http.
     */
    public void RateUs()
    {
        Uri uri = Uri.parse("market://details?id="+myContext.getPackageName());
        logDebug("Start activity with uri: " + uri);
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (ActivityNotFoundException e)
        {
            uri = Uri.parse("http://play.google.com/store/apps/details?id="+myContext.getPackageName());
            logDebug("Start activity with uri: " + uri);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Can be called from any thread. The toast is posted to the UI thread because Toast must be
     * shown there. aDuration goes straight to makeText, for example Toast.LENGTH_SHORT.
     */
    public void showToast(final String aMessage, final int aDuration)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                Toast.makeText(myContext, aMessage, aDuration).show();
            }
        });
    }

    public void CloseApplication()
    {
        try {
            // finishAffinity finishes this activity and every activity below it in the task that
            // shares its affinity. Any exception is only logged.
            finishAffinity();
        }
        catch (Exception e)
        {
            logDebug("cannot close application [" + e.getMessage() + "]" );
        }
    }

    /**
     * Reads line by line with the default charset and appends \n after each line. CRLF input
     * therefore becomes LF, and a final line without a newline gains one, so "a\r\nb" gives
     * "a\nb\n". Closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
    /**
     * Puts the whole log text in the message body instead of attaching the file. Any failure, such
     * as a missing file or no matching app, is caught and only logged.
     */
    public void SendLog(String pathToFile)
    {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("plain/text");
            String[] anAddresses = {"support@vendor.example"};
            email.putExtra(Intent.EXTRA_EMAIL, anAddresses);

            File file = new File(pathToFile);
            String strLog;
            try (FileInputStream fis = new FileInputStream(file)) {
                strLog = convertStreamToString(fis);
            }
            email.putExtra(Intent.EXTRA_TEXT, strLog);
            email.putExtra(Intent.EXTRA_SUBJECT, "CAD Exchanger log");
            startActivity(email);
        }
        catch (Exception e)
        {
            logDebug("cannot send log file [" + e.getMessage() + "]" );
        }
    }

    /**
     * The message/rfc822 type limits the handlers to mail apps. A missing handler is logged and
     * not reported to the caller.
     */
    public void ContactUs(String aText)
    {
        Intent contactUs = new Intent(Intent.ACTION_SEND);
        contactUs.setType("message/rfc822");
        String[] anAddresses = {"support@vendor.example"};
        contactUs.putExtra(Intent.EXTRA_EMAIL, anAddresses);
        contactUs.putExtra(Intent.EXTRA_SUBJECT, "CAD Exchanger for Android");
        contactUs.putExtra(Intent.EXTRA_TEXT, aText);
        try {
            startActivity(contactUs);
        }
        catch (Exception e)
        {
            logDebug("cannot send email. [" + e.getMessage() + "]" );
        }
    }
    public void ContactUs()
    {
        // Opens the same mail form with an empty body.
        ContactUs("");
    }

    public String GetDeviceName()
    {
        // Space separated, in the order brand, device code name, model.
        return Build.BRAND + " " + Build.DEVICE + " " + Build.MODEL;
    }
    public String GetAndroidApiLevel()
    {
        // The SDK level as decimal text, for example "28".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Opens this app's system details page, where the user can change permissions. NEW_TASK and
     * EXCLUDE_FROM_RECENTS run the page as a separate task that stays out of the recents list.
     */
    public void startInstalledAppDetailsActivity()
    {
        final Intent i = new Intent();
        i.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.setData( Uri.parse( "package:" + getPackageName() ) );
        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        i.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
        startActivity( i );
    }

    public void SetLoggingEnabled(boolean enabled)
    {
        // Changes the stored flag that onCreate and logDebug read through SettingsHelper.
        SettingsHelper.setLoggingEnabled(myContext, enabled);
        logDebug("set logging to " + enabled);
    }

    public boolean isTablet()
    {
        // Masks the size bits of screenLayout and compares them. SIZE_LARGE and SIZE_XLARGE give
        // true; SMALL, NORMAL and undefined give false.
        return (myContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Every debug message in this class passes through here, so nothing reaches Logger while
     * logging is off.
     */
    void logDebug(String theMessage)
    {
        if(SettingsHelper.isLoggingEnabled())
            Logger.d(TAG, theMessage);
    }
}
