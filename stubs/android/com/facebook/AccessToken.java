// Stand-in for the Facebook SDK's AccessToken (a sign-in service that can't be had here): the
// permissions a sign-in granted, and the current token that logout clears.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken current;

    private final Set<String> permissions;

    public AccessToken(Collection<String> permissions) {
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /** null logs out. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
