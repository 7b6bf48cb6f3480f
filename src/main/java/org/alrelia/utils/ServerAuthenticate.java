/*
 * Signs a user in against the remote API and yields an auth token, either synchronously through
 * the static helper or as an AsyncTaskLoader whose loadInBackground runs the same private request.
 * That request posts the login and Base64-encoded password as a form and reads the token from the
 * JSON reply. Exceptions inside it are printed, and it returns an empty string instead.
 */
package org.alrelia.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.alrelia.AkiApp;
import org.json.JSONObject;

public class ServerAuthenticate extends AsyncTaskLoader<String> {

    /**
     * Field initializers run after super(context), so getContext() already returns the loader's
     * context here.
     */
    private final String secureUrl = Constants.formatApiUrl("https://api.example/app.php?v=%1$s&p=46&aki_usr", getContext(),0);
    private final String mLogin;
    private final String mPassword;

    public ServerAuthenticate(Context context, String login, String password) {
        super(context);
        this.mLogin = login;
        this.mPassword = password;
    }


    public static String userSignIn(Context context, String login, String password) {
        try {
            ServerAuthenticate authenticate = new ServerAuthenticate(context, login, password);
            return authenticate.userSignIn();
        } catch (IOException e) {
            Log.e(ServerAuthenticate.class.getSimpleName(), e.getMessage(), e);
        }
        return null;
    }

    @Nullable
    @Override
    public String loadInBackground() {
        try {
            return userSignIn();
        } catch (IOException e) {
            Log.e(ServerAuthenticate.class.getSimpleName(), e.getMessage(), e);
        }
        return null;
    }


    private String userSignIn() throws IOException {
        String authToken = "";
        try {

            // Base64.DEFAULT wraps lines and appends a newline, so the password "abc" is sent as
            // "YWJj\n".
            String pass = Base64.encodeToString(mPassword.getBytes(), Base64.DEFAULT);
            OkHttpClient client = AkiApp.getInstance().getClient().newBuilder().build();

            RequestBody body = new FormBody.Builder()
                    .add("aki_login", mLogin)
                    .add("aki_password", pass)
                    .add("aki_or_email", "1").build();

            Request request = new Request.Builder().url(secureUrl).post(body).build();
            Response authResponse = client.newCall(request).execute();

            // This IOException is caught by the catch below, so a non-2xx status gives an empty
            // token rather than an exception to the caller.
            if (!authResponse.isSuccessful()) {
                authResponse.close();
                throw new IOException("Unexpected error: " + authResponse);
            }

            String json = "";
            ResponseBody responseBody = authResponse.body();
            if (responseBody != null) {
                json = responseBody.string();
            }
            // An empty or missing body leaves "", which JSONObject rejects with a JSONException
            // that is also caught; a token is taken only when success is true and aki_token is
            // present.
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.length() > 0) {
                if (jsonObject.has("success") && jsonObject.has("aki_token") && jsonObject.getBoolean("success")) {
                    authToken = jsonObject.getString("aki_token");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return authToken;
    }

}
