/*
 * Wraps a NemoSDK instance behind static methods. NemoInitSDK creates the SDK with a listener, and
 * the On* methods forward activity lifecycle events to it. NemoLogin and NemoLogout store a
 * one-shot Callback and start the flow. The listener passes each result to the stored callback and
 * then clears it, so a callback fires at most once. Every method other than NemoInitSDK does
 * nothing until NemoInitSDK has run.
 */
package com.melnelor.nemosdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.lanreza.nsdk.inteface.IGameOauthListener;
import com.lanreza.nsdk.oidc.NemoSDK;

public class NemoPlugin {
  private static NemoSDK nemoSDK;
  private static Activity activity;
  private static Callback onLoginCallback;
  private static Callback onLogoutCallback;

  public static void NemoInitSDK(final Activity activity) {
    NemoPlugin.activity = activity;
    nemoSDK = new NemoSDK();
    nemoSDK.sdkInitialize(activity, new IGameOauthListener() {
      @Override
      public void onLoginSuccess(String accessToken, String idToken) {
        // Success is reported as access token, id token and the SDK's user info through
        // OnMessage3, in that order.
        String userInfo = nemoSDK.getUserInfo();
        Log.d("MelneLor", "8=======D~~~ Nemo Login Successful | user_info= " + userInfo);
        if (onLoginCallback != null) {
          onLoginCallback.OnMessage3(accessToken, idToken, userInfo);
          onLoginCallback = null;
        }
      }

      @Override
      public void onLoginFail(String reason, String message) {
        Log.d("MelneLor", "8=======D~~~ Nemo Login Failed");
        if (onLoginCallback != null) {
          // Failure passes reason first and message second.
          onLoginCallback.OnMessage2(reason, message);
          onLoginCallback = null;
        }
      }

      @Override
      public void onLogoutSuccess() {
        Log.d("MelneLor", "8=======D~~~ Nemo Logout Successful");
        if (onLogoutCallback != null) {
          // Logout results are a flag string through OnMessage1: "1" for success, "0" for failure.
          onLogoutCallback.OnMessage1("1");
          onLogoutCallback = null;
        }
      }

      @Override
      public void onLogoutFail() {
        Log.d("MelneLor", "8=======D~~~ Nemo Logout Failed");
        if (onLogoutCallback != null) {
          onLogoutCallback.OnMessage1("0");
          onLogoutCallback = null;
        }
      }
    });
    Log.d("MelneLor", "8=======D~~~ Init Nemo SDK");
  }

  public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
    if (nemoSDK != null) {
      nemoSDK.onActivityResult(requestCode, resultCode, data);
    }
  }

  public static void OnStart() {
    if (nemoSDK != null) {
      nemoSDK.onStart();
    }
  }

  public static void OnStop() {
    if (nemoSDK != null) {
      nemoSDK.onStop();
    }
  }

  public static void OnDestroy() {
    if (nemoSDK != null) {
      nemoSDK.onDestroy();
    }
  }

  public static void NemoLogin(Callback callback) {
    if (nemoSDK != null) {
      Log.d("MelneLor", "8=======D~~~ Begin Nemo Login");
      // Calling NemoLogin again before a result arrives replaces the stored callback, so only the
      // latest caller hears the outcome.
      onLoginCallback = callback;
      nemoSDK.login();
    }
  }

  public static void NemoLogout(Callback callback) {
    if (nemoSDK != null) {
      Log.d("MelneLor", "8=======D~~~ Begin Nemo Logout");
      // Same rule as login: a newer NemoLogout replaces any pending logout callback.
      onLogoutCallback = callback;
      nemoSDK.logout();
    }
  }
}
