/*
 * Keeps the light names and on/off labels for every account in its own SQLite database, one
 * lighttable row per light. Each row is tagged with the owning account's id in dbselectedid.
 * addLight creates rows, and updateLight and updateLightName rewrite them by _id. getLight returns
 * all rows for all accounts in one reused list.
 */
package com.lorrinor.bluguardcloud9.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class LightDatabaseHandler extends SQLiteOpenHelper
{
    Context context;
    public static String DATABASENAME = "androidlightsqlite";
    public static String LIGHTTABLE = "lighttable";
    /**
     * Cleared and refilled on each getLight call, so earlier results change with the next call.
     */
    private ArrayList<LightSpec> lightList = new ArrayList<>();

    public LightDatabaseHandler(Context context) {
        super(context, DATABASENAME, null, 33);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if not exists lighttable(_id INTEGER PRIMARY KEY AUTOINCREMENT,dblightid TEXT,dbselectedid TEXT,dblightname TEXT,dblightstatus TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, losing every light row.
        db.execSQL("DROP TABLE IF EXISTS "+LIGHTTABLE);
        onCreate(db);
    }

    public void addLight(LightSpec lightSpec){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // lightId goes into dblightid, but reads, updates and deletes use the _id column instead.
        values.put("dblightid", lightSpec.lightId);
        values.put("dbselectedid", lightSpec.selectedId);
        values.put("dblightname", lightSpec.lightName);
        values.put("dblightstatus", lightSpec.lightStatus);
        db.insert("lighttable", null, values);

        db.close();
    }

    public void updateLight(LightSpec lightSpec){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("dbselectedid", lightSpec.selectedId);
        values.put("dblightname", lightSpec.lightName);
        values.put("dblightstatus", lightSpec.lightStatus);

        // Specs from getLight carry the row's _id in lightId, which this match uses; dblightid is
        // left as it was.
        db.update("lighttable", values, "_id="+lightSpec.lightId, null);
        db.close();
    }

    public void updateLightName(LightSpec lightSpec){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dblightname", lightSpec.lightName);

        // Only the name changes; status and owner stay.
        db.update("lighttable", values, "_id="+lightSpec.lightId, null);
        db.close();
    }

    public void emptyLight()
    {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes the lights of every account; exceptions are printed and swallowed.
            db.execSQL("delete from lighttable");
            db.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void removeLight(int lightId){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("lighttable", "_id="+lightId, null);
        db.close();
    }

    public ArrayList<LightSpec> getLight(){
        LightSpec obj;
        lightList.clear();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from lighttable", null);
        // No filter on dbselectedid: every account's lights are returned, and selectedId tells
        // them apart.
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    obj = new LightSpec();
                    obj.lightId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // dbselectedid is a TEXT column, so the number comes back as text and getInt
                    // converts it.
                    obj.selectedId = cursor.getInt(cursor.getColumnIndex("dbselectedid"));
                    obj.lightName = cursor.getString(cursor.getColumnIndex("dblightname"));
                    obj.lightStatus = cursor.getString(cursor.getColumnIndex("dblightstatus"));

                    lightList.add(obj);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return lightList;
    }
}
