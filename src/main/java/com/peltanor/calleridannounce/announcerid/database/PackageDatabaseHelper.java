/*
 * Keeps one SQLite row per app package (name, icon, label and enabled flag) and wraps the create,
 * delete, insert, query and update calls on that table. Every method gets the database through
 * getWritableDatabase, which opens or creates it on first use, so callers need no separate open
 * step. The Cursor-returning queries hand live cursors to the caller. fetchEnabledApps instead
 * copies the names into a list and closes its own cursor.
 */
package com.peltanor.calleridannounce.announcerid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class PackageDatabaseHelper extends SQLiteOpenHelper{

	private static final String DATABASE_NAME = "pakagedatabase";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "pakageinfo";

	public static final String ID = "_id";
	public static final String PACKAGE_ENABLED = "pkg_enable";
	public static final String PACKAGE_LABEL = "pkg_label";
	public static final String PACKAGE_ICON = "pkg_icon";
	public static final String PACKAGE_NAME = "pkg_name";
	
	private static final String CREATE_TABLE = "CREATE TABLE "
			+ TABLE_NAME
			+ "("
			+ ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ PACKAGE_NAME + " TEXT,"
			+ PACKAGE_ICON + " INTEGER, "
			+ PACKAGE_LABEL + " TEXT, "
			+ PACKAGE_ENABLED + " INTEGER )";

	
	public PackageDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase drops the table and recreates it empty, so all stored package rows
		// are lost on upgrade.
		if (newVersion > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	public boolean isOpen(){
		return this.getWritableDatabase().isOpen();
	}

	@Override
	public void close() {
		this.getWritableDatabase().close();
	}

	public void delete(String pkgName) {

		SQLiteDatabase db = this.getWritableDatabase();

		// A null name passes a null where clause and deletes every row. Otherwise only rows with
		// exactly this package name are removed, with the name bound as a parameter.
		if(pkgName != null) {
			db.delete(
					TABLE_NAME,
					PACKAGE_NAME + " = ?",
					new String[] {
							pkgName
					}
			);
		}else {
			db.delete(
					TABLE_NAME,
					null,
					null
			);
		}
	}

	/**
	 * Rows are inserted one at a time with no enclosing transaction. If a row fails, insertOrThrow
	 * throws, the loop stops, and the rows already inserted stay. A null list inserts nothing.
	 */
	public void blukInsert(List<ContentValues> values) {

		int totalCount = 0 ;
		if(values != null){
			totalCount = values.size();
		}
		
		for(int index = 0; index < totalCount; index++){
			
			SQLiteDatabase db = this.getWritableDatabase();
			db.insertOrThrow(TABLE_NAME,null,values.get(index));
		}
	}
	
	
	/**
	 * The selection is a raw where clause with no bound arguments, so any values must be written
	 * into the string itself. Every column is returned.
	 */
	public Cursor fetchDistAll(String selection, String order) {

		SQLiteDatabase db = this.getWritableDatabase();
		return db.query(
				TABLE_NAME,
				null,
				selection,
				null,
				null,
				null,
				null);
	}
	
	
	public List<String> fetchEnabledApps(String selection) {

		SQLiteDatabase db = this.getWritableDatabase();

		List<String> pkgNames = new ArrayList<String>();

		Cursor c = db.query(
				TABLE_NAME,
				null,
				selection,
				null,
				null,
				null,
				null);

		// Returns null both when the cursor is null and when no row matches, never an empty list,
		// so callers must check for null. Rows whose name is null are skipped.
		if (c != null) {

			if (c.moveToFirst()) {
				
				 do {
	
					 String pkgName = c.getString(c
							 .getColumnIndexOrThrow(PACKAGE_NAME));
					 
					 if(pkgName != null){
						 pkgNames.add(pkgName);
					 }
					 
				 } while (c.moveToNext());
				
				 c.close();
				 return pkgNames;

			} else {
				c.close();
				return null;
			}
		}
		
		return null;
	}

	public Cursor getAllApps() {

		SQLiteDatabase db = this.getWritableDatabase();
		return db.query(
				TABLE_NAME, 
				null, 
				null, 
				null, 
				null, 
				null,
				null);

	}


	/**
	 * Sets pkg_enable on every row with this package name. A name with no rows changes nothing.
	 */
	public void updateSingle(String pkgName, int enabled) {

		ContentValues val = new ContentValues();
		val.put(PACKAGE_ENABLED, enabled);

		SQLiteDatabase db = this.getWritableDatabase();
		db.update(
				TABLE_NAME, 
				val,
				PACKAGE_NAME + " = ?",	
				new String[] {
						pkgName
				});
		return;
	}

}
