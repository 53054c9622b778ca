/*
 * Acts as the process-wide application object: it keeps one static instance, a lazily built Volley
 * request queue whose TLS context uses a PubKeyManager trust manager, and the session tokens,
 * mirrored between fields and the "bluguard" preferences file. onCreate must run before anything
 * else, since it sets the instance, chooses development or production server URLs and reloads
 * saved tokens. A registration-ID update is posted to the server, and when it fails as
 * unauthorized a token refresh is queued whose success resends the same update; a refresh rejected
 * with code 400 logs the user out. Logout posts a deactivation request, wipes preferences and
 * opens the login screen.
 */
package com.lorrinor.bluguardcloud9;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorrinor.bluguardcloud9.request.PubKeyManager;
import com.lorrinor.bluguardcloud9.request.RefreshTokenRequest;
import com.lorrinor.bluguardcloud9.request.SSLHttpStack;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

public class AppController extends Application {
    public static final String TAG = "AppController";

    /**
     * Used both as the log tag and as the queue tag of update requests, so
     * cancelPendingRequests(UpdateRegistrationIdTag) can drop them.
     */
    public static String UpdateRegistrationIdTag = "UpdateRegistrationIdTag";

    private RequestQueue mRequestQueue;

    /**
     * Assigned in onCreate, so getInstance returns null before the application object is created.
     */
    private static AppController mInstance;

    private boolean mIsDevelopment;

    private String mAccessToken;
    private String mRefreshToken;
    /**
     * Absolute expiry in seconds since the epoch; it stays 0 until a token is saved or loaded,
     * which makes tokenExpired return true.
     */
    private long mTokenExpires;

    /**
     * Kept in fields rather than passed along so that a retry after a token refresh can resend the
     * same pair.
     */
    private String mNewRegistrationId;
    private String mOldRegistrationId;

    private Response.Listener<String> mUpdateNotificationListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String strResp) {
            Log.d(UpdateRegistrationIdTag,
                    "Registration ID Updated.");
        }
    };

    /**
     * A refresh is chosen only when the message equals that exact IOException text or the error
     * body parses as JSON with code 401; any other failure, including an unparsable body, just
     * logs and gives up.
     */
    private Response.ErrorListener mNotificationErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(UpdateRegistrationIdTag, "Request Error: "
                    + error.getMessage());

            boolean refresh = false;

            if (error.getMessage() != null
                    && error.getMessage().equalsIgnoreCase("java.io.IOException: Received authentication challenge is null")) {
                refresh = true;
            } else if (error.networkResponse != null) {
                try {
                    String responseBody = new String(error.networkResponse.data, "UTF-8");
                    Log.e(UpdateRegistrationIdTag, responseBody);
                    JSONObject errorObj = new JSONObject(responseBody);

                    if (errorObj.getInt("code") == 401) {
                        refresh = true;
                    }
                } catch (Exception ex) {
                    Log.e(UpdateRegistrationIdTag, ex.getMessage());
                }
            }

            if (refresh) {
                // Get a new access token
                RefreshTokenRequest refreshRequest = new RefreshTokenRequest(
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Resends using the stored new and old IDs; getParams reads
                                // getAccessToken() again when the body is built.
                                updateRegistrationId();
                            }
                        },
                        mRefreshTokenErrorListener);

                AppController.getInstance().addToRequestQueue(refreshRequest, RefreshTokenRequest.RefreshTokenTag);
            } else {
                Log.e(UpdateRegistrationIdTag, "Unable to update registration id.");
            }
        }
    };

    private Response.ErrorListener mRefreshTokenErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(RefreshTokenRequest.RefreshTokenTag, "Request Error: "
                    + error.getMessage());

            if (error.networkResponse != null) {
                try {
                    String responseBody = new String(error.networkResponse.data, "UTF-8");
                    Log.e(RefreshTokenRequest.RefreshTokenTag, responseBody);
                    JSONObject errorObj = new JSONObject(responseBody);
                    // Only code 400 ends the session; other codes and parse failures are logged
                    // and the user stays logged in.
                    if (errorObj.getInt("code") == 400) { // Invalid refresh token
                        Toast.makeText(AppController.this, "Session expired. Please log in again",
                                Toast.LENGTH_SHORT).show();
                        AppController.getInstance().logout();
                    }
                } catch (Exception ex) {
                    Log.e("mRegisterErrorListener", ex.getMessage());
                }
            } else {
                Log.e(UpdateRegistrationIdTag, "Unable to update registration id.");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Case-sensitive match, so any value other than exactly "development" selects the
        // production URLs.
        mIsDevelopment = getResources().getString(R.string.environment)
                .equals("development");

        loadToken(); // Saved credential
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Built on first use; if the TLS setup throws, null is returned and the field stays null, so
     * the next call tries again.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            try {
                TrustManager[] pubKeyManager = new TrustManager[]{
                        new PubKeyManager()
                };

                SSLContext sslcontext = SSLContext.getInstance("TLS");
                // Only the trust managers are supplied, so server certificates are checked by
                // PubKeyManager while key managers and randomness use the defaults.
                sslcontext.init(null, pubKeyManager, null);

                SSLHttpStack sslStack = new SSLHttpStack(null,
                        sslcontext.getSocketFactory());

                mRequestQueue = Volley.newRequestQueue(getApplicationContext(),
                        sslStack);
            } catch (Exception ex) {
                Log.e("Initialize request queue", ex.getMessage());
                return null;
            }
        }

        return mRequestQueue;
    }

    /**
     * An empty or null tag falls back to TAG, so every queued request has a tag that
     * cancelPendingRequests can match.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // always use the default tag
        req.setTag(TAG);

        getRequestQueue().add(req);
    }

    /**
     * Does nothing when the queue was never built, instead of forcing its creation.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }


    public boolean isDevelopment() {
        return mIsDevelopment;
    }

    /**
     * Picks one of four URL resources: environment selects dev or prod, isSecured selects the
     * secured variant.
     */
    public String getRemoteServerUrl(boolean isSecured) {
        Resources res = getResources();

        if (isDevelopment()) {
            if (!isSecured) {
                return res.getString(R.string.server_url_dev);
            } else {
                return res.getString(R.string.server_url_dev_secured);
            }

        } else {
            if (!isSecured) {
                return res.getString(R.string.server_url_prod);
            } else {
                return res.getString(R.string.server_url_prod_secured);
            }
        }
    }

    /**
     * Element 0 is the client ID and element 1 the secret; logout joins them with ":" for its
     * Basic Authorization header.
     */
    public String[] getAPICredentials() {
        return new String[] { "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"};
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * Compares whole seconds; e.g. a token saved at 1,000,000 s with expiresIn 3600 counts as
     * expired from 1,003,601 s.
     */
    public boolean tokenExpired() {
        return (System.currentTimeMillis() / 1000) > mTokenExpires;
    }

    public void setLoggedIn(boolean loggedIn) {
        // The "bluguard" file holds the login flag, email, tokens and registration ID.
        SharedPreferences pref = getSharedPreferences("bluguard", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("logged_in", loggedIn);

        // commit blocks until the write finishes, unlike the apply calls in clearPref.
        editor.commit();
    }

    public String getEmail() {
        SharedPreferences pref = getSharedPreferences("bluguard", MODE_PRIVATE);
        return pref.getString("email", null);
    }

    public void setEmail(String email) {
        SharedPreferences pref = getSharedPreferences("bluguard", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("email", email);

        editor.commit();
    }

    public String getAppNameVersion() {
        return "BluGuard 9 Pro V." + "1.1.0";
    }

    public boolean getLoggedIn() {
        SharedPreferences pref = getSharedPreferences("bluguard", MODE_PRIVATE);

        return pref.getBoolean("logged_in", false);
    }

    /**
     * expiresIn is relative seconds and is stored as an absolute time under "expires_in", e.g.
     * 1,000,000 + 3600 = 1,003,600.
     */
    public void saveToken(String accessToken, String refreshToken, int expiresIn) {
        SharedPreferences pref = getSharedPreferences("bluguard", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("access_token", accessToken);
        editor.putString("refresh_token", refreshToken);
        long expireTime = (System.currentTimeMillis() / 1000) + expiresIn;
        editor.putLong("expires_in", expireTime);

        editor.commit();

        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mTokenExpires = expireTime;

        Log.d(TAG, "Token is saved");
    }

    /**
     * Wipes both the "bluguard" file and the default preferences; apply updates memory at once and
     * writes to disk in the background.
     */
    public void clearPref() {
        SharedPreferences pref1 = getSharedPreferences("bluguard", MODE_PRIVATE);
        SharedPreferences.Editor editor1 = pref1.edit();

        editor1.clear();
        editor1.apply();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        editor.clear();
        editor.apply();
    }

    public void loadToken() {
        SharedPreferences pref = getSharedPreferences("bluguard", MODE_PRIVATE);

        String accessToken = pref.getString("access_token", null);
        String refreshToken = pref.getString("refresh_token", null);
        long expiresIn = pref.getLong("expires_in", 0);

        // All-or-nothing: if any of the three values is missing or the expiry is not positive, the
        // fields keep their current values.
        if (accessToken == null || refreshToken == null || expiresIn <= 0) {
            return;
        }

        mRefreshToken = refreshToken;
        mAccessToken = accessToken;
        mTokenExpires = expiresIn;

        Log.d(TAG, "Token is loaded");
    }

    public void logout() {
        SharedPreferences pref = getSharedPreferences("bluguard", MODE_PRIVATE);
        // Read before clearPref wipes the file; an ID that was never stored is sent as an empty
        // string.
        final String registrationId = pref.getString("registration_id", "");

        // Final because the anonymous request class captures it and registrationId.
        final String[] api_credentials = getAPICredentials();

        String requestUrl = getRemoteServerUrl(true) +
                getString(R.string.api_path) +
                "/notifications/token/deactivate";

        StringRequest request = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                })
        {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", registrationId);
                params.put("platform", "android");
                // Uses the in-memory token, which clearPref does not touch, so it is still
                // available when Volley builds the body after the preferences are cleared.
                params.put("access_token", getAccessToken());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                String basicAuth = "Basic " + Base64.encodeToString(
                        (api_credentials[0] + ":" + api_credentials[1]).getBytes(),
                        Base64.NO_WRAP);
                params.put("Authorization", basicAuth);

                return params;
            }
        };

        Log.d("DeactivateRegistrationID", "Sent registration id for deactivation.");

        // The request is only queued here; clearing preferences next does not affect it because
        // its ID and credentials were captured beforehand.
        addToRequestQueue(request);
        clearPref();
        // Writes the flag explicitly after the wipe, so the file holds logged_in = false rather
        // than no entry.
        setLoggedIn(false);

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the device list as a fresh task, clearing activities above it, the counterpart of the
     * login screen opened by logout.
     */
    public void login() {
        Intent intent = new Intent(this, DevicesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Stores both IDs before sending so that the retry path in mNotificationErrorListener can
     * resend them.
     */
    public void updateRegistrationId(String newId, String oldId) {
        mNewRegistrationId = newId;
        mOldRegistrationId = oldId;

        updateRegistrationId();
    }

    private void updateRegistrationId() {
        Log.d("updateRegistrationId", "Updating registration ID");

        String requestUrl = getRemoteServerUrl(true) +
                getString(R.string.api_path) +
                "/notifications/token/update";

        StringRequest request = new StringRequest(Request.Method.POST, requestUrl,
                mUpdateNotificationListener,
                mNotificationErrorListener)
        {
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("new_token", mNewRegistrationId);
                params.put("platform", "android");
                params.put("access_token", getAccessToken());

                // old_token is sent only when an old ID exists and differs ignoring case; e.g. new
                // "abc" with old "ABC" sends no old_token. newId must not be null when oldId is
                // set.
                if (mOldRegistrationId != null && !mNewRegistrationId.equalsIgnoreCase(mOldRegistrationId)) {
                    params.put("old_token", mOldRegistrationId);
                }

                return params;
            }
        };

        // Tagged so update requests can be cancelled separately from other traffic.
        addToRequestQueue(request, UpdateRegistrationIdTag);
    }
}
