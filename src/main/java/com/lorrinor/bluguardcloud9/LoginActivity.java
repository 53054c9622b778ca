/*
 * Signs the user in with email and password. The input is checked on the device first; then a POST
 * to the server's token endpoint sends an OAuth 2.0 password grant and authenticates the client
 * with a Basic header built from the app's API credentials. While the request runs, a progress
 * dialog is shown, and both listeners dismiss it. On success the tokens, the email and the
 * logged-in flag are stored before AppController.login runs and the screen closes. Server error
 * codes 101 and 100 are turned into specific messages; every other failure shows a generic one.
 */
package com.lorrinor.bluguardcloud9;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs in with email and password, trading them for the account's tokens, and leads to the reset
 * password screen.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Used as the log tag and as the queue tag for the login request.
     */
    public static String LoginTag = "LoginTag";

    private EditText mEtEmail;
    private EditText mEtPassword;

    /**
     * A new dialog is created for each login; the listeners dismiss whichever one the field holds
     * when the reply arrives.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEtEmail = (EditText) findViewById(R.id.etEmail);
        mEtPassword = (EditText) findViewById(R.id.etPassword);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEtEmail.getText().toString();
                // Empty or malformed input is stopped here, before any request is sent.
                if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(LoginActivity.this, "Please enter a valid email address.", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
                    Toast.makeText(LoginActivity.this, "Please enter your password.", Toast.LENGTH_LONG).show();
                } else {
                    login();
                }
            }
        });

        Button btnForgotPassword = (Button) findViewById(R.id.btnForgotPassword);
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
            }
        });
    }

    private void login() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.show();

        // The values are read again and captured as finals, because getParams runs later, when
        // Volley builds the body.
        final String email = mEtEmail.getText().toString();
        final String password = mEtPassword.getText().toString();

        AppController aController = AppController.getInstance();
        String url = aController.getRemoteServerUrl(true) + "/oauth/token";
        // Only the first two entries are used, joined by ':' as the Basic credential.
        final String[] credentials = aController.getAPICredentials();

        StringRequest loginRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mProgressDialog.dismiss();
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            AppController appController = AppController.getInstance();
                            // A missing key, or an expires_in that is not a number, throws here;
                            // the catch shows the generic failure and leaves the user logged out.
                            appController.saveToken(jsonObj.getString("access_token"),
                                    jsonObj.getString("refresh_token"),
                                    Integer.valueOf(jsonObj.getString("expires_in")));
                            appController.setEmail(email);
                            appController.setLoggedIn(true);
                            // The tokens, the email and the logged-in flag are stored before
                            // login() is called.
                            appController.login();
                            finish();
                        } catch (Exception e) {
                            Log.e(LoginTag, e.getMessage());
                            Toast.makeText(LoginActivity.this, "Request failed. Please try again later.", Toast.LENGTH_LONG).show();
                        }
                    }
                }, mLoginErrorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The OAuth 2.0 resource owner password grant: grant_type, username and password
                // as form fields.
                params.put("grant_type", "password");
                params.put("username", email);
                params.put("password", password);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String credentialStr = credentials[0] + ":" + credentials[1];
                // For example "a:b" encodes to "YTpi", so the header reads "Basic YTpi". NO_WRAP
                // keeps the value on one line, as a header requires.
                headers.put("Authorization", "Basic " + Base64.encodeToString(credentialStr.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };

        aController.addToRequestQueue(loginRequest, LoginTag);
    }

    private Response.ErrorListener mLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(LoginTag, "Request Error: " + error.getMessage());
            // The dialog is dismissed before anything else so that it never outlives a failed
            // request.
            mProgressDialog.dismiss();

            String message = "Request failed. Please try again later.";
            // A null networkResponse means no HTTP reply came, as with a time-out or no network,
            // and the default message stays.
            if (error.networkResponse != null) {
                try {
                    JSONObject res = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    // Only codes 101 and 100 change the message; any other code, or a body that is
                    // not JSON, keeps the default.
                    if (res.getInt("code") == 101) {
                        message = "Invalid email or password.";
                    } else if (res.getInt("code") == 100) {
                        message = "Please fill up all fields.";
                    }
                } catch (Exception e) {
                    Log.e(LoginTag, e.getMessage());
                }
            }
            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
        }
    };
}
