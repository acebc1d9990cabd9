/*
 * Holds a fixed set of two host names exposed through getHosts; every call returns the same Set
 * object.
 */
package alerts;

import kotlin.collections.SetsKt;

import java.util.Set;

public final class AllowedHosts {
    public static final AllowedHosts instance = new AllowedHosts();
    public static final Set<String> hosts = SetsKt.setOf(new String[]{"account.service.example", "dashboard.service.example"});

    public final Set<String> getHosts() {
        return hosts;
    }
}
