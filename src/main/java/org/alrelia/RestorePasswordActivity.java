/*
 * Resets an account password: it collects an email and a new password entered twice, checks them
 * on the device, and posts them as a form to the server. The submit listener validates the input
 * and then calls restorePasswordOnServer. That method sets a busy flag, swaps the form for a
 * loading block and enqueues an OkHttp call. OkHttp callbacks run off the main thread, so each
 * view change they cause is posted to a main-looper Handler. showFailureResult,
 * showHideLoadingBlock and showMessage share the layout fields and the restorePasswordBtnDisabled
 * flag, which is cleared once a reply or a failure has been shown.
 */
package org.alrelia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.alrelia.utils.Constants;
import org.json.JSONException;
import org.json.JSONObject;

public class RestorePasswordActivity extends AppCompatActivity {
    private TextView messageBlock;
    private LinearLayout restorePasswordBlock;
    private LinearLayout restorePasswordLoadingBlock;
    private EditText restorePasswordEmail;
    private EditText newRestorePassword;
    private EditText newPasswordConfirm;
    /**
     * Set while a request is in flight so that repeated taps on submit are ignored; it is cleared
     * on the main thread by showFailureResult or by the response handler.
     */
    private boolean restorePasswordBtnDisabled = false;
    private InputMethodManager inpMethodM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_password);

        // Toolbar setup sits in a try so that a missing toolbar or action bar, surfacing as a
        // NullPointerException, is logged instead of stopping the screen from building.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.restore_password);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
            // Scroll flags of 0 keep the toolbar fixed instead of letting it scroll away with the
            // content.
            params.setScrollFlags(0);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        NestedScrollView scrollView = findViewById(R.id.nested_scroll_view);
        scrollView.setNestedScrollingEnabled(false);
        messageBlock = findViewById(R.id.restore_password_msg);
        restorePasswordBlock = findViewById(R.id.restore_password_block);
        restorePasswordLoadingBlock = findViewById(R.id.restore_password_loading_block);
        restorePasswordEmail = findViewById(R.id.restore_pwd_email);
        newRestorePassword = findViewById(R.id.new_password);
        newPasswordConfirm = findViewById(R.id.new_password_confirm);

        Button submitRestorePasswordBtn = (Button) findViewById(R.id.submit_restore_password);
        submitRestorePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during an outstanding request is dropped here, so this button starts at
                // most one reset request at a time.
                if (restorePasswordBtnDisabled)
                    return;

                String userEmail = restorePasswordEmail.getText().toString();
                String userPwd = newRestorePassword.getText().toString();
                String pwdConfirm = newPasswordConfirm.getText().toString();

                // Checks run in order and stop at the first failure, so each tap marks at most one
                // field. For example, a valid email with the password "abc" fails the
                // six-character minimum, and the confirm field is not compared. An empty password
                // gets its own message before the length check.
                boolean isDataValid = false;
                if (!Constants.isEmailValid(userEmail)) {
                    restorePasswordEmail.setError(getResources().getText(R.string.wrong_email_address));
                }
                else if (userPwd.matches("")) {
                    newRestorePassword.setError(getResources().getText(R.string.password_field_empty));
                }
                else if (userPwd.length() < 6) {
                    newRestorePassword.setError(getResources().getText(R.string.password_length_less_than_six));
                }
                else if (!userPwd.equals(pwdConfirm)) {
                    newPasswordConfirm.setError(getResources().getText(R.string.passwords_do_not_match));
                }
                else {
                    // This becomes true only when every check has passed, and
                    // only then is the request sent.
                    isDataValid = true;
                }

                if (isDataValid)
                    restorePasswordOnServer(userEmail, userPwd);
            }
        });

        // Kept so that the soft keyboard can be hidden when the loading block appears.
        inpMethodM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        AkiApp.getInstance().sendAnalyticsScreenName(getString(R.string.restore_password));
    }

    /**
     * Called only after validation passes. It sets the busy flag and shows the loading block
     * before building the request, then sends the email and password as an asynchronous form POST.
     * The outcome is shown by the callbacks on the main thread.
     */
    private void restorePasswordOnServer(String email, String pwd) {
        restorePasswordBtnDisabled = true;
        showHideLoadingBlock(true);

        final String apiURL = Constants.formatApiUrl("https://news.example/app.php?v=%1$s&p=46&aki_forget_pwd", this,0);
        // The password is sent Base64-encoded from its bytes in the default charset;
        // Base64.DEFAULT wraps long output across lines and ends it with a newline.
        final String b64pwd = Base64.encodeToString(pwd.getBytes(), Base64.DEFAULT);

        // newBuilder().build() gives a client that shares the app client's settings and connection
        // pool.
        OkHttpClient client = AkiApp.getInstance().getClient().newBuilder().build();

        FormBody requestBody = new FormBody.Builder()
                .add("forget_pwd_email", email)
                .add("forget_pwd_password", b64pwd)
                .add("forget_pwd_d", "1002")
                .build();

        Request request = new Request.Builder()
                .url(apiURL)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors such as no connection or a timeout end here, which shows the
                // generic error and re-enables submit.
                showFailureResult();

                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For a non-2xx status, the generic error is posted to the main thread first; then
                // the response is closed and an IOException is thrown out of the callback.
                if (!response.isSuccessful()) {
                    showFailureResult();
                    response.close();
                    throw new IOException("Unexpected error: " + response);
                }

                ResponseBody responseBody = response.body();
                // The body is read here on the background thread because string() does blocking
                // I/O; a missing body is replaced with empty JSON object text.
                final String responseJSON = responseBody != null ? responseBody.string() : "{}";

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // message starts as the generic error and is replaced only by the checks
                        // below; isSuccess stays false unless the reply carries success set to
                        // true.
                        boolean isSuccess = false;
                        String message = getResources().getString(R.string.something_wrong_error_on_restore_password);
                        try {
                            JSONObject responseJsonObj = Constants.getJSONObj(responseJSON);
                            if (responseJsonObj.length() > 0) {
                                if (responseJsonObj.has("success")) {
                                    isSuccess = responseJsonObj.getBoolean("success");
                                    // On success, the form, the loading block and any earlier
                                    // message are hidden, and a confirmation naming the entered
                                    // email is shown. The finally block then leaves the form
                                    // hidden because isSuccess is true.
                                    if (isSuccess) {
                                        if (messageBlock.getVisibility() == View.VISIBLE) {
                                            messageBlock.setVisibility(View.GONE);
                                        }
                                        TextView successRestored = findViewById(R.id.successfully_restored_password);
                                        restorePasswordBlock.setVisibility(View.GONE);
                                        restorePasswordLoadingBlock.setVisibility(View.GONE);
                                        successRestored.setText(String.format(getString(R.string.password_restore_success), restorePasswordEmail.getText().toString()));
                                        successRestored.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        // Without success, an exists value of false picks the
                                        // no-account message; failing that, a filter value of true
                                        // picks the wrong-data message; with neither, the generic
                                        // error stays.
                                        if (responseJsonObj.has("exists") && !responseJsonObj.getBoolean("exists")) {
                                            message = getResources().getString(R.string.account_does_not_exists);
                                        }
                                        else if (responseJsonObj.has("filter") && responseJsonObj.getBoolean("filter")) {
                                            message = getResources().getString(R.string.wrong_restore_password_data);
                                        }
                                    }
                                }

                                // A server message overrides any message chosen above, even on
                                // success, where it is not displayed because finally shows
                                // messages only when isSuccess is false.
                                if (responseJsonObj.has("message")) {
                                    message = responseJsonObj.getString("message");
                                }
                            }
                        }
                        catch (JSONException | NumberFormatException e) {
                            // A field of the wrong type, such as a success that is not boolean,
                            // lands here; whatever message and isSuccess held at that point stand.
                            e.printStackTrace();
                        }
                        finally {
                            // finally runs on every path, so a failed or unparsable reply always
                            // shows a message and restores the form, and the busy flag is always
                            // cleared.
                            if (!isSuccess) {
                                showMessage(message);
                                showHideLoadingBlock(false);
                            }
                            restorePasswordBtnDisabled = false;
                        }
                    }
                });
            }
        });
    }

    /**
     * Shared by onFailure and the non-2xx branch; it posts to the main thread because OkHttp
     * callbacks run on a background thread.
     */
    private void showFailureResult() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showMessage(getResources().getString(R.string.something_wrong_error_on_restore_password));
                showHideLoadingBlock(false);
                restorePasswordBtnDisabled = false;
            }
        });
    }

    /**
     * true hides the message and the form, shows the loading block and closes the keyboard. false
     * brings the form back but leaves the message block alone, so a message just shown stays
     * visible above the form.
     */
    private void showHideLoadingBlock(boolean is_show) {
        try {
            if (is_show) {
                messageBlock.setVisibility(View.GONE);
                restorePasswordBlock.setVisibility(View.GONE);
                restorePasswordLoadingBlock.setVisibility(View.VISIBLE);
                inpMethodM.hideSoftInputFromWindow(restorePasswordEmail.getWindowToken(),0);
            }
            else {
                restorePasswordBlock.setVisibility(View.VISIBLE);
                restorePasswordLoadingBlock.setVisibility(View.GONE);
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void showMessage(String message) {
        messageBlock.setText(message);
        if (messageBlock.getVisibility() == View.GONE)
            messageBlock.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen with the same animation as the back button.
        if (item.getItemId() == android.R.id.home) {
            AkiApp.getInstance().finishWithAnimation(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        AkiApp.getInstance().finishWithAnimation(this);
    }
}
