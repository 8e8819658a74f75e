// Stand-in for Google sign-in (play-services-auth): the consent screen; it answers at once with the user's answer that the run set, then closes.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.ArrayList;
import java.util.List;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_SCOPES = "com.google.android.gms.auth.api.signin.EXTRA_SCOPES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> scopeUris = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        boolean granted = GoogleSignIn.answerConsent(scopeUris != null ? scopeUris : new ArrayList<>());
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
