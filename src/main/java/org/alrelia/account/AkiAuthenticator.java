package org.alrelia.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.alrelia.AuthActivity;
import org.alrelia.utils.ServerAuthenticate;

/**
 * Authenticator of the account type "org.alrelia". Adding an account opens the sign-in screen,
 * which hands its result back through the response it finds in its intent. A token missing from
 * the cache is fetched by signing in again with the stored password.
 */
public class AkiAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public AkiAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return getAuthActivityBundle(response);
    }

    /**
     * Runs off the main thread (a binder thread), so the sign-in request is made in place. The
     * token comes back under the stored account's name and type; when neither the cache nor the
     * server gives one, the sign-in screen is returned instead.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        AccountManager accountManager = AccountManager.get(mContext);
        String authToken = accountManager.peekAuthToken(account, authTokenType);

        // ServerAuthenticate gives "" for a refused sign-in and null when the request fails.
        if (TextUtils.isEmpty(authToken)) {
            String password = accountManager.getPassword(account);
            if (password != null) {
                authToken = ServerAuthenticate.userSignIn(mContext, account.name, password);
            }
        }

        if (!TextUtils.isEmpty(authToken)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        return getAuthActivityBundle(response);
    }

    /**
     * AuthActivity (an AccountAuthenticatorActivity) reads the response from this extra and
     * answers it with the bundle it sets as its result.
     */
    private Bundle getAuthActivityBundle(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(mContext, AuthActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // The account type has no features.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
