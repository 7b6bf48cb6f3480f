/*
 * Wraps runtime-permission checks and requests for the one Activity given at construction. Check
 * methods compare a permission's grant state with PERMISSION_GRANTED. Request methods pass a
 * request-code constant, so the answer reaches that Activity's onRequestPermissionsResult under
 * that code. For accounts, when a rationale is due, a Snackbar that opens this app's settings page
 * replaces the system dialog.
 */
package org.alrelia.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import org.alrelia.R;

public class MarshMallowPermission {

    /**
     * The values are distinct so the result callback can tell which request it is answering; keep
     * them unique when adding more.
     */
    public static final int RECORD_PERMISSION_REQUEST_CODE = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;

    public static final int GET_ACCOUNTS_PERMISSION_REQUEST_CODE = 4;

    private Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }


    public boolean checkPermissionForExternalStorage() {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only when shouldShowRequestPermissionRationale is false; when it is true, this call
     * does nothing and shows nothing.
     */
    public void requestPermissionForExternalStorage() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
        }
    }


    public boolean checkPermissionForAccount() {
        int result = ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Opens this package's system details page so the user can grant the permission by hand;
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep that page off the back stack and the recents list.
     */
    private void startInstalledAppDetailsActivity(final Activity context) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }


    /**
     * Always shows the Toast first, then either shows the settings Snackbar anchored on view or
     * asks the system directly; a NullPointerException or missing resource in the body is only
     * logged.
     */
    public void requestPermissionForAccount(View view) {
        try {
            Toast.makeText(activity, activity.getString(R.string.account_permission_msg), Toast.LENGTH_LONG).show();

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.GET_ACCOUNTS)) {
                final Snackbar snackbar = Snackbar.make(view, activity.getResources().getString(R.string.open_settings_msg),
                        Snackbar.LENGTH_INDEFINITE).setAction(activity.getResources().getString(R.string.settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startInstalledAppDetailsActivity(activity);
                    }
                }).setActionTextColor(ContextCompat.getColor(activity, R.color.colorAccentDark));
                View snackbarView = snackbar.getView();
                // The text view is looked up by id to raise its line limit to 5, so the long
                // settings message wraps instead of being cut.
                TextView snackbarTextView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                if (snackbarTextView != null) {
                    snackbarTextView.setMaxLines(5);
                }
                snackbar.show();

            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        GET_ACCOUNTS_PERMISSION_REQUEST_CODE);
            }
        } catch (NullPointerException | Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
}
