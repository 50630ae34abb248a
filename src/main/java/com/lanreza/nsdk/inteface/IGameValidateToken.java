package com.lanreza.nsdk.inteface;

/**
 * Result of checking the stored access token at the introspection endpoint.
 */
public interface IGameValidateToken {
    void onSuccessful();
    void onFailed();
}
