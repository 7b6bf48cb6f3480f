/*
 * Shows the about screen: a toolbar set up as the action bar with an up arrow and the about title,
 * plus a text line filled with the app's version name. The up arrow and the back key both end the
 * screen through AkiApp's finishWithAnimation, and opening it reports the screen name to
 * analytics.
 */
package org.alrelia;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * About screen, opened from the drawer: the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // Guarded because getSupportActionBar is declared nullable, though the toolbar was just
        // installed.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.about);
        }

        // The version is the manifest's versionName.
        TextView versionView = findViewById(R.id.about_app_version);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version text keeps whatever the layout gives it; the trace is only
            // printed.
            e.printStackTrace();
        }

        AkiApp.getInstance().sendAnalyticsScreenName(getString(R.string.about));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AkiApp.getInstance().finishWithAnimation(this);
            return true;
        }

        // Any other menu item gets the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back handling is replaced, so finishing the screen is left wholly to
        // finishWithAnimation.
        AkiApp.getInstance().finishWithAnimation(this);
    }
}
