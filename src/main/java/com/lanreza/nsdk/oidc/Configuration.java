/*
 * Reads res/raw/auth_config.json once, in the constructor, checking keys in a fixed order and
 * stopping at the first bad one. Instead of throwing, the message goes into mConfigError, so
 * callers check isValid before using getters, and fields after the failing key stay null.
 * hasConfigurationChanged compares the raw text with the copy acceptConfiguration saved in the
 * "config" preferences, so callers can tell whether state stored under an older file still fits.
 * getConnectionBuilder picks the HTTP connection factory from https_required.
 */
package com.lanreza.nsdk.oidc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.lanreza.nsdk.R;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's settings, read from res/raw/auth_config.json. A value the flow needs that is missing or
 * not a URI makes the configuration invalid, and getConfigurationError names it.
 */
public class Configuration {
    private static final String PREFS_NAME = "config";
    private static final String KEY_LAST_CONFIG = "lastConfig";

    private static Configuration instance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * Exact file text, so even a whitespace edit counts as a change; left null only if reading the
     * resource fails.
     */
    private String mConfigJson;
    /**
     * Null means valid; otherwise the message of the first failed check.
     */
    private String mConfigError;

    private String mClientId;
    private String mScope;
    private Uri mRedirectUri;
    private Uri mDiscoveryUri;
    private Uri mAuthEndpointUri;
    private Uri mTokenEndpointUri;
    private Uri mRegistrationEndpointUri;
    private Uri mEndSessionEndpoint;
    private Uri mUserInfoEndpointUri;
    private Uri mTokenRevocationEndpoint;
    private Uri mTokenIntrospectionEndpoint;
    private boolean mHttpsRequired;

    public static synchronized Configuration getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity, so a new application context, as in a new Robolectric test, gets a
        // freshly read configuration.
        if (instance == null || instance.mContext != appContext) {
            instance = new Configuration(appContext);
        }
        return instance;
    }

    private Configuration(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Errors are kept, not thrown, so getInstance always returns an instance.
        try {
            readConfiguration();
        } catch (InvalidConfigurationException ex) {
            mConfigError = ex.getMessage();
        }
    }

    public boolean isValid() {
        return mConfigError == null;
    }

    public String getConfigurationError() {
        return mConfigError;
    }

    /**
     * Whether the file differs from the one last accepted on this device.
     */
    public boolean hasConfigurationChanged() {
        // A file never accepted reads back as null, which never equals the text, so a first start
        // counts as changed.
        return !mConfigJson.equals(mPrefs.getString(KEY_LAST_CONFIG, null));
    }

    public void acceptConfiguration() {
        mPrefs.edit().putString(KEY_LAST_CONFIG, mConfigJson).apply();
    }

    public String getClientId() {
        return mClientId;
    }

    public String getScope() {
        return mScope;
    }

    public Uri getRedirectUri() {
        return mRedirectUri;
    }

    public Uri getDiscoveryUri() {
        return mDiscoveryUri;
    }

    public Uri getAuthEndpointUri() {
        return mAuthEndpointUri;
    }

    public Uri getTokenEndpointUri() {
        return mTokenEndpointUri;
    }

    public Uri getRegistrationEndpointUri() {
        return mRegistrationEndpointUri;
    }

    public Uri getEndSessionEndpoint() {
        return mEndSessionEndpoint;
    }

    public Uri getUserInfoEndpointUri() {
        return mUserInfoEndpointUri;
    }

    public Uri getTokenRevocationEndpoint() {
        return mTokenRevocationEndpoint;
    }

    public Uri getTokenIntrospectionEndpoint() {
        return mTokenIntrospectionEndpoint;
    }

    /**
     * AppAuth's https-only builder, unless the file sets https_required to false; then http URLs
     * are opened too, for a provider on this machine.
     */
    public ConnectionBuilder getConnectionBuilder() {
        if (mHttpsRequired) {
            return DefaultConnectionBuilder.INSTANCE;
        }
        // Opens whatever URL it is given with a plain HttpURLConnection, so http works too; the
        // cast expects an http or https URI.
        return uri -> (HttpURLConnection) new URL(uri.toString()).openConnection();
    }

    private void readConfiguration() throws InvalidConfigurationException {
        JSONObject json;
        try (InputStream in = mContext.getResources().openRawResource(R.raw.auth_config)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte file takes reads of
            // 1024, 1024 and 452.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            mConfigJson = out.toString("UTF-8");
            json = new JSONObject(mConfigJson);
        } catch (IOException ex) {
            // Both failures become InvalidConfigurationException so the constructor's single catch
            // records them.
            throw new InvalidConfigurationException("Failed to read configuration: " + ex.getMessage());
        } catch (JSONException ex) {
            throw new InvalidConfigurationException("Unable to parse configuration: " + ex.getMessage());
        }

        mClientId = optString(json, "client_id");
        // Each required key throws in turn, so with several keys absent only the first in this
        // order is reported.
        mScope = requiredString(json, "authorization_scope");
        mRedirectUri = requiredUri(json, "redirect_uri");
        mDiscoveryUri = optUri(json, "discovery_uri");
        // The authorization endpoint is required only without a discovery URI; with one, it may be
        // absent and stays null.
        if (mDiscoveryUri == null) {
            mAuthEndpointUri = requiredUri(json, "authorization_endpoint_uri");
        } else {
            mAuthEndpointUri = optUri(json, "authorization_endpoint_uri");
        }
        mTokenEndpointUri = requiredUri(json, "token_endpoint_uri");
        mRegistrationEndpointUri = optUri(json, "registration_endpoint_uri");
        mEndSessionEndpoint = optUri(json, "end_session_endpoint_uri");
        mUserInfoEndpointUri = requiredUri(json, "user_info_endpoint_uri");
        mTokenRevocationEndpoint = requiredUri(json, "token_revocation_endpoint_uri");
        mTokenIntrospectionEndpoint = requiredUri(json, "token_introspection_endpoint_uri");
        // An absent key means true, the https-only builder.
        mHttpsRequired = json.optBoolean("https_required", true);
    }

    private static String optString(JSONObject json, String name) {
        // A missing key yields "" and whitespace is trimmed, so "  " counts as not specified.
        String value = json.optString(name).trim();
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static String requiredString(JSONObject json, String name)
            throws InvalidConfigurationException {
        String value = optString(json, name);
        if (value == null) {
            throw new InvalidConfigurationException(name + " is required but not specified");
        }
        return value;
    }

    private static Uri optUri(JSONObject json, String name) throws InvalidConfigurationException {
        String value = optString(json, name);
        if (value == null) {
            return null;
        }
        // Uri.parse does not validate; only a scheme is demanded, so "example.com/cb" fails while
        // "myapp:/cb" passes.
        Uri uri = Uri.parse(value);
        if (uri.getScheme() == null) {
            throw new InvalidConfigurationException(name + " must be a URI");
        }
        return uri;
    }

    private static Uri requiredUri(JSONObject json, String name)
            throws InvalidConfigurationException {
        // Called only for its exception; the value is read again by optUri, which also checks the
        // scheme.
        requiredString(json, name);
        return optUri(json, name);
    }

    private static final class InvalidConfigurationException extends Exception {
        InvalidConfigurationException(String reason) {
            super(reason);
        }
    }
}
