/*
 * Keeps one AuthState per application context, read lazily from the "AuthState" preferences on the
 * first getCurrent and cached after that. replace is the only writer: it stores the JSON and swaps
 * the cache, and updateAfterRegistration goes through it. A new application context in getInstance
 * builds a fresh manager, so the cache is dropped and preferences are read again.
 */
package com.lanreza.nsdk.oidc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.RegistrationResponse;

import org.json.JSONException;

/**
 * Keeps the current AuthState of the app in SharedPreferences as its JSON, so that a later start
 * reuses the service configuration and a dynamic registration.
 */
public class AuthStateManager {
    private static final String TAG = "AuthStateManager";
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager instance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * Null until the first getCurrent; callers receive this same object, so their edits are stored
     * only through replace.
     */
    private AuthState mCurrentAuthState;

    public static synchronized AuthStateManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.mContext != appContext) {
            instance = new AuthStateManager(appContext);
        }
        return instance;
    }

    private AuthStateManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public synchronized AuthState getCurrent() {
        if (mCurrentAuthState == null) {
            mCurrentAuthState = readState();
        }
        return mCurrentAuthState;
    }

    public synchronized AuthState replace(AuthState state) {
        // The state must be non-null; apply writes later, but the cache changes at once, so
        // getCurrent sees the new state immediately.
        mPrefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
        mCurrentAuthState = state;
        return state;
    }

    /**
     * Records a successful registration; a failed one leaves the state as it is.
     */
    public synchronized AuthState updateAfterRegistration(
            RegistrationResponse response,
            AuthorizationException ex) {
        AuthState current = getCurrent();
        // On a failed registration the response is not applied and nothing is written.
        if (ex != null) {
            return current;
        }
        current.update(response);
        return replace(current);
    }

    private AuthState readState() {
        String json = mPrefs.getString(KEY_STATE, null);
        if (json == null) {
            return new AuthState();
        }
        try {
            return AuthState.jsonDeserialize(json);
        } catch (JSONException ex) {
            Log.w(TAG, "Failed to deserialize stored auth state - discarding");
            return new AuthState();
        }
    }
}
