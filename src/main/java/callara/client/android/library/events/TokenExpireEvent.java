package callara.client.android.library.events;

import callara.client.android.library.account.Account;

public class TokenExpireEvent {
    public Account account;

    public TokenExpireEvent(Account account) {
        this.account = account;
    }
}
