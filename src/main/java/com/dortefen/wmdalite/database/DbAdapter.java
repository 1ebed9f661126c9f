/*
 * Persists analytics data in a SQLite file with three tables. t_event holds one event string per
 * row, AES-encrypted when DataStructManager.encryptKey is set; t_netstate holds one running usage
 * total per type; t_appused holds a single accumulator row of opens, usage and page views. The
 * insert, query, delete, clear and reset methods close the helper in finally, so no connection
 * stays open between those calls. A SQLiteException in any write method deletes the whole file,
 * which SQLiteOpenHelper recreates empty through onCreate on the next open. Events are read with
 * queryEvents and removed with deleteRecordsUpTo, using the last id that queryEvents returns.
 */
package com.dortefen.wmdalite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.crypto.AesCrypto;
import com.dortefen.wmdalite.datastruct.DataStructManager;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;
import com.dortefen.wmdalite.datastruct.bean.UpdateAppUsedInfo;

import java.io.File;
import java.util.ArrayList;

public class DbAdapter {
	private final DbOpenHelper mDb;

	public static class DbOpenHelper extends SQLiteOpenHelper {

		/**
		 * Left null when getDatabasePath throws.
		 */
		private File mDatabaseFile;

		public DbOpenHelper(Context context, String dbName) {
			super(context, dbName, null, 1);
			mDatabaseFile = null;
			try {
				mDatabaseFile = context.getDatabasePath(dbName);
			} catch (Exception e) {
				CommonUtils.logError("DbAdapter", "getDatabasePath exception: " + e.toString());
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Exceptions are logged and swallowed, so a failed create does not abort the open but
			// leaves the tables missing.
			try {
				db.execSQL("CREATE TABLE t_event (_id INTEGER PRIMARY KEY AUTOINCREMENT,data STRING NOT NULL, create_time INTEGER NOT NULL);");
				db.execSQL("CREATE TABLE t_netstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, type STRING NOT NULL, used INTEGER NOT NULL, create_time INTEGER NOT NULL);");
				db.execSQL("CREATE TABLE t_appused (_id INTEGER PRIMARY KEY AUTOINCREMENT, otimes INTEGER NOT NULL, used INTEGER NOT NULL, pv INTEGER NOT NULL, create_time INTEGER NOT NULL);");
			} catch (Exception e) {
				CommonUtils.logError("DbAdapter", "onCreate execSQL error: " + e.toString());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards all stored data, because the three tables are dropped
			// and recreated empty.
			try {
				db.execSQL("DROP TABLE IF EXISTS t_event");
				db.execSQL("DROP TABLE IF EXISTS t_netstate");
				db.execSQL("DROP TABLE IF EXISTS t_appused");
				db.execSQL("CREATE TABLE t_event (_id INTEGER PRIMARY KEY AUTOINCREMENT,data STRING NOT NULL, create_time INTEGER NOT NULL);");
				db.execSQL("CREATE TABLE t_netstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, type STRING NOT NULL, used INTEGER NOT NULL, create_time INTEGER NOT NULL);");
				db.execSQL("CREATE TABLE t_appused (_id INTEGER PRIMARY KEY AUTOINCREMENT, otimes INTEGER NOT NULL, used INTEGER NOT NULL, pv INTEGER NOT NULL, create_time INTEGER NOT NULL);");
			} catch (Exception e) {
				CommonUtils.logError("DbAdapter", "onUpgrade execSQL error: " + e.toString());
			}
		}

		/**
		 * Closes the helper first so the file is not in use. The next getWritableDatabase or
		 * getReadableDatabase then creates a fresh file through onCreate.
		 */
		public void deleteDatabaseFile() {
			try {
				close();
				mDatabaseFile.delete();
			} catch (Exception e) {
				CommonUtils.logError("DbAdapter", "delete db exception: " + e.toString());
			}
		}

		/**
		 * Returns true when the file does not exist yet, or on SDKs before GINGERBREAD, where
		 * getUsableSpace is unavailable. Otherwise it compares the larger of the usable space and
		 * minSpaceRequired with the file length. With 1,000,000 bytes usable and a 3,000,000-byte
		 * file, the larger value is 2,097,152, which is smaller than the file, so the result is
		 * false.
		 */
		public boolean hasEnoughFreeSpace() {
			boolean hasEnoughSpace = true;
			if (mDatabaseFile.exists()) {
				long minSpaceRequired = 2097152L;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					hasEnoughSpace = Math.max( mDatabaseFile.getUsableSpace(), minSpaceRequired)
							>= mDatabaseFile.length();
				}
			}
			return hasEnoughSpace;
		}
	}

	public DbAdapter(Context context) {
		this(context, "wmdalite");
	}

	public DbAdapter(Context context, String dbName) {
		mDb = new DbOpenHelper(context, dbName);
	}

	/**
	 * Returns the t_event row count after the insert. It returns -1 when encryption or SQLite
	 * fails, and -2 when hasEnoughFreeSpace refuses.
	 */
	public int insertEvent(String eventJsonString) {
		CommonUtils.logDebug("DbAdapter", "insertEventJsonToDB " + eventJsonString);
		// When encryptKey is null or empty, the JSON is stored as plain text, and queryEvents
		// makes the same test when reading.
		if (!TextUtils.isEmpty(DataStructManager.encryptKey)) {
			try {
				eventJsonString = AesCrypto.encrypt(DataStructManager.encryptKey, eventJsonString);
			} catch (Exception ex) {
				CommonUtils.logError("DbAdapter", "encrypt event failed " + ex.toString());
				return -1;
			}
		}

		if (!mDb.hasEnoughFreeSpace()) {
			CommonUtils.logDebug("DbAdapter",
					"There is not enough space left on the device to store MDA data, so data was discarded");
			return -2;
		}

		Cursor cursor = null;
		int ret = -1;
		try {
			final SQLiteDatabase db = mDb.getWritableDatabase();
			final ContentValues cv = new ContentValues();
			cv.put("data", eventJsonString);
			cv.put("create_time", System.currentTimeMillis());
			db.insert("t_event", null, cv);
			cursor = db.rawQuery("SELECT COUNT(*) FROM t_event", null);
			cursor.moveToFirst();
			ret = cursor.getInt(0);
		} catch (final SQLiteException e) {
			CommonUtils.logError("DbAdapter", "Could not add MDA data to table t_event. Re-initializing database." + e);
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
			// Removing the file makes the next call start with fresh, empty tables, and this event
			// is lost.
			mDb.deleteDatabaseFile();
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
			mDb.close();
		}
		return ret;
	}

	/**
	 * Keeps one row per type: an existing row has stat.used added to it, otherwise a new row is
	 * inserted. Returns the t_netstate row count, which is the number of distinct types, or -1 and
	 * -2 as insertEvent does.
	 */
	public int insertNetStat(FullHeader.NetStat stat) {
		if (!mDb.hasEnoughFreeSpace()) {
			CommonUtils.logDebug("DbAdapter",
					"There is not enough space left on the device to store MDA data, so data was discarded");
			return -2;
		}

		Cursor cursor = null;
		int ret = -1;
		try {
			final SQLiteDatabase db = mDb.getWritableDatabase();

			// findNetStatId opens the same helper and so shares this database, which is closed
			// once, in finally.
			int _id = findNetStatId(stat.type, "t_netstate");
			if (_id > 0) {
				String sql = "update t_netstate set used = used+" + stat.used + " where _id = " + _id;
				db.execSQL(sql);
			} else {
				final ContentValues cv = new ContentValues();
				cv.put("type", stat.type);
				cv.put("used", stat.used);
				cv.put("create_time", System.currentTimeMillis());
				db.insert("t_netstate", null, cv);
			}

			cursor = db.rawQuery("SELECT COUNT(*) FROM t_netstate", null);
			cursor.moveToFirst();
			ret = cursor.getInt(0);
		} catch (final SQLiteException e) {
			CommonUtils.logError("DbAdapter", "Could not add MDA data to table t_event. Re-initializing database." + e);
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
			mDb.deleteDatabaseFile();
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
			mDb.close();
		}
		return ret;
	}

	/**
	 * Returns 1 on success, -1 on a SQLiteException and -2 when space runs short, never a row
	 * count.
	 */
	public int insertAppUsed(UpdateAppUsedInfo info) {
		if (!mDb.hasEnoughFreeSpace()) {
			CommonUtils.logDebug("DbAdapter",
					"There is not enough space left on the device to store MDA data, so data was discarded");
			return -2;
		}

		Cursor cursor = null;
		int ret = -1;
		try {
			final SQLiteDatabase db = mDb.getWritableDatabase();

			int count = countRows("t_appused");
			// This method inserts only into an empty table, so it keeps one row and the unfiltered
			// UPDATE changes that row. With used 30, updateOtimes true and updatePv false, the SQL
			// is update t_appused set used=used+30,otimes = otimes+1.
			if (count > 0) {
				String sql = "update t_appused set used=used+" + info.used;
				if (info.updateOtimes) {
					sql += ",otimes = otimes+1 ";
				}
				if (info.updatePv) {
					sql += ",pv = pv+1 ";
				}
				db.execSQL(sql);
			} else {
				// The first row starts each counter at 1 or 0 according to its flag.
				final ContentValues cv = new ContentValues();
				if (info.updateOtimes) {
					cv.put("otimes", 1);
				} else {
					cv.put("otimes", 0);
				}
				if (info.updatePv) {
					cv.put("pv", 1);
				} else {
					cv.put("pv", 0);
				}
				cv.put("used", info.used);
				cv.put("create_time", System.currentTimeMillis());
				db.insert("t_appused", null, cv);
			}
			return 1;
		} catch (final SQLiteException e) {
			CommonUtils.logError("DbAdapter", "Could not add MDA data to table t_event. Re-initializing database." + e);
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
			mDb.deleteDatabaseFile();
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
			mDb.close();
		}
		return ret;
	}

	/**
	 * Returns the stored payloads in id order, followed by the id of the last row as an extra
	 * final element. Returns null when the table is empty or the query fails.
	 */
	public ArrayList<String> queryEvents() {
		Cursor cursor = null;
		String lastId = null;
		ArrayList<String> eventsList = null;

		try {
			final SQLiteDatabase db = mDb.getReadableDatabase();
			final String queryEventsSql = "SELECT _id,data FROM t_event ORDER BY _id ASC ";

			cursor = db.rawQuery(queryEventsSql, null);
			eventsList = new ArrayList<String>();

			while (cursor.moveToNext()) {
				if (cursor.isLast()) {
					lastId = cursor.getString(cursor.getColumnIndex("_id"));
				}
				String string = cursor.getString(cursor.getColumnIndex("data"));
				// A row that fails to decrypt is skipped but still counts toward lastId. For rows
				// 3, 4 and 5 where row 4 fails, the result is e3, e5, 5, and deleting up to 5 also
				// removes row 4.
				try {
					if (!TextUtils.isEmpty(DataStructManager.encryptKey)) {
						string = AesCrypto.decrypt(DataStructManager.encryptKey, string);
					}
					eventsList.add(string);
				} catch (Exception ex) {
					CommonUtils.logDebug("DbAdapter", "decrypt event failed " + ex.toString());
				}
			}
		} catch (final SQLiteException e) {
			eventsList = null;
			CommonUtils.logError("DbAdapter", "Could not pull records for MDA out of database t_event" + e);
			lastId = null;
		} finally {
			mDb.close();
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		// The id of the last row is appended so the caller can delete what was sent
		if (null == lastId || null == eventsList) {
			return null;
		} else {
			eventsList.add(lastId);
			return eventsList;
		}
	}

	/**
	 * Returns an empty list when the table has no rows, and null when the query fails.
	 */
	public ArrayList<FullHeader.NetStat> queryNetStats() {
		Cursor cursor = null;
		ArrayList<FullHeader.NetStat> eventsList = null;

		try {
			final SQLiteDatabase db = mDb.getReadableDatabase();
			final String queryEventsSql = "SELECT * FROM t_netstate ORDER BY _id desc ";

			cursor = db.rawQuery(queryEventsSql, null);
			eventsList = new ArrayList<FullHeader.NetStat>();

			while (cursor.moveToNext()) {
				String type = cursor.getString(cursor.getColumnIndex("type"));
				long used = cursor.getInt(cursor.getColumnIndex("used"));

				eventsList.add(new FullHeader.NetStat(type, used));
			}
		} catch (final SQLiteException e) {
			CommonUtils.logError("DbAdapter", "Could not pull records for MDA out of database t_netstate" + e);
		} finally {
			mDb.close();
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}

		return eventsList;
	}

	/**
	 * Returns the totals from the t_appused row, zeros when the table is empty, or null on a
	 * SQLiteException. Rows come in descending _id order and each one overwrites the last, so with
	 * several rows the one with the lowest _id wins.
	 */
	public FullHeader.AppUsedInfo queryAppUsedInfo() {
		Cursor cursor = null;
		FullHeader.AppUsedInfo info = null;

		try {
			final SQLiteDatabase db = mDb.getReadableDatabase();
			final String queryEventsSql = "SELECT * FROM t_appused ORDER BY _id desc ";

			cursor = db.rawQuery(queryEventsSql, null);
			int otimes = 0;
			long used = 0;
			long pv = 0;

			while (cursor.moveToNext()) {
				otimes = cursor.getInt(cursor.getColumnIndex("otimes"));
				used = cursor.getInt(cursor.getColumnIndex("used"));
				pv = cursor.getInt(cursor.getColumnIndex("pv"));
			}
			info = new FullHeader.AppUsedInfo(otimes, used, pv);
		} catch (final SQLiteException e) {
			CommonUtils.logError("DbAdapter", "Could not pull records for MDA out of database t_netstate" + e);
		} finally {
			mDb.close();
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		return info;
	}

	/**
	 * Deletes every row with _id up to lastId and returns the number of rows left. Returns -1
	 * after a failure, which also deletes the database file.
	 */
	public int deleteRecordsUpTo(String table, String lastId) {
		int ret = -1;
		try {
			final SQLiteDatabase db = mDb.getWritableDatabase();
			db.delete(table, "_id <= " + lastId, null);
			final Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
			c.moveToFirst();
			ret = c.getInt(0);
			if (null != c) {
				c.close();
			}
		} catch (final SQLiteException e) {
			CommonUtils.logError("DbAdapter", "Could not clean sent records from " + table + e);
			mDb.deleteDatabaseFile();
		} finally {
			mDb.close();
		}
		return ret;
	}

	/**
	 * Removes every row of the table but keeps the table itself. A failure deletes the whole
	 * database file.
	 */
	public void clearTable(String table) {
		try {
			final SQLiteDatabase db = mDb.getWritableDatabase();
			db.execSQL("DELETE FROM " + table);
		} catch (final SQLiteException e) {
			CommonUtils.logError("DbAdapter", "Could not clean sent records from " + table + ", deleting database" + e);
			mDb.deleteDatabaseFile();
		} finally {
			mDb.close();
		}
	}

	/**
	 * Subtracts lastUsed instead of zeroing used, so usage added after the caller read its totals
	 * survives. A read of 100 followed by 20 more leaves 120, and resetting with 100 leaves 20.
	 * otimes and pv are set to 0.
	 */
	public void resetAppUsed(long lastUsed) {
		try {
			final SQLiteDatabase db = mDb.getWritableDatabase();
			int count = countRows("t_appused");
			if (count > 0) {
				String sql = "update t_appused set used=used-" + lastUsed + ",otimes = 0,pv = 0";
				db.execSQL(sql);
			}
		} catch (SQLiteException e) {
			CommonUtils.logError("DbAdapter", "SQLiteException" + e);
			mDb.deleteDatabaseFile();
		} finally {
			mDb.close();
		}
	}

	/**
	 * Returns the _id of the first row whose type matches, or -1 when none matches or the query
	 * fails. The type is bound as a parameter, while the table name goes into the SQL text. It
	 * does not close the helper and leaves that to the caller.
	 */
	public int findNetStatId(String type, String table) {
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDb.getReadableDatabase();
			String sql = "select _id,type from " + table + " where type=?";
			cursor = db.rawQuery(sql, new String[] { type });
			if (!cursor.moveToFirst()) {
				return -1;
			} else {
				return cursor.getInt(cursor.getColumnIndex("_id"));
			}
		} catch (final SQLiteException e) {
			CommonUtils.logError("DbAdapter", "Query failed: " + e);
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}

		return -1;
	}

	/**
	 * Returns 0 both for an empty table and when any exception occurs. Like findNetStatId, it
	 * leaves the helper open.
	 */
	public int countRows(String table) {
		int count = 0;
		try {
			final SQLiteDatabase db = mDb.getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			CommonUtils.logError("DbAdapter", "rowCountOfTable exception: " + e.toString());
		}
		return count;
	}

	public int countEvents() {
		return countRows("t_event");
	}
}
