/*
 * Opens and versions the gmacs_info.db SQLite database, which holds the single user_info table
 * that GmacsProviderManager reads and writes, and names that table's columns. Creation and every
 * upgrade rebuild the table from scratch, so moving from an older schema version discards all
 * stored rows.
 */
package com.common.gmacs.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.common.gmacs.utils.GLog;

/**
 * 数据库操作类
 *
 */
public class UserInfoDB extends SQLiteOpenHelper {

    /**
     * Shares authority and path with the manager's UriMatcher; the manager's inserts append their
     * numeric result to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.common.gmacs/user_info");

    /**
     * 打印日志使用
     */
    private final String TAG = UserInfoDB.class.getSimpleName();

    /**
     * 数据库名称
     */
    public static String DB_NAME = "gmacs_info.db";
    /**
     * 数据库版本
     */
    private static final int DB_VERSION = 2;
    /**
     * 数据表名
     */
    public static final String DB_TABLE = "user_info";

    /**
     * 数据表字段
     */
    public static final String _ID = "_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_USER_SOURCE = "user_source";
    public static final String COLUMN_USER_NAME = "user_name";
    public static final String COLUMN_USER_AVATAR = "avatar";
    public static final String COLUMN_USER_TYPE = "user_type";
    public static final String COLUMN_USER_GENDER = "gender";
    public static final String COLUMN_NICK_NAME = "nick_name";
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_REMARK = "remark"; // 备注

    /**
     * 构造函数
     *
     * @param context
     */
    public UserInfoDB(Context context) {
        // Version 2: a database stored at a lower version triggers onUpgrade when it is first
        // opened.
        super(context, DB_NAME, null, DB_VERSION);
        GLog.d(TAG, DB_NAME);
    }

    /**
     * 创建数据表
     *
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createUserInfoTable(db);
    }

    private void createUserInfoTable(SQLiteDatabase db) {
        try {
            // Dropping first lets onUpgrade reuse this method; on a fresh database the drop is a
            // no-op.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            // _id INTEGER PRIMARY KEY becomes the rowid alias that inserts return. user_source
            // defaults to -1, a value the manager's insert paths refuse.
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + DB_TABLE
                    + "(" +
                    " " + _ID + " INTEGER PRIMARY KEY," +
                    COLUMN_USER_ID + " TEXT," +
                    COLUMN_USER_SOURCE + " INTEGER DEFAULT -1," +
                    COLUMN_USER_NAME + " TEXT," +
                    COLUMN_USER_AVATAR + " TEXT," +
                    COLUMN_USER_TYPE + " INTEGER DEFAULT -1," +
                    COLUMN_USER_GENDER + " INTEGER DEFAULT 0," +
                    COLUMN_NICK_NAME + " TEXT," +
                    COLUMN_LEVEL + " INTEGER DEFAULT 0,"
                    + COLUMN_REMARK + " TEXT"
                    + ");");
        } catch (SQLException e) {
            GLog.e("couldn't create table in gmacs_info database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores both version numbers and recreates the table empty.
        createUserInfoTable(db);
    }

}
