/*
 * Drives the app's account screens under Robolectric against the HTTP server that StubServer
 * starts. It covers sign-in, sign-up, password restore, the bound authenticator service and
 * log-out. Results are checked through AccountManager state, the drawer header and the message
 * views. openAuth builds a fresh MainActivity, keeps it in the main field and taps the drawer's
 * login button to reach AuthActivity, so header() and later checks read that same activity. Server
 * replies arrive asynchronously, so each form helper hides its result view first and then polls
 * with StubServer.waitFor until a message, a success view or finishing shows up.
 */
package org.alrelia;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.alrelia.account.AuthenticatorService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6, 7, 8 and 17 and log out: sign in, sign up, restore password, the account authenticator,
 * against the stand-in server. The server keeps its users for the whole test JVM, so new users get
 * unique names.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Set by each openAuth call and read by header() and the drawer and settings checks, so it is
     * null in a test until openAuth has run.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Called before every test so that the server answers before any activity sends a request.
        StubServer.start();
    }

    @Test
    public void signInFromTheDrawerAddsTheAccountAndShowsTheUser() throws Exception {
        // With GET_ACCOUNTS already held, the login click goes straight to the server instead of
        // requesting the permission, as the next test does.
        grantAccounts();
        AuthActivity auth = openAuth();
        signIn(auth, "reader", "secret1");

        assertTrue(auth.isFinishing());
        AccountManager am = AccountManager.get(main);
        // Index 0 assumes that the sign-in just done added the only account of this type.
        Account account = am.getAccountsByType("org.alrelia")[0];
        assertEquals("reader@example.com", account.name);
        // Only the leading letter of the token the server issued is checked.
        assertTrue(am.peekAuthToken(account, "org.alrelia").startsWith("t"));
        // The login and the numeric id are kept as user data on the account under userName and
        // userId, next to the token.
        assertEquals("reader", am.getUserData(account, "userName"));
        assertEquals("1", am.getUserData(account, "userId"));
        // header() returns the texts of the drawer header in view order, here the login followed
        // by the email.
        assertEquals(Arrays.asList("reader", "reader@example.com"), header());
    }

    @Test
    public void signInChecksFieldsAsksPermissionAndShowsTheServersRefusal() throws Exception {
        AuthActivity auth = openAuth();
        EditText login = auth.findViewById(R.id.email);
        EditText password = auth.findViewById(R.id.password);
        // The first click has both fields empty and only the login error is asserted; the password
        // error is asserted after a login is typed, which follows the order in which the form
        // checks its fields.
        auth.findViewById(R.id.login_btn).performClick();
        assertEquals(auth.getString(R.string.email_login_field_empty), String.valueOf(login.getError()));
        login.setText("reader");
        auth.findViewById(R.id.login_btn).performClick();
        assertEquals(auth.getString(R.string.password_field_empty), String.valueOf(password.getError()));

        password.setText("wrong1");
        auth.findViewById(R.id.login_btn).performClick();
        // GET_ACCOUNTS is not held in this test, so a valid form makes the activity show a toast
        // and request the permission with request code 4 instead of contacting the server.
        assertEquals(auth.getString(R.string.account_permission_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(4, shadowOf(auth).getLastRequestedPermission().requestCode);

        grantAccounts();
        // Replays the permission dialog's answer by hand with the same request code 4 and grant
        // result 0, which is PackageManager.PERMISSION_GRANTED, after the shadow application
        // really holds the permission.
        auth.onRequestPermissionsResult(4, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{0});
        TextView message = auth.findViewById(R.id.message_block);
        // The refusal comes back asynchronously, so this waits until the message block is made
        // visible.
        StubServer.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Wrong login or password.", message.getText().toString());
        assertFalse(auth.isFinishing());
        // A refused sign-in must leave AccountManager empty and the activity open.
        assertEquals(0, AccountManager.get(main).getAccounts().length);
    }

    @Test
    public void signUpCreatesAUserWhoCanSignIn() throws Exception {
        grantAccounts();
        AuthActivity auth = openAuth();
        // A fresh login per run, because users created here stay on the server between tests.
        String login = uniqueLogin();
        SignUpActivity signUp = openFrom(auth, R.id.sign_up_btn, SignUpActivity.class);

        // A taken login with a new email, then a new login with a taken email, tests each
        // uniqueness check on its own; only the third call, with both values new, succeeds.
        assertEquals(auth.getString(R.string.login_or_email_already_exists),
                signUp(signUp, "reader", login + "@mail.example"));
        assertEquals(auth.getString(R.string.login_or_email_already_exists),
                signUp(signUp, login, "reader@example.com"));
        assertEquals(String.format(auth.getString(R.string.successfully_sent_sign_up_data), login + "@mail.example"),
                signUp(signUp, login, login + "@mail.example"));

        // signUp always sets the password passw1, and the AuthActivity that opened the sign-up
        // screen is still open, so the new user signs in there.
        signIn(auth, login, "passw1");
        assertTrue(auth.isFinishing());
        assertEquals(Arrays.asList(login, login + "@mail.example"), header());
    }

    @Test
    public void signUpChecksEachField() throws Exception {
        // Built on its own with no server, because every case below fails a local check before
        // anything is sent.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        int[] fields = {R.id.sign_up_login, R.id.sign_up_email, R.id.sign_up_password, R.id.sign_up_confirm};
        // The logins abc (3 characters) and abcdefghijklmnopqrstu (21 characters) fall just
        // outside the accepted range from below and from above, while abcd (4 characters) passes
        // and lets the later fields be checked.
        Object[][] cases = {
                {new String[]{"", "", "", ""}, 0, R.string.login_field_empty},
                {new String[]{"abc", "", "", ""}, 0, R.string.login_length_less_than_four_or_more_than_twenty},
                {new String[]{"abcdefghijklmnopqrstu", "", "", ""}, 0, R.string.login_length_less_than_four_or_more_than_twenty},
                {new String[]{"abcd", "abcd@", "", ""}, 1, R.string.wrong_email_address},
                {new String[]{"abcd", "abcd@mail.example", "", ""}, 2, R.string.password_field_empty},
                {new String[]{"abcd", "abcd@mail.example", "12345", ""}, 2, R.string.password_length_less_than_six},
                {new String[]{"abcd", "abcd@mail.example", "123456", "123457"}, 3, R.string.passwords_do_not_match},
        };
        assertFieldChecks(signUp, fields, R.id.submit_sign_up, cases);
        // No case passes every check, so the form block is still shown afterwards.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.sign_up_block).getVisibility());
    }

    @Test
    public void restorePasswordSetsANewPasswordForAKnownEmail() throws Exception {
        grantAccounts();
        AuthActivity auth = openAuth();
        String login = uniqueLogin();
        // The email must exist on the server before it can be restored, so a user is signed up
        // first.
        assertEquals(String.format(auth.getString(R.string.successfully_sent_sign_up_data), login + "@mail.example"),
                signUp(openFrom(auth, R.id.sign_up_btn, SignUpActivity.class), login, login + "@mail.example"));
        RestorePasswordActivity restore = openFrom(auth, R.id.forget_password_btn, RestorePasswordActivity.class);

        // Putting no in front of the login gives an email that was never registered.
        assertEquals(auth.getString(R.string.account_does_not_exists), restore(restore, "no" + login + "@mail.example"));
        assertEquals(String.format(auth.getString(R.string.password_restore_success), login + "@mail.example"),
                restore(restore, login + "@mail.example"));

        // The old password passw1 is now refused, so the activity stays open; the new password
        // newpass1 from restore() then finishes it.
        signIn(auth, login, "passw1");
        assertFalse(auth.isFinishing());
        signIn(auth, login, "newpass1");
        assertTrue(auth.isFinishing());
    }

    @Test
    public void restorePasswordChecksEachField() throws Exception {
        RestorePasswordActivity restore = Robolectric.buildActivity(RestorePasswordActivity.class).setup().get();
        int[] fields = {R.id.restore_pwd_email, R.id.new_password, R.id.new_password_confirm};
        // Unlike sign-up, an empty email here is reported as a wrong address and not as an empty
        // field.
        Object[][] cases = {
                {new String[]{"", "", ""}, 0, R.string.wrong_email_address},
                {new String[]{"abcd@mail.example", "", ""}, 1, R.string.password_field_empty},
                {new String[]{"abcd@mail.example", "12345", ""}, 1, R.string.password_length_less_than_six},
                {new String[]{"abcd@mail.example", "123456", "1234567"}, 2, R.string.passwords_do_not_match},
        };
        assertFieldChecks(restore, fields, R.id.submit_restore_password, cases);
        // The restore form block stays visible because every case stops at a local check.
        assertEquals(View.VISIBLE, restore.findViewById(R.id.restore_password_block).getVisibility());
    }

    /**
     * The host's AccountManager (ShadowAccountManager) does not bind authenticators, so this binds
     * the manifest's authenticator service and calls it as the system's AccountManager does.
     */
    @Test
    public void authenticatorAddsAccountsThroughAuthActivityAndSignsInAgainForAToken() throws Exception {
        grantAccounts();
        // The IAccountAuthenticator calls below come from this process instead of the system, so
        // the app is given ACCOUNT_MANAGER as well as GET_ACCOUNTS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        List<android.content.pm.ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage("org.alrelia"), 0);
        // The manifest must declare the authenticator service for the authenticator intent within
        // package org.alrelia; get(0) takes the first match.
        assertEquals(AuthenticatorService.class.getName(), services.get(0).serviceInfo.name);
        // The service is created and bound in-process, and asInterface wraps its binder so that
        // the calls below reach the authenticator directly.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                .buildService(AuthenticatorService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // A one-element array lets the anonymous callback store the latest result Bundle, and lets
        // the test reset it to null.
        final Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle bundle) { result[0] = bundle; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { }
        };

        // addAccount cannot finish by itself, so its result holds KEY_INTENT for AuthActivity and
        // no account yet.
        authenticator.addAccount(response, "org.alrelia", null, null, new Bundle());
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        // Signing in through the activity started from that intent sends a second result through
        // the same response, which replaces result[0] with the account name and token.
        signIn(Robolectric.buildActivity(AuthActivity.class, intent).setup().get(), "aigerim", "tulip2024");
        assertEquals("aigerim@example.com", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        String token = result[0].getString(AccountManager.KEY_AUTHTOKEN);
        assertTrue(token.startsWith("t"));

        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = am.getAccountsByType("org.alrelia")[0];
        // Invalidating removes the cached token, so getAuthToken has to sign in to the server
        // again; clearing result[0] makes sure the assertions read the new answer.
        am.invalidateAuthToken("org.alrelia", token);
        result[0] = null;
        authenticator.getAuthToken(response, account, "org.alrelia", new Bundle());
        // The repeated sign-in returns the same token for this user, together with the account
        // type.
        assertEquals(token, result[0].getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("org.alrelia", result[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void logOutFromSettingsRemovesTheAccount() throws Exception {
        grantAccounts();
        signIn(openAuth(), "aigerim", "tulip2024");
        NavigationView nav = main.findViewById(R.id.navigation_drawer);
        // Choosing the settings item only starts SettingsActivity; the test builds it from that
        // started intent.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.drawer_item_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // While signed in, the log-out preference shows the login as its summary.
        assertEquals("aigerim", prefs.findPreference("pref_logout").getSummary());

        prefs.findPreference("pref_logout").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Log-out completes asynchronously, and the drawer header gets its login button back only
        // when it does, so this waits for the button.
        StubServer.waitFor(() -> nav.getHeaderView(0).findViewById(R.id.nav_drawer_header_login_btn) != null);
        assertArrayEquals(new Account[0], AccountManager.get(main).getAccounts());
        // After log-out the preference is removed from the screen and no longer just hidden.
        assertNull(prefs.findPreference("pref_logout"));
        assertTrue(header().contains(main.getString(R.string.sign_in)));
    }

    @Test
    public void drawerRefreshesKeepOneAccountListener() throws Exception {
        grantAccounts();
        signIn(openAuth(), "reader", "secret1");
        main.updateNavDrawerLayout();
        main.updateNavDrawerLayout();
        // Two further refreshes still leave one AccountManager listener, so updateNavDrawerLayout
        // does not add a new listener on each call.
        assertEquals(1, shadowOf(AccountManager.get(AkiApp.getInstance())).getListeners().size());
    }

    /**
     * Counter that makes two logins created in the same millisecond still differ.
     */
    private static int seq;

    private static String uniqueLogin() {
        // For example, a clock of 1700000012345 ms gives 12345 (the value modulo 100000000) and,
        // with seq 0, the login u123450; the result has at most 8 digits from the clock after the
        // u.
        return "u" + (System.currentTimeMillis() % 100000000) + (seq++);
    }

    private static void grantAccounts() {
        // Grants on the shadow application, so the check holds for every activity built afterwards
        // in the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    private List<String> header() {
        NavigationView nav = main.findViewById(R.id.navigation_drawer);
        // Exactly one header view is expected; a refresh that left an extra header would fail
        // here.
        assertEquals(1, nav.getHeaderCount());
        return StubServer.texts(nav.getHeaderView(0));
    }

    private AuthActivity openAuth() {
        // Each call replaces main, so any activity from an earlier call is no longer used.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.navigation_drawer);
        nav.getHeaderView(0).findViewById(R.id.nav_drawer_header_login_btn).performClick();
        // Robolectric does not launch the started intent, so the AuthActivity is built from it by
        // hand.
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static <T extends Activity> T openFrom(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The tapped button must have started the expected activity class; otherwise the test
        // fails here and not inside the caller.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void signIn(AuthActivity auth, String login, String password) throws Exception {
        TextView message = auth.findViewById(R.id.message_block);
        // Hiding the message first keeps the wait below from returning on a message left by an
        // earlier attempt on the same activity.
        message.setVisibility(View.GONE);
        ((EditText) auth.findViewById(R.id.email)).setText(login);
        ((EditText) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.login_btn).performClick();
        // Returns on either outcome: success finishes the activity, and a refusal shows the
        // message block.
        StubServer.waitFor(() -> auth.isFinishing() || message.getVisibility() == View.VISIBLE);
    }

    /** Submits the form with password "passw1"; the text then shown (error or success). */
    private static String signUp(SignUpActivity activity, String login, String email) throws Exception {
        // Password and confirmation are both passw1, so only the login and email decide the
        // server's answer.
        return submit(activity, new int[]{R.id.sign_up_login, R.id.sign_up_email, R.id.sign_up_password, R.id.sign_up_confirm},
                new String[]{login, email, "passw1", "passw1"}, R.id.submit_sign_up, R.id.sign_up_msg, R.id.successfully_sign_up_view);
    }

    /** Submits the form with the new password "newpass1"; the text then shown (error or success). */
    private static String restore(RestorePasswordActivity activity, String email) throws Exception {
        // The new password and its confirmation match, so only whether the email is known decides
        // the answer.
        return submit(activity, new int[]{R.id.restore_pwd_email, R.id.new_password, R.id.new_password_confirm},
                new String[]{email, "newpass1", "newpass1"}, R.id.submit_restore_password, R.id.restore_password_msg,
                R.id.successfully_restored_password);
    }

    private static String submit(Activity activity, int[] fields, String[] values, int button, int messageId, int successId)
            throws Exception {
        TextView message = activity.findViewById(messageId);
        TextView success = activity.findViewById(successId);
        // Only the error view is reset; once the success view is visible, later calls on the same
        // activity will read it.
        message.setVisibility(View.GONE);
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        activity.findViewById(button).performClick();
        // Waits for either view; the error view is checked first below, so it wins if both are
        // visible.
        StubServer.waitFor(() -> message.getVisibility() == View.VISIBLE || success.getVisibility() == View.VISIBLE);
        return (message.getVisibility() == View.VISIBLE ? message : success).getText().toString();
    }

    /** Each case: the field values, the index of the field that gets the error, and the error. */
    private static void assertFieldChecks(Activity activity, int[] fields, int button, Object[][] cases) {
        for (Object[] c : cases) {
            for (int i = 0; i < fields.length; i++) {
                EditText field = activity.findViewById(fields[i]);
                // Errors from the previous case are cleared, otherwise a stale error would fail
                // the null checks for fields this case does not flag.
                field.setError(null);
                field.setText(((String[]) c[0])[i]);
            }
            activity.findViewById(button).performClick();
            for (int i = 0; i < fields.length; i++) {
                CharSequence error = ((EditText) activity.findViewById(fields[i])).getError();
                // Only the field at index c[1] may carry the error c[2], and every other field
                // must have none; for example, the case with email abcd@ expects
                // wrong_email_address on index 1 and null on indexes 0, 2 and 3.
                assertEquals(i == (int) c[1] ? activity.getString((int) c[2]) : null, error == null ? null : error.toString());
            }
        }
    }
}
