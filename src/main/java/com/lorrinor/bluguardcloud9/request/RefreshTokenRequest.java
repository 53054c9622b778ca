/*
 * Sends a Volley POST to the remote server's /oauth/token endpoint that trades the stored refresh
 * token for new tokens, with the client authenticated by HTTP Basic credentials from
 * AppController. The wrapping listener parses access_token, refresh_token and expires_in, saves
 * them through AppController, and then hands the raw body to the caller's listener.
 */
package com.lorrinor.bluguardcloud9.request;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.lorrinor.bluguardcloud9.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RefreshTokenRequest extends StringRequest {
    /**
     * Read once when the request object is built; entries 0 and 1 become the user and password of
     * the Basic header.
     */
    String[] credentials = AppController.getInstance().getAPICredentials();

    public static String RefreshTokenTag = "service_refresh_token";

    public RefreshTokenRequest(final Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(Method.POST, AppController.getInstance().getRemoteServerUrl(true) + "/oauth/token",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String newToken = jsonObj.getString("access_token");
                            String newRefreshToken = jsonObj.getString("refresh_token");
                            // org.json's getString also returns numbers as text, so expires_in may
                            // arrive as either; non-integer text throws NumberFormatException,
                            // which is caught below.
                            int expiresIn = Integer.valueOf(jsonObj.getString("expires_in"));
                            AppController.getInstance().saveToken(
                                    newToken, newRefreshToken, expiresIn);
                            Log.d(RefreshTokenTag, "Access token refreshed");
                        } catch (Exception e) {
                            Log.e(RefreshTokenTag, e.getMessage());
                        }
                        // Runs even when parsing or saving failed, so the caller must not assume
                        // the stored tokens changed.
                        listener.onResponse(response);
                    }
                }, errorListener);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        String refreshToken = AppController.getInstance().getRefreshToken();
        Map<String, String> params = new HashMap<String, String>();
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headerMap = new HashMap<>();
        String authStr = credentials[0]+":"+credentials[1];
        // NO_WRAP keeps the encoded value on one line with no trailing newline; for example "a:b"
        // becomes YTpi, giving the header Basic YTpi.
        String base64Str = Base64.encodeToString(authStr.getBytes(),
                Base64.NO_WRAP);
        headerMap.put("Authorization", "Basic " + base64Str);
        return headerMap;
    }

}
