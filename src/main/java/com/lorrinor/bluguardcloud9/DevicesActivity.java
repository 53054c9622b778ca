/*
 * Lists the account's devices and lets the user open, edit or add one. On each resume the stored
 * list is drawn at once and a POST to the cloud's devices path is queued; a good reply replaces
 * the stored list through DeviceManager and redraws it. A 401, recognised either from an exception
 * message or from a JSON body's "code", triggers a token refresh, and a successful refresh fetches
 * again. A refresh that the server answers with code 400 logs the account out and closes the
 * screen. List positions index straight into mDevices, so that list and the adapter are always
 * rebuilt together.
 */
package com.lorrinor.bluguardcloud9;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrinor.bluguardcloud9.models.AccountSpec;
import com.lorrinor.bluguardcloud9.request.RefreshTokenRequest;
import com.lorrinor.bluguardcloud9.util.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's devices: the stored list, refreshed from the cloud on each visit. Choosing a
 * device opens its panel; a long press edits it.
 */
public class DevicesActivity extends AppCompatActivity {

    /**
     * Used as the log tag and as the queue tag for the device fetch.
     */
    public static String DevicesTag = "DevicesTag";

    private ListView mLvDevices;
    /**
     * Replaced on every showDevices call, at the same moment as the adapter, so a clicked position
     * always maps to the row that shows it.
     */
    private List<AccountSpec> mDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        mLvDevices = (ListView) findViewById(R.id.lvDevices);
        // The tvEmpty view shows in place of the list while the adapter has no rows, for example
        // before the first fetch saves anything.
        mLvDevices.setEmptyView(findViewById(R.id.tvEmpty));
        mLvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The panel tabs read the chosen device from this preference.
                PreferenceManager.getDefaultSharedPreferences(DevicesActivity.this).edit()
                        .putInt("final_accid", mDevices.get(position).getAccId()).commit();
                startActivity(new Intent(DevicesActivity.this, BluGuardProto2Activity.class));
            }
        });
        mLvDevices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DevicesActivity.this, EditDeviceActivity.class);
                intent.putExtra("editing", true);
                // The editor receives the device's account id along with editing = true; the add
                // action in the menu passes editing = false and no id.
                intent.putExtra("account_id", mDevices.get(position).getAccId());
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drawing the stored list first keeps the screen filled while the fetch is in flight; the
        // fetch reply draws it again.
        showDevices();
        fetchDevices();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_devices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            startActivity(new Intent(this, EditDeviceActivity.class).putExtra("editing", false));
            return true;
        } else if (id == R.id.action_refresh) {
            fetchDevices();
            return true;
        } else if (id == R.id.action_logout) {
            AppController.getInstance().logout();
            // Closing the screen after logout keeps the list of the old account from staying on
            // the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDevices() {
        // A copy, since the database helper reuses the list that it returns.
        mDevices = new ArrayList<>(DeviceManager.getManager().loadDevices());
        List<Map<String, String>> rows = new ArrayList<>();
        for (AccountSpec device : mDevices) {
            Map<String, String> row = new HashMap<>();
            row.put("name", device.getName());
            // The second line shows the device id for cloud devices and the local IP for all
            // others.
            row.put("detail", device.isCloud() ? device.getDeviceId() : device.getLocalIp());
            rows.add(row);
        }
        // The keys map "name" to text1 and "detail" to text2 of the two-line platform row.
        mLvDevices.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"name", "detail"}, new int[] {android.R.id.text1, android.R.id.text2}));
    }

    private void fetchDevices() {
        AppController appController = AppController.getInstance();
        String url = appController.getRemoteServerUrl(true)
                + getResources().getString(R.string.api_path) + "/devices";

        // A POST whose only form parameter is the access token; the reply is read as a JSON array
        // of devices.
        StringRequest request = new StringRequest(Request.Method.POST, url, mDevicesListener, mDevicesErrorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the body, so a retry after a refresh sends
                // the newly saved token.
                params.put("access_token", AppController.getInstance().getAccessToken());
                return params;
            }
        };
        appController.addToRequestQueue(request, DevicesTag);
    }

    private Response.Listener<String> mDevicesListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                DeviceManager manager = DeviceManager.getManager();
                // If parsing or saving throws, the stored list is left as it was, and the redraw
                // below still shows it.
                manager.saveDevices(manager.jsonToAccountList(new JSONArray(response)));
            } catch (Exception e) {
                Log.e(DevicesTag, e.getMessage());
            }
            showDevices();
        }
    };

    /**
     * A 401 refreshes the token and fetches again; anything else keeps the stored list.
     */
    private Response.ErrorListener mDevicesErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(DevicesTag, "Request Error: " + error.getMessage());
            // Two signs of a 401 are accepted: an error message equal, ignoring case, to that
            // exact IOException text, or a response body that is JSON with "code" 401.
            boolean unauthorized = false;
            if (error.getMessage() != null && error.getMessage().
                    equalsIgnoreCase("java.io.IOException: "
                            + "Received authentication challenge is null")) {
                unauthorized = true;
            } else if (error.networkResponse != null) {
                try {
                    // A body that is not JSON, or that has no "code", lands in the catch with
                    // unauthorized still false, and the toast below is shown.
                    JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    unauthorized = obj.getInt("code") == 401;
                } catch (Exception e) {
                    Log.e(DevicesTag, e.getMessage());
                }
            }
            if (unauthorized) {
                RefreshTokenRequest refreshRequest = new RefreshTokenRequest(
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The retry goes through fetchDevices again, so its reply reaches
                                // these same two listeners.
                                fetchDevices();
                            }
                        }, mRefreshTokenErrorListener);
                AppController.getInstance()
                        .addToRequestQueue(refreshRequest, RefreshTokenRequest.RefreshTokenTag);
            } else {
                Toast.makeText(DevicesActivity.this, "Unable to refresh the device list.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * A refresh reply with code 400 means the session is over: log out.
     */
    private Response.ErrorListener mRefreshTokenErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(RefreshTokenRequest.RefreshTokenTag, "Request Error: " + error.getMessage());
            try {
                // When there is no network response, or the body is not JSON, the exception is
                // caught and the generic toast below is shown.
                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                if (obj.getInt("code") == 400) {
                    Toast.makeText(DevicesActivity.this, "Session expired. Please log in again",
                            Toast.LENGTH_SHORT).show();
                    AppController.getInstance().logout();
                    finish();
                    // Returning here skips the generic failure toast once the user has been logged
                    // out.
                    return;
                }
            } catch (Exception e) {
                // String.valueOf is used because the exception message may be null.
                Log.e(RefreshTokenRequest.RefreshTokenTag, String.valueOf(e.getMessage()));
            }
            Toast.makeText(DevicesActivity.this, "Request failed. Please try again later.",
                    Toast.LENGTH_SHORT).show();
        }
    };
}
