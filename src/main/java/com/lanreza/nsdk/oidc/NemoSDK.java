/*
 * Runs an OpenID Connect login and logout for a host activity and reports each outcome to the
 * listener kept in GameCommont. sdkInitialize stores the activity and listener, then queues setup
 * on a single-thread executor. That setup settles the service configuration (stored, static or
 * discovered) and the client ID (static, previously registered or dynamically registered), builds
 * the authorization request and pre-builds a custom tab intent whose completion releases
 * mAuthIntentLatch. login either checks a stored access token at the introspection endpoint or
 * launches the browser. The host must forward onActivityResult, whose code is then exchanged for
 * tokens by a form POST before user info is fetched. logout revokes the stored access token and
 * clears the saved tokens.
 */
package com.lanreza.nsdk.oidc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.browser.customtabs.CustomTabsIntent;

import com.lanreza.nsdk.asyntasks.AsyncTaskEntry;
import com.lanreza.nsdk.asyntasks.AsyncTaskEntryDelegate;
import com.lanreza.nsdk.inteface.IGameOauthListener;
import com.lanreza.nsdk.inteface.IGameValidateToken;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class NemoSDK {

    private static final String TAG = "LoginActivity";
    /**
     * Request code for the browser login; onActivityResult sends a result carrying it to the token
     * exchange in callbackBrowser.
     */
    private static final int RC_AUTH = 100;
    /**
     * A non-cancelled result with this request code clears the auth info and stored access token,
     * then reports logout success.
     */
    private static final int END_SESSION_REQUEST_CODE = 911;
    private static final String EXTRA_FAILED = "failed";
    /**
     * These three references are written from the executor, the UI thread and library callbacks,
     * and read by doAuth on its own thread, so each is held atomically.
     */
    private final AtomicReference<String> mClientId = new AtomicReference<>();
    private final AtomicReference<AuthorizationRequest> mAuthRequest = new AtomicReference<>();
    private final AtomicReference<CustomTabsIntent> mAuthIntent = new AtomicReference<>();
    /**
     * Static so that getCurrentAccessToken can work without an instance; it holds whatever context
     * was last passed to sdkInitialize.
     */
    public static Activity activity;
    private AuthStateManager mAuthStateManager;
    private Configuration mConfiguration;
    private AuthorizationService mAuthService;
    private boolean mUsePendingIntents;
    private ProgressDialog mLoadingDialog;
    /**
     * Starts at count 1 and is counted down only once a custom tab intent has been stored in
     * mAuthIntent.
     */
    private CountDownLatch mAuthIntentLatch = new CountDownLatch(1);
    /**
     * Stays null until onCreate runs, which lets warmUpBrowser and onStop tell whether setup has
     * happened.
     */
    private ExecutorService mExecutor = null;
    /**
     * Same value as Activity.RESULT_CANCELED, so a back-out from the browser matches it in
     * onActivityResult.
     */
    public static final int RESULT_CANCELED = 0;
    private BrowserMatcher mBrowserMatcher = AnyBrowserMatcher.INSTANCE;

    public NemoSDK() {

    }

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException. The
     * listener is stored before onCreate, so it is in place for every callback that setup can
     * trigger.
     */
    public void sdkInitialize(Context context, IGameOauthListener iGosuOauthListener) {
        activity = (Activity) context;
        GameCommont.iGosuOauthListener = iGosuOauthListener;
        onCreate();

    }

    /**
     * When an access token is stored, the introspection check decides the path: an active token
     * goes straight to fetchUserInfo with no browser, and any failure falls back to doAuth.
     * Without a token, doAuth runs on a new thread because it blocks on the latch.
     */
    public void login() {
        displayLoading("Making authorization request");
        if (GameCommont.getAccessToken(activity).length() > 0) {
            Log.d(TAG, "Stored access token found");
            validateAccessToken(new IGameValidateToken() {
                @Override
                public void onSuccessful() {
                    fetchUserInfo();
                }

                @Override
                public void onFailed() {
                    doAuth();
                }
            });
        }
        else{
            new Thread(this::doAuth).start();
        }
    }

    public void logout() {
        endSession();
    }

    /**
     * A fresh executor is made on every call. An invalid configuration returns before AppAuth
     * setup starts, so no request or intent is built.
     */
    private void onCreate() {
        mExecutor = Executors.newSingleThreadExecutor();
        mAuthStateManager = AuthStateManager.getInstance(activity);
        mConfiguration = Configuration.getInstance(activity);
        if (!mConfiguration.isValid()) {
            Log.i(TAG, mConfiguration.getConfigurationError());
            return;
        }

        configureBrowserSelector();
        // A changed configuration drops the saved AuthState, so the stored service configuration
        // and any registered client ID are not reused with new settings.
        if (mConfiguration.hasConfigurationChanged()) {
            Log.i(TAG, "Configuration change detected, discarding old state");
            mAuthStateManager.replace(new AuthState());
            mConfiguration.acceptConfiguration();
        }

        activity.getIntent().getBooleanExtra(EXTRA_FAILED, false);

        // AppAuth setup runs off the UI thread because it may load configuration and register a
        // client over the network.
        mExecutor.submit(this::initializeAppAuth);
    }

    /**
     * A shut-down executor rejects new tasks, so it is replaced only when onStop has shut it down.
     * A null executor is left alone, since setup has not run yet.
     */
    public void onStart() {
        if (mExecutor != null && mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * shutdownNow also interrupts a warm-up task that is still running.
     */
    public void onStop() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
    }

    public void onDestroy() {
        if (mAuthService != null) {
            mAuthService.dispose();
        }
    }

    /**
     * A cancelled result is checked before the request code, so any cancellation, whatever its
     * code, goes to displayAuthCancelled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(resultCode == RESULT_CANCELED){
            displayAuthCancelled();
        }
        else if (requestCode == RC_AUTH) {
            callbackBrowser(intent);
        } else if (requestCode == END_SESSION_REQUEST_CODE) {
            // Clearing state and the logout callback are posted to the UI thread, so the listener
            // runs there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameCommont.clearInfoAuth();
                    GameCommont.clearAccessToken(activity);
                    GameCommont.iGosuOauthListener.onLogoutSuccess();
                }
            });

        }
    }

    /**
     * Blocks the calling thread until warmUpBrowser has built the custom tab intent and counted
     * down the latch, which is why the no-token path in login runs it on a thread of its own rather
     * than on the UI thread or on the executor that the warm-up needs.
     */
    protected void doAuth() {
        try {
            mAuthIntentLatch.await();
        } catch (InterruptedException ex) {
            Log.w(TAG, "Interrupted while waiting for auth intent");
        }
        // Combines the prepared request with the pre-built tab intent. The browser's answer comes
        // back through onActivityResult with RC_AUTH.
        Intent intent = mAuthService.getAuthorizationRequestIntent(mAuthRequest.get(), mAuthIntent.get());
        activity.startActivityForResult(intent, RC_AUTH);
    }

    /**
     * Returns the string form of GameCommont.userInfo, or null when no user info has been loaded
     * yet or toString throws.
     */
    public String getUserInfo() {
        try {
            if (GameCommont.userInfo != null)
                return GameCommont.userInfo.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Initializes the authorization service configuration if necessary, either from the local
     * static values or by retrieving an OpenID discovery document.
     */
    private void initializeAppAuth() {
        Log.i(TAG, "Initializing AppAuth");


        // Recreating the service also clears the request and intent, so a later doAuth cannot pick
        // up ones built for an earlier configuration.
        recreateAuthorizationService();

        // A service configuration already saved in AuthState, from an earlier run or a stored
        // discovery result, skips both the static build and discovery.
        if (mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration() != null) {
            // configuration is already created, skip to client initialization
            Log.i(TAG, "auth config already established");
            initializeClient();
            return;
        }

        // if we are not using discovery, build the authorization service configuration directly
        // from the static configuration values.
        if (mConfiguration.getDiscoveryUri() == null) {
            Log.i(TAG, "Creating auth config from res/raw/auth_config.json");
            AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                    mConfiguration.getAuthEndpointUri(),
                    mConfiguration.getTokenEndpointUri(),
                    mConfiguration.getRegistrationEndpointUri(),
                    mConfiguration.getEndSessionEndpoint());

            // A new AuthState holding only this configuration replaces the old one, which also
            // drops any earlier registration response.
            mAuthStateManager.replace(new AuthState(config));
            initializeClient();

            return;
        }

        // otherwise, retrieve the discovery document and load the configuration from there.
        activity.runOnUiThread(() -> displayLoading("Retrieving discovery document"));
        Log.i(TAG, "Retrieving OpenID discovery doc");
        // The fetch is asynchronous; handleConfigurationRetrievalResult receives either the
        // configuration or the exception.
        AuthorizationServiceConfiguration.fetchFromUrl(
                mConfiguration.getDiscoveryUri(),
                this::handleConfigurationRetrievalResult,
                mConfiguration.getConnectionBuilder());

    }


    /**
     * Discards any existing authorization service and creates a new one, resetting the
     * pending authorization request and intent.
     */
    private void recreateAuthorizationService() {
        if (mAuthService != null) {
            Log.i(TAG, "Discarding existing AuthService instance");
            mAuthService.dispose();
        }
        mAuthService = createAuthorizationService();
        mAuthRequest.set(null);
        mAuthIntent.set(null);
    }

    /**
     * Creates a new instance of the authorization service using the configured browser matcher
     * and connection builder.
     */
    private AuthorizationService createAuthorizationService() {
        Log.i(TAG, "Creating authorization service");

        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(mBrowserMatcher);
        builder.setConnectionBuilder(mConfiguration.getConnectionBuilder());

        return new AuthorizationService(activity, builder.build());
    }


    /**
     * Determines the client ID to be used, and proceeds to authorization request creation,
     * optionally dynamically registering the client if this is supported.
     */
    private void initializeClient() {
        // The client ID is taken in this order: statically configured, then one saved from an
        // earlier dynamic registration, then a new registration.
        if (mConfiguration.getClientId() != null) {
            Log.i(TAG, "Using static client ID: " + mConfiguration.getClientId());
            // use a statically configured client ID
            mClientId.set(mConfiguration.getClientId());
            // The request is built on the UI thread, and initializeAuthRequest then hands the
            // intent build back to the executor.
            activity.runOnUiThread(this::initializeAuthRequest);
            return;
        }


        RegistrationResponse lastResponse =
                mAuthStateManager.getCurrent().getLastRegistrationResponse();
        if (lastResponse != null) {
            Log.i(TAG, "Using dynamic client ID: " + lastResponse.clientId);
            // already dynamically registered a client ID
            mClientId.set(lastResponse.clientId);
            activity.runOnUiThread(this::initializeAuthRequest);
            return;
        }


        activity.runOnUiThread(() -> displayLoading("Dynamically registering client"));
        Log.i(TAG, "Dynamically registering client");

        // The registration uses the current service configuration and one redirect URI, and asks
        // for client_secret_basic authentication at the token endpoint.
        RegistrationRequest registrationRequest = new RegistrationRequest.Builder(
                mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                Collections.singletonList(mConfiguration.getRedirectUri()))
                .setTokenEndpointAuthenticationMethod(ClientSecretBasic.NAME)
                .build();
        mAuthService.performRegistrationRequest(registrationRequest, this::handleRegistrationResponse);
    }

    /**
     * Builds the authorization request with the login hint, if any, and warms up the browser.
     */
    private void initializeAuthRequest() {
        createAuthRequest(getLoginHint());
        warmUpBrowser();
    }

    /**
     * A code-flow request for the chosen client ID and redirect URI. AppAuth's builder generates a
     * PKCE code verifier by default, and callbackBrowser later reads it back from the response.
     */
    private void createAuthRequest(String loginHint) {
        Log.i(TAG, "Creating auth request for login hint: " + loginHint);
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                mClientId.get(),
                ResponseTypeValues.CODE,
                mConfiguration.getRedirectUri())
                .setScope(mConfiguration.getScope());

        // TextUtils.isEmpty treats both null and "" as empty, so an empty hint leaves the request
        // without a login_hint.
        if (!TextUtils.isEmpty(loginHint)) {
            authRequestBuilder.setLoginHint(loginHint);
        }

        mAuthRequest.set(authRequestBuilder.build());
    }

    private void warmUpBrowser() {
        try {
            // Returns when onCreate has not run yet, leaving the latch unreleased.
            if (mExecutor == null) return;
            // A fresh latch is made once the last one is released, so doAuth waits on whichever
            // intent build was started last, and a doAuth already waiting keeps its latch.
            if (mAuthIntentLatch.getCount() == 0) mAuthIntentLatch = new CountDownLatch(1);
            mExecutor.execute(() -> {
                Log.i(TAG, "Warming up browser instance for auth request");
                // The request URI is given to the tab builder so the browser can prepare for that
                // URL before doAuth launches it.
                CustomTabsIntent.Builder intentBuilder =
                        mAuthService.createCustomTabsIntentBuilder(mAuthRequest.get().toUri());
                mAuthIntent.set(intentBuilder.build());
                // Releases doAuth only after the intent is stored, so it never reads a null intent
                // from a completed warm-up.
                mAuthIntentLatch.countDown();
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleRegistrationResponse(RegistrationResponse response, AuthorizationException ex) {
        // Only a successful registration is recorded in the auth state; a failure leaves it as
        // it is.
        mAuthStateManager.updateAfterRegistration(response, ex);
        if (response == null) {
            Log.i(TAG, "Failed to dynamically register client", ex);
            // ex is non-null whenever the response is null, so its message is used in the error
            // text.
            displayErrorLater("Failed to register client: " + ex.getMessage(), true);
            return;
        }

        Log.i(TAG, "Dynamically registered client: " + response.clientId);
        mClientId.set(response.clientId);
        initializeAuthRequest();
    }

    /**
     * Posts displayError to the UI thread for callers that may be on another thread.
     */
    private void displayErrorLater(String message, boolean recoverable) {
        activity.runOnUiThread(() -> {
            displayError(message, recoverable);
        });
    }


    private void displayError(String error, boolean recoverable) {
        Log.i(TAG, error);
    }

    private String getLoginHint() {
        return "";
    }

    /**
     * Success stores the discovered configuration in a fresh AuthState and returns to the executor
     * for client initialization. Because that configuration is now saved, a later
     * initializeAppAuth skips discovery.
     */
    private void handleConfigurationRetrievalResult(
            AuthorizationServiceConfiguration config,
            AuthorizationException ex) {
        if (config == null) {
            Log.i(TAG, "Failed to retrieve discovery document", ex);
            displayError("Failed to retrieve discovery document: " + ex.getMessage(),
                    true);
            return;
        }

        Log.i(TAG, "Discovery document retrieved");
        mAuthStateManager.replace(new AuthState(config));
        mExecutor.submit(this::initializeClient);

    }

    private void displayLoading(String loadingMessage) {
    }


    private void configureBrowserSelector() {

    }

    private void callbackBrowser(Intent intentResponse) {
        // fromIntent yields null when the intent has no authorization response; dereferencing it
        // below throws, which the catch reports as code 103.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intentResponse);
        try {
            showLoadingDialog(activity, true);
            AsyncTaskEntryDelegate aDelegate = new AsyncTaskEntryDelegate() {
                public void onStart(int idRequest) {

                }

                @Override
                public void onSuccess(int idRequest, String content) {

                    // A body of "-1" is reported as failure code 100. A JSON body with an "error"
                    // key is reported as 101.
                    if (content.equals("-1")) {
                        showLoadingDialog(activity, false);
                        GameCommont.iGosuOauthListener.onLoginFail("error code", "100");
                    } else {
                        try {
                            JSONObject jsonResponse = new JSONObject(content);
                            if (jsonResponse.has("error")) {
                                showLoadingDialog(activity, false);
                                GameCommont.iGosuOauthListener.onLoginFail("error code", "101");
                            } else {
                                // The three tokens saved here are read from the SdkConfig
                                // singleton after loadInfoAuth, not taken straight from
                                // jsonResponse.
                                GameCommont.loadInfoAuth(jsonResponse);

                                GameCommont.saveAccessToken(activity, SdkConfig.getInstance().accessToken);
                                GameCommont.saveIdToken(activity, SdkConfig.getInstance().idToken);
                                GameCommont.saveRefreshToken(activity, SdkConfig.getInstance().refreshToken);

                                // The loading dialog stays up; fetchUserInfo hides it once the
                                // user info request ends.
                                fetchUserInfo();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showLoadingDialog(activity, false);
                            GameCommont.iGosuOauthListener.onLoginFail("Error authorization code", "102");
                        }
                    }
                }

                @Override
                public void onFailure(int idRequest, String content) {
                    showLoadingDialog(activity, false);
                }
            };

            // The code is exchanged using the PKCE code_verifier of the request that produced this
            // response; client_id is the one the request was made with (static or registered) and
            // redirect_uri comes from the static configuration.
            Uri queryTemp = new Uri.Builder().appendQueryParameter("code", response.authorizationCode)
                    .appendQueryParameter("client_id", mClientId.get())
                    .appendQueryParameter("grant_type", "authorization_code")
                    .appendQueryParameter("code_verifier", response.request.codeVerifier)
                    .appendQueryParameter("redirect_uri", mConfiguration.getRedirectUri().toString()).build();
            // Decoding turns the encoded query back into plain text, so the body carries raw
            // values. For example, redirect_uri=app%3A%2Fcb is sent as redirect_uri=app:/cb.
            String dataTemp = URLDecoder.decode(queryTemp.getEncodedQuery(), "UTF-8");
            AsyncTaskEntry httpPost = new AsyncTaskEntry(aDelegate);
            httpPost.setContentType("application/x-www-form-urlencoded");
            // Request id 0 is passed with the POST; the delegate here does not check it.
            httpPost.executePost(0, mConfiguration.getTokenEndpointUri().toString(), dataTemp);

        } catch (Exception ex) {
            ex.printStackTrace();
            showLoadingDialog(activity, false);
            GameCommont.iGosuOauthListener.onLoginFail("Error authorization code", "103");

        }
    }


    private void displayAuthCancelled() {
        GameCommont.iGosuOauthListener.onLoginFail("Cancelled", "104");
    }


    private void endSession() {
        try {
            // With no stored access token there is nothing to revoke, so logout success is
            // reported at once with no network call.
            if (GameCommont.getAccessToken(activity).length() > 0) {

                showLoadingDialog(activity, true);
                AsyncTaskEntryDelegate aDelegate = new AsyncTaskEntryDelegate() {
                    public void onStart(int idRequest) {

                    }

                    @Override
                    public void onSuccess(int idRequest, String content) {

                        // Any reply other than "-1" counts as a successful revocation. Tokens are
                        // then cleared by saving empty strings, which also makes the next login
                        // take the browser path.
                        if (content.equals("-1")) {
                            showLoadingDialog(activity, false);
                            GameCommont.iGosuOauthListener.onLogoutFail();
                        } else {
                            GameCommont.clearInfoAuth();
                            GameCommont.saveAccessToken(activity, "");
                            GameCommont.saveRefreshToken(activity, "");
                            GameCommont.saveIdToken(activity, "");
                            GameCommont.iGosuOauthListener.onLogoutSuccess();
                            showLoadingDialog(activity, false);
                        }

                    }

                    @Override
                    public void onFailure(int idRequest, String content) {
                        showLoadingDialog(activity, false);
                    }
                };

                Uri queryTemp = new Uri.Builder().appendQueryParameter("token", GameCommont.getAccessToken(activity))
                        .appendQueryParameter("client_id", mClientId.get())
                        .appendQueryParameter("token_type_hint", "access_token").build();
                // Unlike the token exchange and introspection, this body is sent still
                // URL-encoded.
                String dataTemp = queryTemp.getEncodedQuery();
                AsyncTaskEntry httpPost = new AsyncTaskEntry(aDelegate);
                httpPost.setContentType("application/x-www-form-urlencoded");
                httpPost.executePost(0, mConfiguration.getTokenRevocationEndpoint().toString(), dataTemp);
            } else {
                GameCommont.iGosuOauthListener.onLogoutSuccess();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showLoadingDialog(activity, false);
            GameCommont.iGosuOauthListener.onLogoutFail();
        }
    }

    /**
     * Shows no dialog of its own; it hides the one shown by validateAccessToken or
     * callbackBrowser. Failure codes: 105 for a "-1" body, 106 for an "error" key, 107 for
     * unparsable JSON, 108 for an exception while setting up the request.
     */
    private void fetchUserInfo() {
        try {
            AsyncTaskEntryDelegate aDelegate = new AsyncTaskEntryDelegate() {
                public void onStart(int idRequest) {

                }

                @Override
                public void onSuccess(int idRequest, String content) {

                    Log.d(TAG, content);

                    if (content.equals("-1")) {
                        showLoadingDialog(activity, false);
                        GameCommont.iGosuOauthListener.onLoginFail("error code", "105");
                    } else {
                        try {
                            JSONObject jsonResponse = new JSONObject(content);
                            if (jsonResponse.has("error")) {
                                showLoadingDialog(activity, false);
                                GameCommont.iGosuOauthListener.onLoginFail("error code", "106");
                            } else {
                                GameCommont.loadInfoUser(jsonResponse);
                                showLoadingDialog(activity, false);
                                // Login success passes the access and ID tokens read back from
                                // storage, so it reflects what callbackBrowser saved or what was
                                // stored before.
                                GameCommont.iGosuOauthListener.onLoginSuccess(GameCommont.getAccessToken(activity),
                                        GameCommont.getIdToken(activity));

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showLoadingDialog(activity, false);
                            GameCommont.iGosuOauthListener.onLoginFail("Error fetch user", "107");
                        }
                    }

                }

                @Override
                public void onFailure(int idRequest, String content) {
                }
            };

            AsyncTaskEntry httpGet = new AsyncTaskEntry(aDelegate);
            httpGet.setContentType("application/json");
            httpGet.setContentAuthorization(GameCommont.getAccessToken(activity));
            // Request id 1 with an empty body; the stored access token is handed to the request
            // for authorization.
            httpGet.executeGet(1, mConfiguration.getUserInfoEndpointUri().toString(), "");
        } catch (Exception ex) {
            ex.printStackTrace();
            showLoadingDialog(activity, false);
            GameCommont.iGosuOauthListener.onLoginFail("Error fetch user", "108");
        }
    }


    private void validateAccessToken(IGameValidateToken gameValidateToken) {
        try {
            showLoadingDialog(activity, true);
            AsyncTaskEntryDelegate aDelegate = new AsyncTaskEntryDelegate() {
                public void onStart(int idRequest) {

                }

                @Override
                public void onSuccess(int idRequest, final String content) {
                    if (content.equals("-1")) {
                        showLoadingDialog(activity, false);
                        gameValidateToken.onFailed();
                    } else {
                        try {
                            JSONObject jsonResponse = new JSONObject(content);
                            // getString coerces a JSON boolean to text, so both {"active":true}
                            // and {"active":"true"} give "true" and call onSuccessful.
                            // {"active":false} calls onFailed, and a body with no "active" key
                            // also fails.
                            if (jsonResponse.has("active")) {
                                if (Boolean.parseBoolean(jsonResponse.getString("active")))
                                    gameValidateToken.onSuccessful();
                                else
                                    gameValidateToken.onFailed();
                            } else {
                                showLoadingDialog(activity, false);
                                gameValidateToken.onFailed();
                                return;
                            }
                            // On the "active" path the dialog is hidden only after the callback
                            // returns. fetchUserInfo and doAuth do not wait on it.
                            showLoadingDialog(activity, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showLoadingDialog(activity, false);
                            gameValidateToken.onFailed();
                        }
                    }
                }

                @Override
                public void onFailure(int idRequest, final String content) {
                    showLoadingDialog(activity, false);
                    gameValidateToken.onFailed();
                }
            };

            // Sends the stored access token and the current client ID; the body is decoded the
            // same way as in the token exchange.
            Uri queryTemp = new Uri.Builder().appendQueryParameter("token", GameCommont.getAccessToken(activity))
                    .appendQueryParameter("client_id", mClientId.get()).build();
            String dataTemp = URLDecoder.decode(queryTemp.getEncodedQuery(), "UTF-8");
            AsyncTaskEntry httpPost = new AsyncTaskEntry(aDelegate);
            httpPost.setContentType("application/x-www-form-urlencoded");

            httpPost.executePost(0, mConfiguration.getTokenIntrospectionEndpoint().toString(), dataTemp);
        } catch (Exception ex) {
            ex.printStackTrace();
            showLoadingDialog(activity, false);
            gameValidateToken.onFailed();
        }
    }


    /**
     * Reads storage through the static activity, so it needs sdkInitialize to have run first.
     */
    public static String getCurrentAccessToken() {
        return GameCommont.getAccessToken(activity);
    }

    public String verssion() {
        return "1.0.3";
    }


    /**
     * Each show creates a new dialog and overwrites mLoadingDialog, so a hide dismisses only the
     * most recently shown one. Hiding before any show does nothing.
     */
    public void showLoadingDialog(Context context, boolean show) {
        if (show) { // show dialog
            mLoadingDialog = new ProgressDialog(context);

            mLoadingDialog.setIcon(0);
            mLoadingDialog.setMessage("Loading...");
            mLoadingDialog.setCanceledOnTouchOutside(false);

            // disable key back. Only use hidden dialog function
            mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Disable the back button
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });

            mLoadingDialog.show();
        } else { // hide dialog
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        }
    }

}
