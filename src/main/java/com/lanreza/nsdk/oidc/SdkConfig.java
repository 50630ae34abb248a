package com.lanreza.nsdk.oidc;

/**
 * Tokens of the last token response, shared by the whole SDK.
 */
public class SdkConfig {
    private static SdkConfig instance;

    public String accessToken;
    public String idToken;
    public String refreshToken;

    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }
}
