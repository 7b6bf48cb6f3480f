package org.alrelia.account;

import android.accounts.Account;

/**
 * The app's account: the user's e-mail under the account type "org.alrelia". It parcels as a
 * plain Account.
 */
public class AkiAccount extends Account {

    public AkiAccount(String email) {
        super(email, "org.alrelia");
    }
}
