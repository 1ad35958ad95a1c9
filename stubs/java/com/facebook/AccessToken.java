// Stand-in for the Facebook SDK's AccessToken: what a login hands out, tied to the account that
// signed in and the permissions it granted (the Graph stand-in answers /me from it).
package com.facebook;

import java.util.Set;

public final class AccessToken {
    final String userId;
    final String name;
    final String email;
    final Set<String> permissions;

    public AccessToken(String userId, String name, String email, Set<String> permissions) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.permissions = permissions;
    }
}
