package com.lanreza.nsdk.oidc;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanreza.nsdk.inteface.IGameOauthListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared by the SDK: the game's listener, the user info of the last login and the stored
 * tokens. A token that was never stored reads as "".
 */
public class GameCommont {
    private static final String PREFS_NAME = "NemoSDK";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ID_TOKEN = "id_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";

    public static IGameOauthListener iGosuOauthListener;
    public static JSONObject userInfo;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void saveToken(Context context, String key, String token) {
        getPrefs(context).edit().putString(key, token).apply();
    }

    public static String getAccessToken(Context context) {
        return getPrefs(context).getString(KEY_ACCESS_TOKEN, "");
    }

    public static String getIdToken(Context context) {
        return getPrefs(context).getString(KEY_ID_TOKEN, "");
    }

    public static void saveAccessToken(Context context, String token) {
        saveToken(context, KEY_ACCESS_TOKEN, token);
    }

    public static void saveIdToken(Context context, String token) {
        saveToken(context, KEY_ID_TOKEN, token);
    }

    public static void saveRefreshToken(Context context, String token) {
        saveToken(context, KEY_REFRESH_TOKEN, token);
    }

    public static void clearAccessToken(Context context) {
        getPrefs(context).edit().remove(KEY_ACCESS_TOKEN).apply();
    }

    /**
     * Copies the tokens of a token response into SdkConfig. The access token is required; a
     * response may lack the id or refresh token.
     */
    public static void loadInfoAuth(JSONObject tokenResponse) throws JSONException {
        SdkConfig config = SdkConfig.getInstance();
        config.accessToken = tokenResponse.getString(KEY_ACCESS_TOKEN);
        config.idToken = tokenResponse.optString(KEY_ID_TOKEN, "");
        config.refreshToken = tokenResponse.optString(KEY_REFRESH_TOKEN, "");
    }

    public static void loadInfoUser(JSONObject userInfo) {
        GameCommont.userInfo = userInfo;
    }

    public static void clearInfoAuth() {
        SdkConfig config = SdkConfig.getInstance();
        config.accessToken = null;
        config.idToken = null;
        config.refreshToken = null;
        userInfo = null;
    }
}
