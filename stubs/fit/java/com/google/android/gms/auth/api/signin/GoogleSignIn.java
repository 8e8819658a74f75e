// Stand-in for Google sign-in (play-services-auth): consent to scopes, answered by the run as the user; what is granted is kept in memory until sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoogleSignIn {

    private static final Set<Scope> granted = new HashSet<>();
    private static boolean userGrants;

    private GoogleSignIn() {
    }

    /**
     * The answer the user gives on the consent screen: grant or deny (deny until a run says)
     */
    public static synchronized void setUserGrants(boolean grants) {
        userGrants = grants;
    }

    /**
     * Consent the user gave before: the extension's scopes count as granted
     */
    public static synchronized void grant(GoogleSignInOptionsExtension extension) {
        granted.addAll(extension.getImpliedScopes());
    }

    /**
     * The consent screen's answer for these scopes, granting them when the user grants
     */
    public static synchronized boolean answerConsent(List<String> scopeUris) {
        if (userGrants) {
            for (String uri : scopeUris) {
                granted.add(new Scope(uri));
            }
        }
        return userGrants;
    }

    static synchronized void signOut() {
        granted.clear();
    }

    public static synchronized GoogleSignInAccount getAccountForExtension(Context context, GoogleSignInOptionsExtension extension) {
        return new GoogleSignInAccount(granted);
    }

    public static boolean hasPermissions(@Nullable GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return account != null && account.getGrantedScopes().containsAll(extension.getImpliedScopes());
    }

    /**
     * Shows the consent screen for the extension's scopes; its result comes back to the activity
     * under the request code
     */
    public static void requestPermissions(Activity activity, int requestCode, @Nullable GoogleSignInAccount account,
                                          GoogleSignInOptionsExtension extension) {
        ArrayList<String> scopeUris = new ArrayList<>();
        for (Scope scope : extension.getImpliedScopes()) {
            scopeUris.add(scope.getScopeUri());
        }
        Intent intent = new Intent(activity, SignInHubActivity.class)
            .putStringArrayListExtra(SignInHubActivity.EXTRA_SCOPES, scopeUris);
        activity.startActivityForResult(intent, requestCode);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
