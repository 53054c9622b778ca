/*
 * Lets a user request a password reset by email. The submit button checks the typed address, then
 * resetPassword shows a progress dialog and posts the address through the shared AppController
 * request queue. The address is sent as a form parameter and the API credentials as an HTTP Basic
 * Authorization header. Volley then calls one of the two listener fields: success shows a
 * confirmation that closes the screen, and failure turns a server error code into a toast; both
 * dismiss the dialog.
 */
package com.lorrinor.bluguardcloud9;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Used both as the tag the request is queued under and as the log tag in the error listener.
     */
    public static String ResetPasswordTag = "ResetPasswordTag";

    private Button mBtnSubmit;

    private EditText mEtEmail;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        mEtEmail = (EditText) findViewById(R.id.etEmail);

        mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEtEmail.getText().toString();
                // Empty input and anything the platform email pattern rejects (for example
                // "user@") stop here with a toast, so resetPassword is reached only with a
                // well-formed address.
                if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(ResetPasswordActivity.this, "Please enter a valid email address.", Toast.LENGTH_LONG).show();
                } else {
                    resetPassword();
                }
            }
        });
    }

    private void resetPassword() {
        // A new dialog is created on every call and kept in the field, because both listeners
        // dismiss whatever mProgressDialog holds when the reply arrives.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.show();

        // Read again from the field and made final so the anonymous request subclass below can
        // capture it in getParams.
        final String email = mEtEmail.getText().toString();

        AppController aController = AppController.getInstance();
        String url = aController.getRemoteServerUrl(true) + getResources().getString(R.string.api_path) + "/users/password/reset";
        final String[] credentials = aController.getAPICredentials();

        StringRequest resetRequest = new StringRequest(
                Request.Method.POST, url, mResetListener, mResetErrorListener
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String credentialStr = credentials[0] + ":" + credentials[1];
                // The two credential entries are joined as "first:second" and Base64-encoded;
                // NO_WRAP stops a line break from ending up inside the header value, so
                // credentials "a" and "b" give "Basic YTpi".
                String base64EncodedCredentials = "Basic " + Base64.encodeToString(credentialStr.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", base64EncodedCredentials);
                return headers;
            }
        };

        // Queuing is asynchronous: this method returns while the dialog is still showing, and a
        // listener later runs on the main thread.
        aController.addToRequestQueue(
                resetRequest,
                ResetPasswordTag
        );
    }

    /**
     * Created as a field initializer so it already exists when resetPassword passes it to the
     * request. The response body is ignored and only the request's success is reported.
     */
    private Response.Listener<String> mResetListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            mProgressDialog.dismiss();
            new AlertDialog.Builder(ResetPasswordActivity.this)
                    .setMessage("Reset password requested. You'll receive the email shortly.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen closes only after Ok is tapped, so the confirmation stays
                            // readable.
                            ResetPasswordActivity.this.finish();
                        }
                    })
                    .show();
        }
    };

    private Response.ErrorListener mResetErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(ResetPasswordTag, "Request Error: " + error.getMessage());

            // With no HTTP reply (for example a timeout or no connection) there is no body to
            // read, so only the generic message is possible.
            if (error.networkResponse != null) {
                try {
                    String resp = new String(error.networkResponse.data, "UTF-8");
                    Log.e(ResetPasswordTag, resp);
                    // The error body must be JSON with an integer "code"; otherwise the generic
                    // message is shown.
                    JSONObject res = new JSONObject(resp);
                    // Codes 100, 102 and 103 each get their own text; any other code, e.g. 101,
                    // falls through to the generic message.
                    if (res.getInt("code") == 100) {
                        Toast.makeText(ResetPasswordActivity.this, "Please fill up all fields.", Toast.LENGTH_LONG).show();
                    } else if (res.getInt("code") == 102) {
                        Toast.makeText(ResetPasswordActivity.this, "Email address does not exist.", Toast.LENGTH_LONG).show();
                    } else if (res.getInt("code") == 103) {
                        Toast.makeText(ResetPasswordActivity.this, "The server cannot email you the instruction at the moment. Please try again later.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ResetPasswordActivity.this, "Request failed. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Catches decoding and JSON failures, including a body without a "code" key,
                    // and shows the generic toast instead.
                    Log.e("mRegisterErrorListener", e.getMessage());
                    Toast.makeText(ResetPasswordActivity.this, "Request failed. Please try again later.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ResetPasswordActivity.this, "Request failed. Please try again later.", Toast.LENGTH_LONG).show();
            }

            // Runs after the toast in every branch, including the caught-exception path, so the
            // dialog never stays up after a failure.
            mProgressDialog.dismiss();
        }
    };
}
