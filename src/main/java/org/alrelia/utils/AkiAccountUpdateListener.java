/*
 * Looks through the updated account list for an account of type "org.alrelia", and if none is
 * present clears the app's user data through AkiApp with a flag of true. Any exception is printed
 * and ignored.
 */
package org.alrelia.utils;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;

import org.alrelia.AkiApp;

public class AkiAccountUpdateListener implements OnAccountsUpdateListener {

    @Override
    public void onAccountsUpdated(Account[] accounts) {

        Account account = null;

        try {
            for (Account acc : accounts) {
                if (acc.type.equals("org.alrelia")) {
                    account = acc;
                }
            }

            if (account == null) {
                AkiApp.getInstance().setUserData(null, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
