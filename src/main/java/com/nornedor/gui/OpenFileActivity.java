package com.nornedor.gui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// handles ACTION_VIEW intents for files opened from a file manager, forwards the file path to the main activity
public class OpenFileActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if(i.getAction().compareTo(Intent.ACTION_VIEW) == 0 && i.getScheme().compareTo(ContentResolver.SCHEME_FILE) == 0)
        {
            Uri aInputFile = i.getData();
            Intent aStartIntent = new Intent(this, NorneDorActivity.class);
            aStartIntent.putExtra("applicationArguments", aInputFile.getPath());
            startActivity(aStartIntent);
        }
        // The activity is closed whether or not anything was forwarded, so it never stays on
        // screen.
        finish();  // finish object immediately after done
    }
}
