// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

/** Credentials the core answers a server's challenge with. */
public class AuthInfo {
    private final String username;
    private final String password;
    private final String domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }
}
