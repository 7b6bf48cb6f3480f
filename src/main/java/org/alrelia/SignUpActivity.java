/*
 * Collects sign-up fields, validates them locally, then posts them to the server and shows the
 * outcome in place. Submit checks the fields in a fixed order and stops at the first one that
 * fails. Valid data goes to signUpUserOnServer, which sets signUpBtnDisabled and shows the loading
 * block, so taps are ignored until a reply or failure clears the flag. The OkHttp callback runs
 * off the main thread, so every UI change is posted to the main looper through showFailureResult
 * or the JSON-handling runnable. On success the form is replaced by a confirmation naming the
 * email; otherwise the form returns with an error message.
 */
package org.alrelia;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.alrelia.utils.Constants;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    private TextView messageBlock;
    /**
     * The form block and the loading block are swapped by showHideLoadingBlock, so one is visible
     * while the other is hidden.
     */
    private LinearLayout akiSignUpBlock, signUpLoadingBlock;

    private EditText signUpLogin, signUpEmail, signUpPassword;
    private EditText signUpConfirm;

    /**
     * True from the start of a request until a main-thread runnable clears it; it blocks duplicate
     * submissions.
     */
    private boolean signUpBtnDisabled = false;
    private InputMethodManager inpMethodM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        try {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.sign_up_for_akipress);

            final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // Scroll flags of 0 keep the toolbar pinned instead of scrolling away with the
            // content.
            params.setScrollFlags(0);

            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }

        final NestedScrollView signUpNestedScrollView = findViewById(R.id.nested_scroll_view);
        // Disabling nested scrolling stops this scroll view from passing its scrolls to the app
        // bar.
        signUpNestedScrollView.setNestedScrollingEnabled(false);

        messageBlock = findViewById(R.id.sign_up_msg);
        akiSignUpBlock = findViewById(R.id.sign_up_block);
        signUpLoadingBlock = findViewById(R.id.sign_up_loading_block);

        signUpLogin = findViewById(R.id.sign_up_login);
        signUpEmail = findViewById(R.id.sign_up_email);

        signUpPassword = findViewById(R.id.sign_up_password);
        signUpConfirm = findViewById(R.id.sign_up_confirm);

        Button submitSignUp = findViewById(R.id.submit_sign_up);
        submitSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (signUpBtnDisabled) {
                    return;
                }

                final String signUpLoginVal = signUpLogin.getText().toString();
                final String signUpEmailVal = signUpEmail.getText().toString();
                final String signUpPasswordVal = signUpPassword.getText().toString();
                final String signUpConfirmVal = signUpConfirm.getText().toString();

                boolean dataValid = false;

                // matches("") is true only for an empty string. Example: login "abc" fails the
                // length check (3 < 4), "abcd" passes. Only the first failing field gets an error,
                // so an invalid email plus an empty password marks just the email.
                if (signUpLoginVal.matches("")) {
                    signUpLogin.setError(getResources().getText(R.string.login_field_empty));
                } else if (signUpLoginVal.length() < 4 || signUpLoginVal.length() > 20) {
                    signUpLogin.setError(getResources().getText(R.string.login_length_less_than_four_or_more_than_twenty));
                } else if (!isEmailValid(signUpEmailVal)) {
                    signUpEmail.setError(getResources().getText(R.string.wrong_email_address));
                } else if (signUpPasswordVal.matches("")) {
                    signUpPassword.setError(getResources().getText(R.string.password_field_empty));
                } else if (signUpPasswordVal.length() < 6) {
                    signUpPassword.setError(getResources().getText(R.string.password_length_less_than_six));
                } else if (!signUpPasswordVal.equals(signUpConfirmVal)) {
                    signUpConfirm.setError(getResources().getText(R.string.passwords_do_not_match));
                } else {
                    dataValid = true;
                }

                if (dataValid) {
                    signUpUserOnServer(signUpLoginVal, signUpEmailVal, signUpPasswordVal);
                }
            }
        });
        // Used by showHideLoadingBlock to hide the keyboard when the loading block appears.
        inpMethodM = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);

        AkiApp.getInstance().sendAnalyticsScreenName(getString(R.string.sign_up));
    }

    private void signUpUserOnServer(String sLogin, String sEmail, String sPwd) {
        // The flag and loading block are set before the request starts, so a second tap during the
        // call returns early in onClick.
        signUpBtnDisabled = true;
        showHideLoadingBlock(true);

        final String signUpURI = Constants.formatApiUrl("https://newsportal.example/app.php?v=%1$s&p=46&aki_sign_up_usr", this,0);
        // The server expects the password Base64-encoded
        sPwd = Base64.encodeToString(sPwd.getBytes(), Base64.DEFAULT);

        OkHttpClient client = AkiApp.getInstance().getClient().newBuilder().build();

        RequestBody postData = new FormBody.Builder()
                .add("sign_up_login", sLogin)
                .add("sign_up_email", sEmail)
                .add("sign_up_password", sPwd)
                .add("sign_up_d","1001")
                .build();

        final Request request = new Request.Builder().url(signUpURI).post(postData).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                showFailureResult();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For a non-2xx status the failure UI is posted and the response closed, then an
                // IOException is thrown, so nothing below runs.
                if (!response.isSuccessful()) {
                    showFailureResult();
                    response.close();
                    throw new IOException("Unexpected error: " + response);
                }

                ResponseBody bodyRB = response.body();
                // The body is read here on the background thread; a null body becomes "{}", which
                // parses to an empty object and ends with the generic error.
                final String responseJSON = bodyRB != null ? bodyRB.string() : "{}";

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Defaults: no success and the generic error text; the branches below only
                        // replace these.
                        boolean success = false;
                        String msg = getResources().getString(R.string.something_wrong_error_on_sign_up);
                        try {
                            JSONObject jsonObj = Constants.getJSONObj(responseJSON);

                            // An empty object skips every check, so the finally block shows the
                            // generic message.
                            if (jsonObj.length() > 0) {
                                if (jsonObj.has("success")) {
                                    success = jsonObj.getBoolean("success");
                                    // On success the message, form and loading blocks are all
                                    // hidden, and the confirmation shows the current text of the
                                    // email field.
                                    if (success) {
                                        if (messageBlock.getVisibility() == View.VISIBLE) {
                                            messageBlock.setVisibility(View.GONE);
                                        }
                                        TextView sentMessage = findViewById(R.id.successfully_sign_up_view);

                                        akiSignUpBlock.setVisibility(View.GONE);
                                        signUpLoadingBlock.setVisibility(View.GONE);

                                        sentMessage.setText(String.format(getString(R.string.successfully_sent_sign_up_data), signUpEmail.getText().toString()));
                                        sentMessage.setVisibility(View.VISIBLE);
                                    } else {
                                        // "exists" takes precedence; "filter" is checked only when
                                        // exists is absent or false.
                                        if (jsonObj.has("exists") && jsonObj.getBoolean("exists")) {
                                            msg = getResources().getString(R.string.login_or_email_already_exists);
                                        } else {
                                            if (jsonObj.has("filter") && jsonObj.getBoolean("filter")) {
                                                msg = getResources().getString(R.string.wrong_sign_up_data);
                                            }
                                        }
                                    }
                                }
                                // A server-provided message overrides the error text
                                if (!success && jsonObj.has("message")) {
                                    msg = jsonObj.getString("message");
                                }
                            }

                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs on both outcomes: a failure restores the form
                            // with the message, success leaves the form hidden, and the button
                            // flag is cleared either way.
                            if (!success) {
                                showMessage(msg);
                                showHideLoadingBlock(false);
                            }
                            signUpBtnDisabled = false;
                        }
                    }
                });

            }
        });
    }

    private void showFailureResult() {
        // Called from OkHttp threads, so the UI work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showMessage(getResources().getString(R.string.something_wrong_error_on_sign_up));
                showHideLoadingBlock(false);
                signUpBtnDisabled = false;
            }
        });
    }

    private void showHideLoadingBlock(boolean sShow) {
        if (sShow) {
            // Showing the loading block also hides any previous error. Hiding it leaves
            // messageBlock as showMessage set it, which is why callers call showMessage first.
            messageBlock.setVisibility(View.GONE);
            akiSignUpBlock.setVisibility(View.GONE);
            signUpLoadingBlock.setVisibility(View.VISIBLE);

            inpMethodM.hideSoftInputFromWindow(signUpLogin.getWindowToken(), 0);
        } else {
            akiSignUpBlock.setVisibility(View.VISIBLE);
            signUpLoadingBlock.setVisibility(View.GONE);
        }
    }

    private void showMessage(String sMessage) {
        messageBlock.setText(sMessage);
        // Visibility changes only from GONE, so an already visible message is just replaced.
        if (messageBlock.getVisibility() == View.GONE) {
            messageBlock.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isEmailValid(CharSequence email) {
        // An empty string does not match, so an empty email gets the wrong-email error rather than
        // an empty-field one.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow finishes with AkiApp's animation, the same as back.
        if (id == android.R.id.home) {
            AkiApp.getInstance().finishWithAnimation(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the animated finish fully replaces the default back handling.
        AkiApp.getInstance().finishWithAnimation(this);
    }
}
