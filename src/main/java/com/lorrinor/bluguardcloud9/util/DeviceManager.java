/*
 * Keeps locally stored device accounts in step with a device list from the server and deletes the
 * zone and light records tied to a device. A lazily created shared instance holds one
 * DatabaseHelper bound to the application context. jsonToAccountList turns server JSON into
 * accounts, saveDevices reconciles them with stored rows, and the clear methods delete accounts
 * with their zones and lights.
 */
package com.lorrinor.bluguardcloud9.util;

import android.content.Context;
import android.util.Log;

import com.lorrinor.bluguardcloud9.AppController;
import com.lorrinor.bluguardcloud9.models.AccountSpec;
import com.lorrinor.bluguardcloud9.models.DatabaseHelper;
import com.lorrinor.bluguardcloud9.models.LightDatabaseHandler;
import com.lorrinor.bluguardcloud9.models.LightSpec;
import com.lorrinor.bluguardcloud9.models.ZoneDatabaseHandler;
import com.lorrinor.bluguardcloud9.models.ZoneSpec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceManager {
    private DatabaseHelper mDbHelper;

    private Context mContext;

    private static DeviceManager mInstance;

    private DeviceManager() {
        mContext = AppController.getInstance().getApplicationContext();
        mDbHelper = new DatabaseHelper(mContext);
    }

    /**
     * Created on the first call and reused afterwards, so AppController must already hold its
     * application context by then.
     */
    public static DeviceManager getManager() {
        if (mInstance == null) {
            mInstance = new DeviceManager();
        }

        return mInstance;
    }

    /**
     * Only stored cloud devices whose device id is missing from the new list are cleared;
     * non-cloud ones stay. For example, stored cloud A and B plus local C, with a new list of A
     * and D, clears B, keeps C, then passes A and D to addAccount.
     */
    public void saveDevices(List<AccountSpec> deviceList) {
        List<AccountSpec> dbList = loadDevices();

        for (AccountSpec device : dbList) {
            if (device.isCloud()) {
                boolean shouldRemove = true;
                for (AccountSpec newDevice : deviceList) {
                    if (device.getDeviceId().equals(newDevice.getDeviceId())) {
                        shouldRemove = false;
                        break;
                    }
                }

                if (shouldRemove) {
                    clearDataForDevice(device);
                    Log.d("saveDevices", "Deleting device: " + device.getName());
                }
            }
        }

        for (AccountSpec newDevice : deviceList) {
            mDbHelper.addAccount(newDevice);
        }
    }

    public List<AccountSpec> loadDevices() {
        return mDbHelper.getAccount();
    }

    public List<AccountSpec> jsonToAccountList(JSONArray jsonArr) {
        List<AccountSpec> newDeviceList = new ArrayList<AccountSpec>();

        try {
            int length = jsonArr.length();

            // An exception on any entry, such as a missing key, ends the loop, so only the earlier
            // entries are returned; with three entries where the second lacks port, just the first
            // comes back.
            for (int i=0; i < length; i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                AccountSpec account = new AccountSpec();
                account.setDeviceId(jsonObj.getString("device_id"));
                account.setName(jsonObj.getString("name"));
                account.setLocalIp(jsonObj.getString("local_ip"));
                account.setPort(jsonObj.getString("port"));
                account.setTimeout(jsonObj.getString("timeout"));

                newDeviceList.add(account);
            }
        } catch (Exception e) {
            Log.e("jsonArrayToList", e.getMessage());
        }

        return newDeviceList;
    }

    public void clearDataForDevice(AccountSpec device) {
        // Zones and lights are matched on this local row id, not on the server's device id.
        int id = device.getAccId();

        mDbHelper.removeAccount(id);

        //clear zones associated with the device
        ZoneDatabaseHandler zoneDb = new ZoneDatabaseHandler(mContext);
        ArrayList<ZoneSpec> zoneList = zoneDb.getZone();

        // The list is read once before deleting, and each zone whose selected id equals the
        // account's row id is removed by its own zone id.
        for (int i=0; i < zoneList.size(); i++) {
            if (zoneList.get(i).getSelectedId() == id) {
                zoneDb.removeZone(zoneList.get(i).getZoneId());
            }
        }

        //clear lights associated with the device
        LightDatabaseHandler lightDb = new LightDatabaseHandler(mContext);
        ArrayList<LightSpec> lightList = lightDb.getLight();

        for (int i=0; i < lightList.size(); i++) {
            if (lightList.get(i).getSelectedId() == id) {
                lightDb.removeLight(lightList.get(i).getLightId());
            }
        }
    }

    public void clearAllDevices() {
        List<AccountSpec> dbList = loadDevices();

        // Clears every stored device, cloud or not, along with its zones and lights.
        for (AccountSpec device : dbList) {
            clearDataForDevice(device);
        }
    }

    public void clearDevicePassword() {
        List<AccountSpec> dbList = loadDevices();

        // Account rows stay in place; only each one's password is removed through the helper.
        for (AccountSpec device : dbList) {
            mDbHelper.removePassword(device);
        }
    }
}
