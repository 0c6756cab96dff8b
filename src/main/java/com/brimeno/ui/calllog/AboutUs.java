/*
 * Shows the about screen, with the installed package's version name filled into a formatted
 * string.
 */
package com.brimeno.ui.calllog;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.wt.hiapp.R;

/** About screen: the app's name and version. */
public class AboutUs extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_about_us);
        String version = "";
        // If the app's own package cannot be found, the version stays empty and the screen still
        // shows the text with a blank version.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.core_about_version)).setText(getString(R.string.core_about_version, version));
    }
}
