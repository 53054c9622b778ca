/*
 * Stores alarm accounts in the SQLite database "androidadvancesqlite", one accounttable row per
 * account holding name, device id, local address, port, password and timeout. Adding a new account
 * also seeds nine zone rows and eight light rows for it through ZoneDatabaseHandler and
 * LightDatabaseHandler. Those keep their own database files and link rows back to the account only
 * through its _id, stored as selectedId. Reads reload the whole table into one shared list, which
 * findAccount and findAccountById then search.
 */
package com.lorrinor.bluguardcloud9.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class DatabaseHelper extends SQLiteOpenHelper
{
    Context context;
    public static String DATABASENAME = "androidadvancesqlite";
    public static String ACCOUNTTABLE = "accounttable";
    /**
     * Reused by every getAccount call: it is cleared and refilled, so a list returned earlier
     * changes on the next read.
     */
    private ArrayList<AccountSpec> accounts = new ArrayList<>();

    public DatabaseHelper(Context context) {
        // Schema version 33; opening a file at a lower version runs onUpgrade.
        super(context, DATABASENAME, null, 33);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if not exists accounttable(_id INTEGER PRIMARY KEY AUTOINCREMENT,dbaccid TEXT,dbname TEXT,deviceid TEXT,dblocalip TEXT,dbport TEXT,dbpw TEXT,dbtimeout TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table and recreates it empty, so every stored account is lost.
        db.execSQL("DROP TABLE IF EXISTS "+ACCOUNTTABLE);
        onCreate(db);
    }

    /**
     * A cloud account whose device id already exists updates the stored row. That row keeps its
     * _id and password and takes the new name, device id, address, port and timeout. Every other
     * account is inserted as a new row.
     */
    public void addAccount(AccountSpec accountSpec){
        AccountSpec storedAccountSpec = null;
        // Cloud accounts are matched by device id and updated in place
        if (accountSpec.isCloud())
            storedAccountSpec = findAccount(accountSpec.getDeviceId());
        if (storedAccountSpec != null) {
            storedAccountSpec.setName(accountSpec.getName());
            storedAccountSpec.setDeviceId(accountSpec.getDeviceId());
            storedAccountSpec.setLocalIp(accountSpec.getLocalIp());
            storedAccountSpec.setPort(accountSpec.getPort());
            storedAccountSpec.setTimeout(accountSpec.getTimeout());

            updateAccount(storedAccountSpec);
        }
        else {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("dbaccid", accountSpec.getAccId());
            values.put("dbname", accountSpec.getName());
            values.put("deviceid", accountSpec.getDeviceId());
            values.put("dblocalip", accountSpec.getLocalIp());
            values.put("dbport", accountSpec.getPort());
            values.put("dbpw", accountSpec.pw);
            values.put("dbtimeout", accountSpec.getTimeout());

            db.insert("accounttable", null, values);

            // Runs after the insert, so MAX(_id) is the row just added, and the new zones and
            // lights are tagged with that id.
            addDefaultData(getAutoIncrements());

            db.close();
            Log.d("AccountDatabaseHelper", "Inserted Account");
        }
    }

    private void addDefaultData(int id)
    {
        ZoneDatabaseHandler zoneDatabaseHandler = new ZoneDatabaseHandler(context);
        ZoneSpec zoneSpec = new ZoneSpec();

        LightDatabaseHandler lightDatabaseHandler = new LightDatabaseHandler(context);
        LightSpec lightSpec = new LightSpec();

        // The pre-increment numbers names from 1: the zone loop writes "Zone 1" to "Zone 9" and
        // the light loop "Light 1" to "Light 8". Each loop reuses one spec object, and every add
        // call inserts its current fields.
        int i = 0;
        while(i < 9) {
            zoneSpec.selectedId = id;
            zoneSpec.zoneName = "Zone " + ++i;
            zoneSpec.zoneStatus = "Close";
            zoneDatabaseHandler.addZone(zoneSpec);
        }

        i = 0;
        while(i < 8) {
            lightSpec.selectedId = id;
            lightSpec.lightName = "Light " + ++i;
            lightSpec.lightStatus = "Off";
            lightDatabaseHandler.addLight(lightSpec);
        }
    }
    private int getAutoIncrements()
    {
        // Takes the largest _id rather than an id returned by the insert; the do-while reads the
        // single aggregate row. SQLite table names are case-insensitive, so ACCOUNTTABLE matches
        // accounttable.
        String selectQuery = "SELECT MAX(_id) FROM ACCOUNTTABLE";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        int id = 0;
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getInt(0);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return id;
    }

    public void updateAccount(AccountSpec accountSpec){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("dbname", accountSpec.getName());
        values.put("deviceid", accountSpec.getDeviceId());
        values.put("dblocalip", accountSpec.getLocalIp());
        values.put("dbport", accountSpec.getPort());
        values.put("dbpw", accountSpec.pw);
        values.put("dbtimeout", accountSpec.getTimeout());

        // Rows are matched on _id, which getAccount copies into accId; dbaccid is not rewritten.
        db.update("accounttable", values, "_id="+accountSpec.getAccId(), null);
        db.close();
        Log.d("AccountDatabaseHelper", "Updated Account");
    }

    /**
     * Loads every account and returns the first with a matching device id, or null.
     */
    public AccountSpec findAccount(String deviceId){
        // deviceId must be non-null, since equals is called on it.
        ArrayList<AccountSpec> accountList = getAccount();

        Iterator<AccountSpec> accountIterator = accountList.iterator();

        while(accountIterator.hasNext()){
            AccountSpec accountSpec = accountIterator.next();

            if(deviceId.equals(accountSpec.getDeviceId())){

                Log.d("AccountDatabaseHelper", "Found Account");

                return accountSpec;
            }
        }

        return null;
    }

    /**
     * Linear search over a fresh load of the table, matching the accId that getAccount fills from
     * _id.
     */
    public AccountSpec findAccountById(int accId){
        ArrayList<AccountSpec> accountList = getAccount();

        Iterator<AccountSpec> accountIterator = accountList.iterator();

        while(accountIterator.hasNext()){
            AccountSpec accountSpec = accountIterator.next();

            if(accountSpec.getAccId() == accId){
                Log.d("AccountDatabaseHelper", "Found Account By ID");

                return accountSpec;
            }
        }

        return null;
    }

    public void emptyAccount()
    {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Exceptions are printed and swallowed. Zone and light rows in the other databases are
            // not touched, and AUTOINCREMENT keeps new ids from reusing deleted ones.
            db.execSQL("delete from accounttable");
            db.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void removeAccount(int accId){
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the account row is removed; its zone and light rows keep their selectedId.
        db.delete("accounttable", "_id="+accId, null);
        db.close();
    }

    public ArrayList<AccountSpec> getAccount(){
        AccountSpec obj;
        accounts.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from accounttable", null);
        // An empty table skips the loop and returns the cleared list.
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    obj = new AccountSpec();
                    obj.accId = cursor.getInt(cursor.getColumnIndex("_id"));
                    obj.setName(cursor.getString(cursor.getColumnIndex("dbname")));
                    obj.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceid")));
                    obj.setLocalIp(cursor.getString(cursor.getColumnIndex("dblocalip")));
                    obj.setPort(cursor.getString(cursor.getColumnIndex("dbport")));
                    obj.setPw(cursor.getString(cursor.getColumnIndex("dbpw")));
                    obj.setTimeout(cursor.getString(cursor.getColumnIndex("dbtimeout")));

                    accounts.add(obj);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return accounts;
    }


    public void removePassword(AccountSpec accountSpec)
    {
        // Clears the password in memory, then writes NULL to dbpw through the _id-keyed update.
        accountSpec.setPw(null);
        updateAccount(accountSpec);
    }
}
