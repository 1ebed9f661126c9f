/*
 * Maps content URIs for the user_info table onto SQLite calls against a UserInfoDB helper, and is
 * kept as a process-wide singleton rather than being a ContentProvider itself. Each private
 * operation matches the URI with the static UriMatcher and builds its WHERE clause through
 * getWhereClause and SqlSelection. It then creates mOpenHelper from GmacsEnvi.appContext if that
 * is still null, and runs one statement. The public *Async methods wrap insert,
 * insertOrUpdateRemark, update or delete in a Runnable passed to GmacsUtils.getInstance().execute
 * and drop their results, while query runs in the caller's thread and hands its Cursor back.
 */
package com.common.gmacs.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.GmacsEnvi;
import com.common.gmacs.utils.GmacsUtils;

import java.util.ArrayList;
import java.util.List;

public class GmacsProviderManager {
    private static final String TAG = GmacsProviderManager.class.getSimpleName();

    private static final String AUTHORITY = "com.common.gmacs";

    private static final UriMatcher matcher;
    private static final int USERS = 1;
    private static final int USERS_ID = 2;

    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "user_info", USERS);
        matcher.addURI(AUTHORITY, "user_info/#", USERS_ID);
    }

    /**
     * Shared by every operation and created lazily on first use, so GmacsEnvi.appContext must
     * already be set by the first database call.
     */
    public UserInfoDB mOpenHelper;

    private volatile static GmacsProviderManager ourInstance = null;
    /**
     * singleton method
     *
     * @return an unique instance of {@link GmacsProviderManager}
     */
    public static GmacsProviderManager getInstance() {
        // Double-checked locking works in three parts. The unsynchronized check skips the lock
        // once the instance exists. The second check inside the lock stops two racing threads from
        // both constructing it. The volatile field keeps other threads from seeing a partly built
        // object.
        if (null == ourInstance) {
            synchronized (GmacsProviderManager.class) {
                if (null == ourInstance) {
                    ourInstance = new GmacsProviderManager();
                }
            }
        }
        return ourInstance;
    }

    private GmacsProviderManager() {

    }

    /**
     * Builds a WHERE clause by ANDing parenthesized fragments and collects their bound arguments
     * in the same order as the ? marks. For example, appendClause("user_id=?", "a") followed by
     * appendClause("_id = ?", "5") yields "(user_id=?) AND (_id = ?)" with arguments {"a", "5"}.
     */
    private static class SqlSelection {
        public StringBuilder mWhereClause = new StringBuilder();
        public List<String> mParameters = new ArrayList<String>();

        public <T> void appendClause(String s, final T... parameters) {
            // A null or empty fragment is skipped together with its parameters, so arguments
            // passed alongside an empty selection are dropped rather than left without a
            // placeholder.
            if (s == null || s.equals("")) {
                return;
            }
            if (mWhereClause.length() != 0) {
                mWhereClause.append(" AND ");
            }
            mWhereClause.append("(");
            mWhereClause.append(s);
            mWhereClause.append(")");
            // A null array, as when the caller passes no selectionArgs, adds nothing; otherwise
            // each element is stored as its toString() value.
            if (parameters != null) {
                for (Object parameter : parameters) {
                    mParameters.add(parameter.toString());
                }
            }
        }

        public String getSelection() {
            return mWhereClause.toString();
        }

        public String[] getParameters() {
            String[] array = new String[mParameters.size()];
            return mParameters.toArray(array);
        }
    }

    /**
     * 插入数据库user_info数据表中相应的值
     *
     * @param uri
     * @param values
     */
    public void insertAsync(final Uri uri, final ContentValues values) {
        // The Uri returned by insert is discarded, so the caller cannot learn whether the row was
        // written.
        GmacsUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                insert(uri, values);
            }
        });
    }

    /**
     * 插入或者更新备注到user_info表中失败/已存在备注则不做操作
     *
     * @param uri
     * @param values
     */
    public void insertOrUpdateRemarkAsync(final Uri uri, final ContentValues values) {
        GmacsUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                insertOrUpdateRemark(uri, values);
            }
        });
    }

    /**
     * 插入数据库user_info数据表中相应的值
     *
     * @param uri
     * @param values
     */
    private Uri insertOrUpdateRemark(Uri uri, ContentValues values) {
        // Writes a whole row only when no row with the same user_id and user_source exists, and
        // otherwise touches only the remark column. The values must hold user_source, since
        // getAsInteger returns null for a missing key and unboxing that into the int fails before
        // any check runs.
        final int match = matcher.match(uri);
        final long rowId;
        switch (match) {
            case USERS: {
                if (null == mOpenHelper) {
                    mOpenHelper = new UserInfoDB(GmacsEnvi.appContext);
                }
                final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                final String userId = values.getAsString(UserInfoDB.COLUMN_USER_ID);
                final int userSource = values.getAsInteger(UserInfoDB.COLUMN_USER_SOURCE);
                // Empty ids and negative sources are refused, so a row left at the table's default
                // user_source of -1 cannot be written through this path.
                if (TextUtils.isEmpty(userId) || userSource < 0) {
                    GLog.e(TAG, "calling insert on an invalid UserId or UserSource: " + userId + "_" + userSource);
                    return null;
                } else {
                    try {
                        // Existence is decided by the (user_id, user_source) pair, because the
                        // table has no unique constraint that the database itself could enforce.
                        Cursor cursor = db.query(UserInfoDB.DB_TABLE, null, UserInfoDB.COLUMN_USER_ID + "=? AND " + UserInfoDB.COLUMN_USER_SOURCE + "=?",
                                new String[]{userId, String.valueOf(userSource)}, null, null, null);
                        boolean exists = false;
                        if (cursor != null) {
                            exists = cursor.getCount() > 0;
                            cursor.close();
                        }

                        final String remark = values.getAsString(UserInfoDB.COLUMN_REMARK);
                        // There are three outcomes. An existing row with a non-empty remark gets
                        // only that remark; values is cleared so no other column is overwritten,
                        // which also empties the caller's ContentValues. A missing row is inserted
                        // with every supplied column. An existing row with an empty remark is left
                        // alone and rowId is -1.
                        if (exists && !TextUtils.isEmpty(remark)) {
                            // 插入而已存在的数据
                            values.clear();
                            values.put(UserInfoDB.COLUMN_REMARK, remark);
                            rowId = db.update(UserInfoDB.DB_TABLE, values, UserInfoDB.COLUMN_USER_ID + "=? AND " + UserInfoDB.COLUMN_USER_SOURCE + "=?",
                                    new String[]{userId, String.valueOf(userSource)});
                        } else if (!exists) {
                            // 数据不存在，直接插入
                            rowId = db.insert(UserInfoDB.DB_TABLE, null, values);
                        }else {
                            rowId = -1;
                        }
                    } catch (SQLException e) {
                        GLog.d(TAG, "couldn't insert into user info database");
                        return null;
                    }
                }
                // On the update path rowId holds the number of rows changed, not a row id. So
                // after updating one row the result is .../user_info/1 whatever that row's _id is;
                // an insert gives the new row id, or -1 on failure.
                return ContentUris.withAppendedId(UserInfoDB.CONTENT_URI, rowId);
            }
            // Insertion through a numbered URI is refused and, like an unmatched URI, ends in a
            // null return.
            case USERS_ID: {
                // do nothing
                GLog.e(TAG, "calling insert on an unknown/invalid URI: " + uri);
            }
            break;
        }
        return null;
    }

    /**
     * 删除user_info表中的数据
     * @param uri
     * @param selection
     * @param selectionArgs
     */
    public void deleteAsync(final Uri uri, final String selection, final String[] selectionArgs){
        GmacsUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                delete(uri, selection, selectionArgs);
            }
        });
    }

    /**
     * 更新user_info表中的数据
     * @param uri
     * @param values
     * @param selection
     * @param selectionArgs
     */
    public void updateAsync(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        GmacsUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                update(uri, values, selection, selectionArgs);
            }
        });
    }

    /**
     * Returns the number of rows removed, or 0 for an unmatched URI. With the collection URI and
     * no selection, the WHERE clause is empty, which SQLiteDatabase.delete treats as no condition,
     * deleting every row.
     */
    private int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = matcher.match(uri);
        SqlSelection where = getWhereClause(uri, selection, selectionArgs, match);
        int count= 0;
        switch (match) {
            case USERS:
            case USERS_ID:
                GLog.d(TAG, "delete:" + uri);
                if (null == mOpenHelper) {
                    mOpenHelper = new UserInfoDB(GmacsEnvi.appContext);
                }
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                count = db.delete(UserInfoDB.DB_TABLE, where.getSelection(), where.getParameters());
                break;
            default:
                count = 0;
                break;
        }
        return count;
    }

    /**
     * 插入数据库user_info数据表中相应的值
     *
     * @param uri
     * @param values
     */
    private Uri insert(Uri uri, ContentValues values) {
        // Upsert keyed on (user_id, user_source): the supplied values first update any matching
        // rows and are inserted as a new row only when none changed. Unlike insertOrUpdateRemark,
        // this overwrites every column present in values, and it has the same need for user_source
        // to be present.
        final int match = matcher.match(uri);
        long rowId = 0;
        switch (match) {
            case USERS: {
                if (null == mOpenHelper) {
                    mOpenHelper = new UserInfoDB(GmacsEnvi.appContext);
                }
                final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                final String userId = values.getAsString(UserInfoDB.COLUMN_USER_ID);
                final int userSource = values.getAsInteger(UserInfoDB.COLUMN_USER_SOURCE);
                // Invalid keys return null without logging, unlike insertOrUpdateRemark.
                if (TextUtils.isEmpty(userId) || userSource < 0) {
                    return null;
                } else {
                    try {
                        // A successful update yields a Uri ending in the changed-row count (for
                        // one row, .../user_info/1). A fresh insert yields the new row id, or -1
                        // if the insert failed.
                        rowId = db.update(UserInfoDB.DB_TABLE, values, UserInfoDB.COLUMN_USER_ID + "=? AND " + UserInfoDB.COLUMN_USER_SOURCE + "=?",
                                new String[]{userId, String.valueOf(userSource)});

                        if (rowId == 0) {
                            // 数据不存在，直接插入
                            rowId = db.insert(UserInfoDB.DB_TABLE, null, values);
                        }
                    } catch (SQLException e) {
                        GLog.d(TAG, "couldn't insert into user info database");
                        return null;
                    }
                }
                return ContentUris.withAppendedId(UserInfoDB.CONTENT_URI, rowId);
            }
            // Numbered and unmatched URIs insert nothing and return null.
            case USERS_ID:
                // do nothing
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * 查询 user_info 中的数据
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Runs synchronously on a readable database; the caller owns the returned Cursor and must
        // close it, and gets null for an unmatched URI. For user_info/5 with selection
        // "user_id=?", the query uses "(user_id=?) AND (_id = ?)" with the caller's arguments
        // followed by "5".
        final int match = matcher.match(uri);
        SqlSelection where = getWhereClause(uri, selection, selectionArgs, match);
        Cursor c = null;
        switch (match) {
            case USERS:
            case USERS_ID:
                if (null == mOpenHelper) {
                    mOpenHelper = new UserInfoDB(GmacsEnvi.appContext);
                }
                SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                c = db.query(UserInfoDB.DB_TABLE, projection, where.getSelection(), where.getParameters(), null, null, sortOrder);
                break;
            default:
                c = null;
                break;
        }
        return c;
    }

    // 更新Provider
    private int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = matcher.match(uri);
        final SqlSelection where = getWhereClause(uri, selection, selectionArgs, match);
        int count = 0;
        switch (match) {
            case USERS:
            case USERS_ID: {
                if (null == mOpenHelper) {
                    mOpenHelper = new UserInfoDB(GmacsEnvi.appContext);
                }
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // Empty values skip the statement and leave count at 0, because
                // SQLiteDatabase.update rejects a ContentValues with no columns.
                if (values.size() > 0) {
                    count = db.update(UserInfoDB.DB_TABLE, values, where.getSelection(), where.getParameters());
                }
                break;
            }
            default:
                count = 0;
                break;
        }
        return count;
    }

    private String getIdFromUri(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /**
     * The caller's selection comes first and the _id clause second, matching the order in which
     * their arguments are collected. The clause is built even for unmatched URIs, but then goes
     * unused.
     */
    private SqlSelection getWhereClause(Uri uri, String selection, String[] selectionArgs, int match) {
        final SqlSelection where = new SqlSelection();
        where.appendClause(selection, selectionArgs);
        if (match == USERS_ID) {
            where.appendClause(UserInfoDB._ID + " = ?", getIdFromUri(uri));
        }
        return where;
    }
}
