package com.melnelor.nemosdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.lanreza.nsdk.oidc.NemoSDK;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import provider.IdentityProviderStandIn;

/**
 * The start: plays Unity's part for NemoPlugin under Robolectric (an Activity that forwards its
 * lifecycle, a Callback that prints what it receives) and the browser's part of the login, against
 * the identity provider's stand-in of stubs/. Run it with
 * {@code mvn -q test -Dtest=UnityHostExample -Dnemo.user=alice}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** The port that src/main/res/raw/auth_config.json names. */
    static final int PROVIDER_PORT = 8423;

    /** The game's activity, as Unity's would be: it forwards its lifecycle to NemoPlugin. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            NemoPlugin.NemoInitSDK(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            NemoPlugin.OnStart();
        }

        @Override
        protected void onStop() {
            NemoPlugin.OnStop();
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            NemoPlugin.OnDestroy();
            super.onDestroy();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            NemoPlugin.OnActivityResult(requestCode, resultCode, data);
        }
    }

    /** Prints every message it receives and keeps them in order. */
    static class PrintingCallback implements Callback {
        final List<List<String>> messages = new ArrayList<>();

        private void receive(String name, String... values) {
            System.out.println(name + Arrays.toString(values));
            messages.add(Arrays.asList(values));
        }

        @Override
        public void OnMessage() {
            receive("OnMessage");
        }

        @Override
        public void OnMessage1(String message) {
            receive("OnMessage1", message);
        }

        @Override
        public void OnMessage2(String message1, String message2) {
            receive("OnMessage2", message1, message2);
        }

        @Override
        public void OnMessage3(String message1, String message2, String message3) {
            receive("OnMessage3", message1, message2, message3);
        }

        /** Idles the main looper until the first message arrives. */
        List<String> await() {
            return idleUntil(() -> messages.isEmpty() ? null : messages.get(0));
        }
    }

    /** Idles Android's main looper until the supplier gives a value, for at most 20 seconds. */
    static <T> T idleUntil(Supplier<T> supplier) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalStateException("Timed out on the main looper");
    }

    /** A browser on the device, as AppAuth looks for one: a full browser package with a signature. */
    static void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("0102")};
        ComponentName activity = new ComponentName(browser.packageName, "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Starts the game's activity and waits until NemoInitSDK has prepared the authorization request. */
    static ActivityController<GameActivity> startGame() {
        installBrowser();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        idleUntil(() -> ShadowLog.getLogsForTag("LoginActivity").stream()
                .filter(log -> log.msg.startsWith("Warming up browser")).findFirst().orElse(null));
        return game;
    }

    /** The authorization the SDK started for result, or null when it started none. */
    static ShadowActivity.IntentForResult startedAuthorization(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The authorization request that AppAuth's activity was started with. */
    static AuthorizationRequest requestOf(ShadowActivity.IntentForResult started) throws Exception {
        return AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
    }

    /**
     * The browser's part: opens the authorization URL as the given user, follows the redirect and
     * returns the result that goes back through OnActivityResult.
     */
    static Intent signIn(ShadowActivity.IntentForResult started, String user) throws Exception {
        AuthorizationRequest request = requestOf(started);
        Uri url = request.toUri().buildUpon().appendQueryParameter("user", user).build();
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        connection.disconnect();
        return new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
    }

    /** Logs in through the browser as the given user and returns what the callback received. */
    static List<String> login(Activity activity, String user) throws Exception {
        PrintingCallback callback = new PrintingCallback();
        NemoPlugin.NemoLogin(callback);
        ShadowActivity.IntentForResult started = idleUntil(() -> startedAuthorization(activity));
        NemoPlugin.OnActivityResult(started.requestCode, Activity.RESULT_OK, signIn(started, user));
        return callback.await();
    }

    /** Logs out and returns what the callback received. */
    static List<String> logout() {
        PrintingCallback callback = new PrintingCallback();
        NemoPlugin.NemoLogout(callback);
        return callback.await();
    }

    @Test
    public void run() throws Exception {
        String user = System.getProperty("nemo.user", "alice");
        IdentityProviderStandIn provider = IdentityProviderStandIn.start(PROVIDER_PORT);
        try {
            GameActivity activity = startGame().get();

            System.out.println("== Log in as " + user + " through the browser");
            login(activity, user);
            System.out.println("access token: " + NemoSDK.getCurrentAccessToken());
            System.out.println("user info: " + new NemoSDK().getUserInfo());

            System.out.println("== Log in again with the stored token");
            PrintingCallback again = new PrintingCallback();
            NemoPlugin.NemoLogin(again);
            again.await();

            System.out.println("== Log out");
            logout();

            System.out.println("== Log out with nothing stored");
            logout();

            System.out.println("== Log in, cancelled in the browser");
            PrintingCallback cancelled = new PrintingCallback();
            NemoPlugin.NemoLogin(cancelled);
            ShadowActivity.IntentForResult started = idleUntil(() -> startedAuthorization(activity));
            NemoPlugin.OnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
            cancelled.await();
        } finally {
            provider.stop();
        }
    }
}
