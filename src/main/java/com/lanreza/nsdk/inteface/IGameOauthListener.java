package com.lanreza.nsdk.inteface;

/**
 * Receives the results of login and logout from NemoSDK.
 */
public interface IGameOauthListener {
    void onLoginSuccess(String accessToken, String idToken);
    void onLoginFail(String reason, String message);
    void onLogoutSuccess();
    void onLogoutFail();
}
