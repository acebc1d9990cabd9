// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

/** A SIP account of a Core; its registration state moves as the core and the server settle it. */
public class Account {
    private final Core core;
    private AccountParams params;
    // state: last one told to the listeners; next: the one the account is moving to (told on the next iterate).
    RegistrationState state = RegistrationState.None;
    RegistrationState next = RegistrationState.None;

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params;
    }

    public RegistrationState getState() {
        return state;
    }

    public AccountParams getParams() {
        return params;
    }

    /** Applies new params: turning registration off clears it, turning it on starts it. */
    public void setParams(AccountParams params) {
        synchronized (core) {
            boolean wasEnabled = this.params.isRegisterEnabled();
            this.params = params;
            core.accountParamsChanged(this, wasEnabled);
        }
    }
}
