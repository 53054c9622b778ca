/*
 * Lets the user add a device or edit or delete a saved one, with the mode taken from the "editing"
 * intent extra. In edit mode onCreate loads the account from DatabaseHelper by "account_id" and
 * fills the form; in add mode it fills a default IP, port and timeout. Saving checks the form,
 * copies it into mAccount, and then either posts the association to the cloud API through the
 * AppController Volley queue or writes the account to the local database; a successful cloud reply
 * also ends in the local write. Deleting asks for confirmation, removes the cloud association
 * first when the device was loaded as a cloud device, and clears local data last. Both request
 * error listeners refresh the access token on an authorization failure and resend the same
 * request, while one progress dialog is shared across all of these calls.
 */
package com.lorrinor.bluguardcloud9;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrinor.bluguardcloud9.models.AccountSpec;
import com.lorrinor.bluguardcloud9.models.DatabaseHelper;
import com.lorrinor.bluguardcloud9.request.RefreshTokenRequest;
import com.lorrinor.bluguardcloud9.util.DeviceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditDeviceActivity extends AppCompatActivity {

    private String format_ip="^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$";
    /**
     * Exactly four digits, so "0123" matches while "123" or "12a4" does not.
     */
    private String format_pw="^[0-9]{4}$";

    /**
     * These two tags are passed to addToRequestQueue for the delete and update requests and also
     * serve as their log tags.
     */
    private static String DeleteAssociationTag = "DeleteAssociationTag";
    private static String UpdateAssociationTag = "UpdateAssociationTag";

    private EditText etName;
    private EditText etDeviceId;
    private EditText etPassword;
    private EditText etLocalIp;
    private EditText etPort;
    private EditText etTimeout;
    private TextView mTvInfo;

    /**
     * True when opened with the "editing" extra; it selects the title, the menu, which cloud
     * endpoint is used and whether updateLocal() updates or inserts.
     */
    private boolean mEditing;
    /**
     * Null in add mode until save() creates it; the request params and deleteLocal() read it at
     * the moment they run, not when the request is built.
     */
    private AccountSpec mAccount;
    /**
     * Whether the device is treated as a cloud device: taken from the loaded account in onCreate,
     * then recomputed in save() from whether the device ID field is non-empty.
     */
    private boolean mCloud;
    private boolean mInitialCloudState;
    /**
     * Created lazily by the first cloud request and reused afterwards, so every listener that
     * dismisses it relies on a request having shown it first.
     */
    private ProgressDialog mProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        etName = (EditText) findViewById(R.id.etName);
        etDeviceId = (EditText) findViewById(R.id.etDeviceId);

        etLocalIp = (EditText) findViewById(R.id.etLocalIp);
        etPort = (EditText) findViewById(R.id.etPort);
        etPassword = (EditText) findViewById(R.id.etPassword);

        etTimeout = (EditText) findViewById(R.id.etTimeout);
        mTvInfo = (TextView) findViewById(R.id.tvInfo);
        // If "editing" is absent it defaults to false and the screen opens in add mode.
        Bundle parameters = getIntent().getExtras();
        mEditing = parameters.getBoolean("editing", false);
        getSupportActionBar().setTitle(mEditing ? "Edit Device" : "Add Device");
        mTvInfo.setVisibility(mEditing ? View.VISIBLE : View.GONE);

        if (mEditing) {
            // Edit mode expects "account_id"; the form is filled from the stored record.
            int accountId = parameters.getInt("account_id");
            DatabaseHelper db = new DatabaseHelper(this);
            mAccount = db.findAccountById(accountId);
            etName.setText(mAccount.getName());
            // Only cloud accounts show a device ID, upper-cased to match the way save() stores it.
            if(mAccount.isCloud())
                etDeviceId.setText(mAccount.getDeviceId().toUpperCase());
            if(mAccount.getPw()!=null) {
                etPassword.setText(mAccount.getPw());
            }
            etLocalIp.setText(mAccount.getLocalIp());
            etPort.setText(mAccount.getPort());
            etTimeout.setText(mAccount.getTimeout());
            mCloud = mAccount.isCloud();
            // Remembered separately because save() reassigns mCloud from the field. updateCloud()
            // needs the original state to choose between update and associate, and deleteDevice()
            // between cloud and local.
            mInitialCloudState = mAccount.isCloud();
            if(mCloud) {
                // A cloud device's ID cannot be changed, so an update always posts the same
                // device_id as the stored association; the gray text marks the field as locked.
                etDeviceId.setEnabled(false);
                // The info line, visible only in edit mode, explains the device type through a
                // string resource chosen by cloud or local.
                mTvInfo.setText(getResources().getString(
                        R.string.info_cloud));
                etDeviceId.setTextColor(Color.GRAY);
            } else {
                mTvInfo.setText(getResources().getString(
                        R.string.info_local));
            }
        } else {
            // Add mode starts with these defaults, which already pass the IP format check.
            populateDefault();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu differs by mode; delete acts on mAccount, which is set only in edit mode.
        if (mEditing) {
            getMenuInflater().inflate(R.menu.menu_edit_device,menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_add_device,menu);

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Save and delete are consumed here; any other item, such as the up button, falls through
        // to the superclass.
        if(id == R.id.action_save) {
            save();
            return true;
        } else if (id == R.id.action_delete) {
            deleteDevice(mAccount);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void populateDefault()
    {
        etLocalIp.setText("192.168.1.234");
        etPort.setText("8000");
        etTimeout.setText("30");
    }

    private void save()
    {
        // Checks run in order and only the first failure is reported: with all fields filled and
        // IP "192.168.1", the IP toast shows and the password is not checked. Nothing is saved on
        // any failure.
        if ( etName.getText().toString().equals("")
                || etDeviceId.getText().toString().equals("")
                || etLocalIp.getText().toString().equals("")
                || etPort.getText().toString().equals("")
                || etPassword.getText().toString().equals("")
                || etTimeout.getText().toString().equals("")  ) {
            Toast.makeText(EditDeviceActivity.this,"Please fill up all required the fields",Toast.LENGTH_LONG).show();
        }
        else if (!etLocalIp.getText().toString().matches(format_ip)){
            Toast.makeText(EditDeviceActivity.this,"Please key in the Local IP in a correct format",Toast.LENGTH_LONG).show();

        }
        else if (!etPassword.getText().toString().matches(format_pw)){
            Toast.makeText(EditDeviceActivity.this,"Please key in 4 digits of password",Toast.LENGTH_LONG).show();

        }
        else{
            // In add mode the first valid save creates the account; edit mode changes the loaded
            // one in place.
            if (mAccount == null) {
                mAccount = new AccountSpec();
            }
            mAccount.setName(etName.getText().toString());
            if (etDeviceId.getText().length() > 0) {
                // Upper-cased, so "ab12cd" is stored and sent as "AB12CD".
                mAccount.setDeviceId(etDeviceId.getText().toString().toUpperCase());
            } else {
                mAccount.setDeviceId(null);
            }

            mAccount.setLocalIp(etLocalIp.getText().toString());
            mAccount.setPort(etPort.getText().toString());
            mAccount.setPw(etPassword.getText().toString());
            mAccount.setTimeout(etTimeout.getText().toString());
            // A non-empty device ID sends the save to the cloud; the local database write then
            // happens from mUpdateListener once the server accepts it.
            mCloud = etDeviceId.getText().toString().length() > 0;
            if (mCloud) {
                updateCloud();

            } else {
                updateLocal();
            }
        }
    }

    /**
     * The deletion paths read the field mAccount, not this argument.
     */
    public void deleteDevice(final AccountSpec account)
    {
        // Nothing is deleted until Yes is pressed; No or cancelling just closes the dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(EditDeviceActivity.this);
        b.setCancelable(true);
        b.setMessage("Confirm to delete such device?");
        b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the saved state of the device as loaded in onCreate, because delete is only
                // offered in edit mode and save() may have reassigned mCloud.
                if (mInitialCloudState) {
                    deleteCloud();
                } else {
                    deleteLocal();
                }
            }
        });
        b.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();

    }

    private void updateCloud()
    {
        // The dialog is shown here and stays up until a listener dismisses it; a retry after a
        // token refresh calls this method again and re-shows the same instance.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Loading...");
        }
        mProgressDialog.show();

        AppController appController = AppController.getInstance();
        Resources resources = getResources();
        // Read on each call, so the retry after a token refresh sends the new token.
        final String accessToken = appController.getAccessToken();
        String url = appController.getRemoteServerUrl(true)
                + resources.getString(R.string.api_path);
        // Only a device loaded as cloud in edit mode updates an existing association; adding a
        // device, or editing a local one into a cloud one, creates a new association.
        if (mEditing) {
            if (mInitialCloudState) {
                url += "/devices/association/update";
            } else {
                url += "/devices/associate";
            }
        } else {
            url += "/devices/associate";
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, mUpdateListener, mUpdateErrorListener){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Built when Volley sends the request, so it reflects mAccount at that moment; the
                // password is not among the cloud params.
                HashMap<String, String> params = new HashMap<>();
                params.put("device_id", mAccount.getDeviceId());
                params.put("local_ip", mAccount.getLocalIp());
                params.put("port", mAccount.getPort());
                params.put("timeout", mAccount.getTimeout());
                params.put("name", mAccount.getName());
                params.put("access_token", accessToken);
                return params;
            }
        };
        appController.addToRequestQueue(request, UpdateAssociationTag);
    }

    private void updateLocal()
    {
        DatabaseHelper helper = new DatabaseHelper(this);
        // Update for an existing device, insert for a new one; either way the screen closes, so
        // this is the last step of every successful save.
        if (mEditing) {
            helper.updateAccount(mAccount);
            Toast.makeText(this, "Device is updated successfully.", Toast.LENGTH_LONG).show();
        } else {
            helper.addAccount(mAccount);
            Toast.makeText(this, "Device is added successfully.", Toast.LENGTH_LONG).show();
        }
        finish();

    }

    private Response.Listener<String> mDeleteListener
            = new Response.Listener<String>() {

        @Override
        public void onResponse(String response)
        {
            // The server removed the association, so the local data is cleared next, which also
            // closes the screen.
            mProgressDialog.dismiss();
            deleteLocal();

        }
    };

    private Response.ErrorListener mDeleteErrorListener
            = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error)
        {
            Log.e(DeleteAssociationTag, "Request Error: " + error.getMessage());
            // An authorization failure is recognised in two ways: the error message equals this
            // IOException text, compared case-insensitively, or the response body is JSON whose
            // "code" is 401. An unreadable body is logged and treated as a plain failure.
            boolean unauthorized = false;
            if (error.getMessage() != null && error.getMessage().
                    equalsIgnoreCase("java.io.IOException: "
                            + "Received authentication challenge is null")) {
                unauthorized = true;
            } else if (error.networkResponse != null) {
                try {
                    String json = new String(error.networkResponse.data, "UTF-8");
                    Log.e(DeleteAssociationTag, json);
                    JSONObject obj = new JSONObject(json);
                    int code = obj.getInt("code");
                    if (code == 401) {
                        unauthorized = true;
                    }
                } catch (Exception e) {
                    Log.e("DeleteAssociationTag", e.getMessage());
                }
            }
            // On authorization failure the dialog stays up while the token is refreshed, and
            // deleteCloud() runs again on success; refresh errors go to
            // mRefreshTokenErrorListener.
            if (unauthorized) {
                RefreshTokenRequest refreshRequest
                        = new RefreshTokenRequest(
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response)
                            {
                                deleteCloud();
                            }
                        }, mRefreshTokenErrorListener);
                AppController.getInstance()
                        .addToRequestQueue(refreshRequest, RefreshTokenRequest.RefreshTokenTag);
            } else {
                mProgressDialog.dismiss();
                Toast.makeText(EditDeviceActivity.this,
                        "Request failed. Please try again later.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Response.Listener<String> mUpdateListener
            = new Response.Listener<String>() {

        @Override
        public void onResponse(String response)
        {
            // The cloud accepted the change, so the same account is now written locally by
            // updateLocal(), which also closes the screen.
            mProgressDialog.dismiss();

            updateLocal();
        }
    };

    private Response.ErrorListener mUpdateErrorListener
            = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error)
        {
            Log.e(UpdateAssociationTag, "Request Error: " + error.getMessage());
            // Same authorization check as in the delete error listener.
            boolean unauthorized = false;
            if (error.getMessage() != null && error.getMessage().
                    equalsIgnoreCase("java.io.IOException: "
                            + "Received authentication challenge is null")) {
                unauthorized = true;
            } else if (error.networkResponse != null) {
                try {
                    String json = new String(error.networkResponse.data, "UTF-8");
                    Log.e(UpdateAssociationTag, json);
                    JSONObject obj = new JSONObject(json);
                    int code = obj.getInt("code");
                    if (code == 401) {
                        unauthorized = true;
                    }
                } catch (Exception e) {
                    Log.e("UpdateAssociationTag", e.getMessage());
                }
            }
            // Reruns the whole of updateCloud(), so the URL and the token are rebuilt for the
            // retry.
            if (unauthorized) {
                RefreshTokenRequest refreshRequest
                        = new RefreshTokenRequest(
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response)
                            {
                                updateCloud();
                            }
                        }, mRefreshTokenErrorListener);
                AppController.getInstance()
                        .addToRequestQueue(refreshRequest, RefreshTokenRequest.RefreshTokenTag);
            } else if (error.networkResponse != null) {
                try {
                    String json = new String(error.networkResponse.data, "UTF-8");
                    Log.e(UpdateAssociationTag, json);
                    JSONObject object = new JSONObject(json);
                    if (object.getInt("code") == 204) {
                        mProgressDialog.dismiss();

                        Toast.makeText(EditDeviceActivity.this,
                                "Error updating data to cloud. "
                                        + "Kindly refresh the device list.",
                                Toast.LENGTH_SHORT).show();
                    } else if (object.getInt("code") == 203) {
                        mProgressDialog.dismiss();

                        AlertDialog.Builder b = new AlertDialog.Builder(EditDeviceActivity.this);
                        b.setCancelable(true);
                        b.setMessage("This device ID is already associated with another" +
                                " account. If you are sure that you own this device and" +
                                " unable to add it, kindly contact us.");
                        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        b.show();
                    } else if (object.getInt("code") == 201) {
                        mProgressDialog.dismiss();
                        AlertDialog.Builder c = new AlertDialog.Builder(EditDeviceActivity.this);
                        c.setCancelable(true);
                        c.setMessage("Unable to establish cloud connection. This device ID does not exist.");
                        c.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        c.show();
                    }else{
                        mProgressDialog.dismiss();
                        Toast.makeText(EditDeviceActivity.this,
                                "Request failed. Please try again later.",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("UpdateAssociationTag", e.getMessage());
                    mProgressDialog.dismiss();
                    Toast.makeText(EditDeviceActivity.this,
                            "Request failed. Please try again later.",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // Without a network response there is no code to classify, so only the generic
                // toast is shown.
                mProgressDialog.dismiss();

                Toast.makeText(EditDeviceActivity.this,
                        "Request failed. Please try again later.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void deleteCloud()
    {
        // Same lazy dialog as in updateCloud(); this method is also re-entered after a token
        // refresh.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Loading...");
        }
        mProgressDialog.show();

        AppController appController = AppController.getInstance();
        Resources resources = getResources();
        final String accessToken = appController.getAccessToken();
        // Only device_id and access_token are posted for a delete.
        String url
                = appController.getRemoteServerUrl(true)
                + resources.getString(R.string.api_path)
                + "/devices/association/delete";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                mDeleteListener, mDeleteErrorListener){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                HashMap<String, String> params = new HashMap<>();
                params.put("device_id", mAccount.getDeviceId());
                params.put("access_token", accessToken);
                return params;
            }
        };
        appController.addToRequestQueue(request, DeleteAssociationTag);
    }

    /**
     * Shared by the update and delete retries. A refresh reply with code 400 logs the user out and
     * closes the screen. Other coded replies only dismiss the dialog, with no message shown; an
     * unparseable one also shows the generic failure.
     */
    private Response.ErrorListener mRefreshTokenErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Dismissed first, so every outcome here ends the loading state, including the coded
            // replies that show no message.
            mProgressDialog.dismiss();
            Log.e(RefreshTokenRequest.RefreshTokenTag,
                    "Request Error: " + error.getMessage());
            if (error.networkResponse != null) {
                try {
                    String json = new String(
                            error.networkResponse.data, "UTF-8");
                    Log.e(RefreshTokenRequest.RefreshTokenTag, json);
                    JSONObject obj = new JSONObject(json);
                    int code = obj.getInt("code");
                    // A 400 from the refresh is taken as an expired session: the user is logged
                    // out and this screen closes without saving or deleting.
                    if (code == 400) {
                        Toast.makeText(EditDeviceActivity.this,
                                "Session expired. Please log in again",
                                Toast.LENGTH_SHORT).show();
                        AppController.getInstance().logout();
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("mRegisterErrorListener", e.getMessage());
                    Toast.makeText(EditDeviceActivity.this,
                            "Request failed. Please try again later.",
                            Toast.LENGTH_SHORT).show();
                }

            } else {
                // A refresh failure with no response body gets the generic toast and leaves the
                // screen open.
                Toast.makeText(EditDeviceActivity.this,
                        "Request failed. Please try again later.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void deleteLocal()
    {
        // Last step of both deletion paths, reached either after a successful cloud delete or
        // directly for a local device; it uses mAccount, which is set only in edit mode.
        DeviceManager.getManager().clearDataForDevice(mAccount);
        Toast.makeText(EditDeviceActivity.this,
                "Device Deleted Successfully.",
                Toast.LENGTH_SHORT).show();
        finish();
    }
}
