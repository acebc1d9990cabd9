// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

/** A SIP address: ["Display name"] <sip:user@domain:port;transport=tcp>, made by Factory.createAddress. */
public class Address {
    private String displayName;
    private final String username;
    private final String domain;
    private final int port;
    private TransportType transport = TransportType.Udp;

    private Address(String displayName, String username, String domain, int port) {
        this.displayName = displayName;
        this.username = username;
        this.domain = domain;
        this.port = port;
    }

    /** Reads [display] <[sip:][user@]domain[:port][;transport=x]>; null when the text is no address. */
    static Address parse(String text) {
        // Parses only the forms in the comment above, by hand; Linphone's Factory.createAddress
        // uses the SDK's full SIP grammar, so some text it accepts comes out different or null
        // here (a sips: URI, for example, keeps "sips" in its username here).
        if (text == null) return null;
        String s = text.trim();
        String display = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            if (!s.endsWith(">")) return null;
            display = s.substring(0, lt).trim();
            if (display.length() >= 2 && display.startsWith("\"") && display.endsWith("\"")) {
                display = display.substring(1, display.length() - 1);
            }
            if (display.isEmpty()) display = null;
            s = s.substring(lt + 1, s.length() - 1).trim();
        }
        if (s.startsWith("sip:")) s = s.substring(4);
        String params = "";
        int semi = s.indexOf(';');
        if (semi >= 0) {
            params = s.substring(semi + 1);
            s = s.substring(0, semi);
        }
        String user = null;
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            user = s.substring(0, at);
            s = s.substring(at + 1);
            if (user.isEmpty()) return null;
        }
        int port = 0;
        int colon = s.indexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            s = s.substring(0, colon);
        }
        if (s.isEmpty() || s.contains(" ") || s.contains(":") || port < 0) return null;
        Address address = new Address(display, user, s, port);
        for (String param : params.split(";")) {
            if (!param.toLowerCase().startsWith("transport=")) continue;
            String name = param.substring("transport=".length());
            TransportType transport = null;
            for (TransportType t : TransportType.values()) {
                if (t.name().equalsIgnoreCase(name)) transport = t;
            }
            if (transport == null) return null;
            address.transport = transport;
        }
        return address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public TransportType getTransport() {
        return transport;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    /** The SIP URI alone, without the display name. */
    public String asStringUriOnly() {
        StringBuilder uri = new StringBuilder("sip:");
        if (username != null) uri.append(username).append('@');
        uri.append(domain);
        if (port > 0) uri.append(':').append(port);
        if (transport != TransportType.Udp) uri.append(";transport=").append(transport.name().toLowerCase());
        return uri.toString();
    }
}
