// Stand-in for Google sign-in (play-services-auth): what an API adds to sign-in: the scopes it needs.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public interface GoogleSignInOptionsExtension {
    List<Scope> getImpliedScopes();
}
