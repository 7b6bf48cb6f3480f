/*
 * Signs a user in against the app's server and registers the result as an Android account. A click
 * on the login button checks that both fields are filled and makes sure the app may access
 * accounts, asking for that permission first if needed; then it posts the credentials. The
 * permission callback repeats the post with the stored credentials. The HTTP reply arrives on a
 * background thread and is handed to the main thread, where a successful reply goes to
 * onTokenReceived, which adds the account, sets the authenticator result and closes the screen.
 * Every other outcome shows a message, restores the form and re-enables the button.
 */
package org.alrelia;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.alrelia.account.AkiAccount;
import org.alrelia.utils.Constants;
import org.alrelia.utils.MarshMallowPermission;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AccountAuthenticatorActivity {
    private InputMethodManager inpMethodM;
    private TextView messageBlock;
    private LinearLayout signInBlock;
    private LinearLayout actionsBlock;
    private LinearLayout signInLoadingBlock;
    private EditText emailLoginField, passwordField;
    /**
     * Set while a request is in flight so repeated taps are ignored. Each completion path clears
     * it on the main thread, either in showFailureResult or in the finally block of the response
     * handler.
     */
    private boolean signInBtnDisabled = false;

    /**
     * Kept in fields rather than locals so onRequestPermissionsResult can resend the same
     * credentials after the user grants access.
     */
    private String userEmailLogin;
    private String userPassword;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        inpMethodM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        messageBlock = findViewById(R.id.message_block);
        signInBlock = findViewById(R.id.sign_in_block);
        actionsBlock = findViewById(R.id.actions_block);
        signInLoadingBlock = findViewById(R.id.sign_in_loading_block);
        emailLoginField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);

        Button loginBtn = findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (signInBtnDisabled) return;

                userEmailLogin = emailLoginField.getText().toString();
                userPassword = passwordField.getText().toString();
                boolean validationRes = true;
                // Only an empty string fails, so a field holding only spaces passes. The email is
                // checked first, so with both fields empty only the email field shows an error.
                if (userEmailLogin.matches("")) {
                    validationRes = false;
                    emailLoginField.setError(getResources().getText(R.string.email_login_field_empty));
                } else if (userPassword.matches("")) {
                    validationRes = false;
                    passwordField.setError(getResources().getText(R.string.password_field_empty));
                }
                if (validationRes) {
                    if (AkiApp.getInstance().hasAccessToAccounts()) {
                        try {
                            // The request is enqueued, so network failures arrive in onFailure
                            // rather than in this catch.
                            validateUserOnServer(userEmailLogin, userPassword);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        MarshMallowPermission mMPermission = new MarshMallowPermission(AuthActivity.this);
                        // No request is sent here. The login resumes in onRequestPermissionsResult
                        // once the permission dialog returns.
                        mMPermission.requestPermissionForAccount((NestedScrollView) findViewById(R.id.nested_scroll_view));
                    }
                }
            }
        });
        TextView forgetPasswordBtn = findViewById(R.id.forget_password_btn);
        forgetPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent restorePasswordIntent = new Intent(AuthActivity.this, RestorePasswordActivity.class);
                startActivity(restorePasswordIntent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        Button signUpBtn = findViewById(R.id.sign_up_btn);
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signUpIntent = new Intent(AuthActivity.this, SignUpActivity.class);
                startActivity(signUpIntent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        AkiApp.getInstance().sendAnalyticsScreenName(getString(R.string.authorization));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MarshMallowPermission.GET_ACCOUNTS_PERMISSION_REQUEST_CODE) {
            // If the permission was refused nothing happens and the form stays as it was, so the
            // user can tap login again.
            if (AkiApp.getInstance().hasAccessToAccounts()) {
                try {
                    validateUserOnServer(userEmailLogin, userPassword);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called on the main thread with the parsed reply. When addAccountExplicitly returns false, as
     * it does for an account already present, the bundle carries an error message instead of the
     * name, type and token. Either way the activity reports RESULT_OK and finishes, and if an
     * exception is thrown the bundle may be empty. The same literal serves as both account type
     * and token type.
     */
    public void onTokenReceived(Account account, String mPassword, String authToken, String userID, String userName, int isM) {
        AccountManager mAccountManager = AccountManager.get(this);
        Bundle resultBundle = new Bundle();
        try {
            Bundle userData = new Bundle();
            userData.putString("userId", userID);
            userData.putString("userName", userName);
            // Stored as text, so a subscribed value of 1 becomes "1".
            userData.putString("userSubscribed", String.valueOf(isM));
            if (mAccountManager.addAccountExplicitly(account, mPassword, userData)) {
                resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "org.alrelia");
                resultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);

                mAccountManager.setAuthToken(account, "org.alrelia", authToken);

                Toast.makeText(AuthActivity.this, getResources().getString(R.string.auth_success), Toast.LENGTH_LONG).show();
                AkiApp.getInstance().setUserData(account, true);
                AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.news_en), getString(R.string.login_en), getString(R.string.user_has_been_authorized));
            } else {
                resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.account_already_exists));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setAccountAuthenticatorResult(resultBundle);
        setResult(RESULT_OK);
        AkiApp.getInstance().finishWithAnimation(AuthActivity.this);
    }

    private void validateUserOnServer(String userEmailOrLogin, final String mPassword) throws IOException {
        // The button stays disabled and the loading view stays up until a callback resets them.
        signInBtnDisabled = true;
        showHideLoadingBlock(true);

        String url = Constants.formatApiUrl("https://news.example/app.php?v=%1$s&p=46&aki_usr", this, 0);
        // Base64.DEFAULT ends the encoded text with a line break, and the server receives that
        // break as part of the field.
        String userPasswordBase64 = Base64.encodeToString(mPassword.getBytes(), Base64.DEFAULT);

        // newBuilder() gives a client that shares the app client's configuration.
        OkHttpClient client = AkiApp.getInstance().getClient().newBuilder().build();
        FormBody.Builder formBodyBuilder = new FormBody.Builder()
                .add("aki_login", userEmailOrLogin)
                .add("aki_password", userPasswordBase64)
                .add("aki_or_email", "1");

        // The poll id is sent only when both a poll and a vote are stored. For example, poll 7
        // with vote 0 sends no poll_id.
        if (AkiApp.getInstance().getPollID() > 0 && AkiApp.getInstance().getVoteID() > 0)
            formBodyBuilder.add("poll_id", String.valueOf(AkiApp.getInstance().getPollID()));

        RequestBody formBody = formBodyBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // OkHttp runs these callbacks on a background thread, so every view change is posted to
        // the main looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                showFailureResult();
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // showFailureResult is posted before the exception, so the form comes back even
                // though the callback ends by throwing.
                if (!response.isSuccessful()) {
                    showFailureResult();
                    response.close();
                    throw new IOException("Unexpected error: " + response);
                }
                ResponseBody body = response.body();
                // The body is read here, off the main thread, because string() reads from the
                // network and can only be consumed once. A missing body becomes an empty object,
                // which ends in the generic error.
                final String responseJSON = body != null ? body.string() : "{}";
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts as the generic error. It is replaced by the wrong-credentials
                        // text when success is false, or by the server's message when the required
                        // keys are missing but a message is present.
                        String errorMessage = getResources().getString(R.string.something_wrong_error);
                        boolean parsingRes = false;
                        try {
                            JSONObject jsonObject = Constants.getJSONObj(responseJSON);
                            if (jsonObject.length() > 0) {
                                // All six keys must be present before success is even read. A
                                // reply with success true but no nickname, for example, is treated
                                // as a failure.
                                if (jsonObject.has("success") && jsonObject.has("aki_token") &&
                                        jsonObject.has("id") && jsonObject.has("nickname") &&
                                        jsonObject.has("aki_email") && jsonObject.has("subscribed")) {
                                    boolean responseSuccess = jsonObject.getBoolean("success");
                                    if (responseSuccess) {
                                        parsingRes = true;
                                        if (messageBlock.getVisibility() == View.VISIBLE)
                                            messageBlock.setVisibility(View.GONE);

                                        String userToken = jsonObject.getString("aki_token");
                                        String userID = jsonObject.getString("id");
                                        String userName = jsonObject.getString("nickname");
                                        String userEmail = jsonObject.getString("aki_email");
                                        int isM = jsonObject.getInt("subscribed");

                                        // The server's vote is stored only when it is positive and
                                        // differs from the local one. With a stored vote of 3, a
                                        // reply of 5 records 5 for the current poll, while a reply
                                        // of 3 or 0 changes nothing.
                                        if (jsonObject.has("vote_id") && jsonObject.getInt("vote_id") > 0) {
                                            if (jsonObject.getInt("vote_id") != AkiApp.getInstance().getVoteID())
                                                AkiApp.getInstance().setUserVote(AkiApp.getInstance().getPollID(), jsonObject.getInt("vote_id"));
                                        }

                                        onTokenReceived(new AkiAccount(userEmail), mPassword, userToken, userID, userName, isM);
                                    } else {
                                        errorMessage = getResources().getString(R.string.wrong_user_credentials);
                                    }
                                } else if (jsonObject.has("message")) {
                                    errorMessage = jsonObject.getString("message");
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        } finally {
                            // parsingRes is true once success has been confirmed and
                            // onTokenReceived reached, which finishes the activity, so the loading
                            // view is left up. Otherwise the message is shown and the form
                            // restored.
                            if (!parsingRes) {
                                showMessage(errorMessage);
                                showHideLoadingBlock(false);
                            }
                            signInBtnDisabled = false;
                        }
                    }
                });
            }
        });
    }

    private void showFailureResult() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showMessage(getResources().getString(R.string.something_wrong_error));
                showHideLoadingBlock(false);
                signInBtnDisabled = false;
            }
        });
    }

    /**
     * Showing hides the keyboard, the message and the form. Hiding leaves the message block alone,
     * so callers set it first through showMessage.
     */
    private void showHideLoadingBlock(boolean showOrHide) {
        if (showOrHide) {
            inpMethodM.hideSoftInputFromWindow(emailLoginField.getWindowToken(), 0);
            messageBlock.setVisibility(View.GONE);
            signInBlock.setVisibility(View.GONE);
            actionsBlock.setVisibility(View.GONE);
            signInLoadingBlock.setVisibility(View.VISIBLE);
        } else {
            signInBlock.setVisibility(View.VISIBLE);
            actionsBlock.setVisibility(View.VISIBLE);
            signInLoadingBlock.setVisibility(View.GONE);
        }
    }

    private void showMessage(String message) {
        messageBlock.setText(message);
        if (messageBlock.getVisibility() == View.GONE)
            messageBlock.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Closes through the app's animated finish rather than the default back handling.
        AkiApp.getInstance().finishWithAnimation(this);
    }
}
