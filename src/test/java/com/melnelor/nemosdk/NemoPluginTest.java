/*
 * Drives NemoPlugin end to end under Robolectric: each test runs a provider on PROVIDER_PORT,
 * starts GameActivity through UnityHostExample, and plays the browser by feeding OnActivityResult
 * the redirect that signIn gets. State carries between steps through SharedPreferences (accepted
 * config, stored AuthState, tokens), which is how reuse, a second login and logout are observed.
 * Callback messages are compared as strings, so codes such as "104" are checked as text.
 */
package com.melnelor.nemosdk;

import static com.melnelor.nemosdk.UnityHostExample.PROVIDER_PORT;
import static com.melnelor.nemosdk.UnityHostExample.idleUntil;
import static com.melnelor.nemosdk.UnityHostExample.login;
import static com.melnelor.nemosdk.UnityHostExample.logout;
import static com.melnelor.nemosdk.UnityHostExample.requestOf;
import static com.melnelor.nemosdk.UnityHostExample.signIn;
import static com.melnelor.nemosdk.UnityHostExample.startGame;
import static com.melnelor.nemosdk.UnityHostExample.startedAuthorization;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanreza.nsdk.oidc.AuthStateManager;
import com.lanreza.nsdk.oidc.Configuration;
import com.lanreza.nsdk.oidc.NemoSDK;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import provider.IdentityProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class NemoPluginTest {
    private IdentityProviderStandIn provider;

    @Before
    public void startProvider() throws Exception {
        // A fresh provider per test; tests that stop it start it again before @After stops it once
        // more.
        provider = IdentityProviderStandIn.start(PROVIDER_PORT);
    }

    @After
    public void stopProvider() {
        provider.stop();
    }

    @Test
    public void initPreparesThePkceRequestFromTheConfigFile() throws Exception {
        Activity activity = startGame().get();
        NemoPlugin.NemoLogin(new UnityHostExample.PrintingCallback());

        // The authorization is started on the main looper, so the test polls for it instead of
        // reading it at once.
        ShadowActivity.IntentForResult started = idleUntil(() -> startedAuthorization(activity));
        // Tests hand this same code back to OnActivityResult so the result reaches the login flow.
        assertEquals(100, started.requestCode);
        assertEquals("net.openid.appauth.AuthorizationManagementActivity",
                started.intent.getComponent().getClassName());
        AuthorizationRequest request = requestOf(started);
        assertEquals("nemo-game", request.clientId);
        assertEquals(Uri.parse("com.lanreza.nsdk:/oauth2redirect"), request.redirectUri);
        assertEquals("openid profile email", request.scope);
        assertEquals("S256", request.codeVerifierChallengeMethod);
        // Taken from auth_config.json; its port matches PROVIDER_PORT.
        assertEquals("http://localhost:8423/authorize",
                request.configuration.authorizationEndpoint.toString());
    }

    @Test
    public void storedAuthStateIsReusedUntilTheConfigFileChanges() throws Exception {
        // This endpoint is never contacted; the URI only shows which configuration built the
        // request.
        Uri stale = Uri.parse("http://localhost:1/stale");
        AuthState staleState = new AuthState(new AuthorizationServiceConfiguration(stale, stale));

        // The same file as last accepted: the stored service configuration is reused.
        Configuration.getInstance(RuntimeEnvironment.getApplication()).acceptConfiguration();
        // With the current file accepted, storing the stale state now lets the next init read it
        // back and use its endpoint.
        AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).replace(staleState);
        Activity activity = startGame().get();
        NemoPlugin.NemoLogin(new UnityHostExample.PrintingCallback());
        assertEquals(stale, requestOf(idleUntil(() -> startedAuthorization(activity)))
                .configuration.authorizationEndpoint);

        // A file that differs from the accepted one discards the stored state.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().clear().commit();
        // Clearing the "config" preferences removed the accepted copy, so the same file now counts
        // as changed; the stale state is stored again so only that check explains the new
        // endpoint.
        AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).replace(staleState);
        Activity changed = startGame().get();
        NemoPlugin.NemoLogin(new UnityHostExample.PrintingCallback());
        // The request uses the file's endpoint instead of the stored one.
        assertEquals(Uri.parse("http://localhost:8423/authorize"),
                requestOf(idleUntil(() -> startedAuthorization(changed))).configuration.authorizationEndpoint);
    }

    @Test
    public void firstLoginExchangesTheCodeAndReportsTokensAndUserInfo() throws Exception {
        Activity activity = startGame().get();
        // Set up again and log in at once, before that set-up's work reaches the main thread.
        NemoPlugin.NemoInitSDK(activity);

        // Starts while the second NemoInitSDK may still be pending on the main looper.
        List<String> message = login(activity, "alice");

        // Access token, id token and user info JSON, in that order.
        assertEquals(3, message.size());
        assertEquals(NemoSDK.getCurrentAccessToken(), message.get(0));
        // At least two dot-separated parts, as a JWT has: "h.p.s" splits into 3.
        assertTrue(message.get(1).split("\\.").length >= 2);
        JSONObject userInfo = new JSONObject(message.get(2));
        assertEquals("alice", userInfo.getString("name"));
        // getUserInfo returns the same JSON text that the third message carried.
        assertEquals(userInfo.toString(), new NemoSDK().getUserInfo());
        assertEquals("1.0.3", new NemoSDK().verssion());
    }

    @Test
    public void secondLoginChecksTheStoredTokenBeforeTheBrowser() throws Exception {
        Activity activity = startGame().get();
        String accessToken = login(activity, "alice").get(0);

        // Active at the provider: no browser, the same token and the user info again.
        UnityHostExample.PrintingCallback again = new UnityHostExample.PrintingCallback();
        // The stored token is checked first; because the provider still knows it, no authorization
        // activity is started.
        NemoPlugin.NemoLogin(again);
        assertEquals(accessToken, again.await().get(0));
        assertNull(startedAuthorization(activity));

        // A provider that no longer knows the token: the browser flow starts.
        provider.stop();
        // A new provider instance does not know tokens issued by the old one, so the check fails
        // and login falls back to the browser.
        provider = IdentityProviderStandIn.start(PROVIDER_PORT);
        NemoPlugin.NemoLogin(new UnityHostExample.PrintingCallback());
        assertEquals(100, idleUntil(() -> startedAuthorization(activity)).requestCode);
    }

    @Test
    public void loginErrorsAreReportedWithTheirCodes() throws Exception {
        Activity activity = startGame().get();

        UnityHostExample.PrintingCallback cancelled = new UnityHostExample.PrintingCallback();
        NemoPlugin.NemoLogin(cancelled);
        ShadowActivity.IntentForResult started = idleUntil(() -> startedAuthorization(activity));
        // Cancelling gives "Cancelled" with code "104".
        NemoPlugin.OnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Cancelled", "104"), cancelled.await());

        UnityHostExample.PrintingCallback unreachable = new UnityHostExample.PrintingCallback();
        NemoPlugin.NemoLogin(unreachable);
        started = idleUntil(() -> startedAuthorization(activity));
        // signIn needs the provider to get the redirect; stopping it only afterwards makes the
        // code exchange fail, reported as "error code" with "100".
        Intent result = signIn(started, "alice");
        provider.stop();
        NemoPlugin.OnActivityResult(started.requestCode, Activity.RESULT_OK, result);
        assertEquals(Arrays.asList("error code", "100"), unreachable.await());
        provider = IdentityProviderStandIn.start(PROVIDER_PORT);
    }

    @Test
    public void logoutRevokesAndClearsTheStoredTokens() throws Exception {
        Activity activity = startGame().get();
        login(activity, "alice");

        // Logout reports "1"; the stored access token then reads as "" and user info is cleared.
        assertEquals(Arrays.asList("1"), logout());
        assertEquals("", NemoSDK.getCurrentAccessToken());
        assertNull(new NemoSDK().getUserInfo());

        // Nothing stored: reported as done with no request.
        provider.stop();
        // With nothing stored, "1" comes back although the provider is down, so no request is
        // made.
        assertEquals(Arrays.asList("1"), logout());

        provider = IdentityProviderStandIn.start(PROVIDER_PORT);
        login(activity, "alice");
        provider.stop();
        // Tokens stored but the provider unreachable gives "0".
        assertEquals(Arrays.asList("0"), logout());

        // The end-session browser coming back clears the tokens and reports success.
        UnityHostExample.PrintingCallback endSession = new UnityHostExample.PrintingCallback();
        NemoPlugin.NemoLogout(endSession);
        // 911 is the request code of the end-session return; it clears the tokens and reports "1".
        NemoPlugin.OnActivityResult(911, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("1"), endSession.await());
        assertEquals("", NemoSDK.getCurrentAccessToken());
        provider = IdentityProviderStandIn.start(PROVIDER_PORT);
    }

    @Test
    public void loginStillWorksAfterTheGameStopsAndStartsAgain() throws Exception {
        ActivityController<UnityHostExample.GameActivity> game = startGame();
        // These lifecycle steps reach OnStop and OnStart through GameActivity before the login.
        game.pause().stop();
        game.restart().resume();

        List<String> message = login(game.get(), "bob");

        assertEquals("bob", new JSONObject(message.get(2)).getString("name"));
    }
}
