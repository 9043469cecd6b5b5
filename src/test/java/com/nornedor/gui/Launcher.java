package com.nornedor.gui;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does: through the launcher intent that the manifest registers. */
class Launcher
{
    /**
     * Returns a controller already taken through setup, so the activity is created, started and
     * resumed. A non-null argument is added as the applicationArguments extra.
     */
    static ActivityController<? extends NorneDorActivity> start(String theArgument) throws Exception
    {
        // Each test is a new process with its own files directory, so the provider's roots, which
        // a process keeps once read, are read again.
        Field aCache = FileProvider.class.getDeclaredField("sCache");
        aCache.setAccessible(true);
        ((Map<?, ?>) aCache.get(null)).clear();

        Intent aLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.nornedor.gui");
        if(theArgument != null)
            aLaunch.putExtra("applicationArguments", theArgument);
        // The class comes from the manifest's launcher entry. asSubclass fails at once if that
        // entry stops naming a NorneDorActivity.
        Class<? extends NorneDorActivity> aClass = Class.forName(aLaunch.getComponent().getClassName()).asSubclass(NorneDorActivity.class);
        return Robolectric.buildActivity(aClass, aLaunch).setup();
    }
}
