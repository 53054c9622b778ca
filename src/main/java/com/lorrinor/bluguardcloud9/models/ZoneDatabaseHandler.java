/*
 * Keeps the zone names and status labels for every account in its own SQLite database, one
 * zonetable row per zone. Each row is tagged with the owning account's id in dbselectedid. addZone
 * inserts, and updateZone and updateZoneName rewrite a row found by _id. getZone reloads every row
 * of every account into one reused list.
 */
package com.lorrinor.bluguardcloud9.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ZoneDatabaseHandler extends SQLiteOpenHelper
{
    Context context;
    public static String DATABASENAME = "androidzonesqlite";
    public static String ZONETABLE = "zonetable";
    /**
     * Cleared and refilled by each getZone call, so a list returned earlier changes with the next
     * call.
     */
    private ArrayList<ZoneSpec> zoneList = new ArrayList<>();

    public ZoneDatabaseHandler(Context context) {
        super(context, DATABASENAME, null, 33);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if not exists zonetable(_id INTEGER PRIMARY KEY AUTOINCREMENT,dbzoneid  TEXT,dbselectedid  TEXT,dbzonename TEXT,dbzonestatus TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, losing every zone row.
        db.execSQL("DROP TABLE IF EXISTS "+ZONETABLE);
        onCreate(db);
    }

    public void addZone(ZoneSpec zoneSpec){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // zoneId is stored in dbzoneid, but updates, deletes and reads key on _id.
        values.put("dbzoneid", zoneSpec.zoneId);
        values.put("dbselectedid", zoneSpec.selectedId);
        values.put("dbzonename", zoneSpec.zoneName);
        values.put("dbzonestatus", zoneSpec.zoneStatus);
        db.insert("zonetable", null, values);

        db.close();
    }

    public void updateZone(ZoneSpec zoneSpec){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("dbzonename", zoneSpec.zoneName);
        values.put("dbzonestatus", zoneSpec.zoneStatus);
        values.put("dbselectedid", zoneSpec.selectedId);

        // Specs from getZone carry the row's _id in zoneId, which this match uses; dbzoneid is not
        // rewritten.
        db.update("zonetable", values, "_id="+zoneSpec.zoneId, null);
        db.close();
    }

    public void updateZoneName(ZoneSpec zoneSpec){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Only the name is written; status and owner stay.
        values.put("dbzonename", zoneSpec.zoneName);

        db.update("zonetable", values, "_id="+zoneSpec.zoneId, null);
        db.close();
    }

    public void emptyZone()
    {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Deletes the zones of every account; exceptions are printed and swallowed.
            db.execSQL("delete from zonetable");
            db.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void removeZone(int zoneId){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("zonetable", "_id="+zoneId, null);
        db.close();
    }

    public ArrayList<ZoneSpec> getZone(){
        ZoneSpec obj;
        zoneList.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        // No filter on dbselectedid: zones of every account come back, told apart by selectedId.
        Cursor cursor = db.rawQuery("select * from zonetable", null);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    obj = new ZoneSpec();
                    obj.zoneId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // The id was stored in a TEXT column, so it returns as text and getInt
                    // converts it.
                    obj.selectedId = cursor.getInt(cursor.getColumnIndex("dbselectedid"));
                    obj.zoneName = cursor.getString(cursor.getColumnIndex("dbzonename"));
                    obj.zoneStatus = cursor.getString(cursor.getColumnIndex("dbzonestatus"));

                    zoneList.add(obj);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return zoneList;
    }
}
