// Stand-in for Google sign-in (play-services-auth): sign-in options; the extensions they carry ask for nothing more here.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder addExtension(GoogleSignInOptionsExtension extension) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
