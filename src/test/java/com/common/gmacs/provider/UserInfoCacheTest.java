/*
 * Tests the user-info table through the process-wide GmacsProviderManager. Writes use its
 * asynchronous insert, update, remark and delete calls, and each batch is followed by
 * drainDbWrites before anything is read. Reads are direct provider queries, through rows and
 * remarkOf, or GmacsUserInfo lookups from the database cache. Profile JSON round trips are also
 * checked, including the fallback to a cached row when the JSON belongs to a different user.
 */
package com.common.gmacs.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;

import com.common.gmacs.parse.message.GmacsUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ImTestBase;

@RunWith(RobolectricTestRunner.class)
public class UserInfoCacheTest extends ImTestBase {
    /**
     * Singleton provider, shared with the rest of the process.
     */
    private final GmacsProviderManager provider = GmacsProviderManager.getInstance();

    /**
     * Row values for one user under the shared SOURCE. The remark may be empty, which
     * insertOrUpdateRemarkAsync ignores.
     */
    private static ContentValues user(String id, String name, String remark) {
        ContentValues values = new ContentValues();
        values.put(UserInfoDB.COLUMN_USER_ID, id);
        values.put(UserInfoDB.COLUMN_USER_SOURCE, SOURCE);
        values.put(UserInfoDB.COLUMN_USER_NAME, name);
        values.put(UserInfoDB.COLUMN_REMARK, remark);
        return values;
    }

    /**
     * Counts every row in the table; try-with-resources closes the cursor.
     */
    private int rows() {
        try (Cursor cursor = provider.query(UserInfoDB.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Returns the remark of the first matching row. The id must exist, because getString on an
     * empty cursor throws.
     */
    private String remarkOf(String id) {
        try (Cursor cursor = provider.query(UserInfoDB.CONTENT_URI, null, "user_id=?", new String[]{id}, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(UserInfoDB.COLUMN_REMARK));
        }
    }

    @Test
    public void usersAreInsertedUpdatedRemarkedQueriedAndDeleted() throws Exception {
        // Two inserts for the same u2 leave a single row holding the second values, so an insert
        // replaces rather than duplicates. With u3 added, the table ends with 2 rows.
        provider.insertAsync(UserInfoDB.CONTENT_URI, user("u2", "Bob", "r1"));
        provider.insertAsync(UserInfoDB.CONTENT_URI, user("u2", "Robert", "r2"));
        provider.insertOrUpdateRemarkAsync(UserInfoDB.CONTENT_URI, user("u3", "张三", "r3"));
        ContentValues nick = new ContentValues();
        nick.put(UserInfoDB.COLUMN_NICK_NAME, "Bobby");
        // Changes only the nick name; the name Robert and remark r2 from the second insert stay as
        // they were.
        provider.updateAsync(UserInfoDB.CONTENT_URI, nick, "user_id=?", new String[]{"u2"});
        drainDbWrites();

        assertEquals(2, rows());
        GmacsUserInfo bob = GmacsUserInfo.getUserInfoFromDBCache("u2", SOURCE);
        assertEquals("Robert", bob.userName);
        assertEquals("Bobby", bob.nickName);
        assertEquals("r2", remarkOf("u2"));

        // After the delete, one row remains and the cache lookup for u2 returns null.
        provider.deleteAsync(UserInfoDB.CONTENT_URI, "user_id=?", new String[]{"u2"});
        drainDbWrites();
        assertEquals(1, rows());
        assertNull(GmacsUserInfo.getUserInfoFromDBCache("u2", SOURCE));
    }

    @Test
    public void aRemarkUpdateChangesOnlyTheRemarkOfAnExistingUserAndSkipsAnEmptyOne() throws Exception {
        provider.insertAsync(UserInfoDB.CONTENT_URI, user("u2", "Bob", "r1"));
        // A remark update on an existing user changes only the remark: the name stays Bob though
        // "Other" is passed. The following call with an empty remark is skipped, so r2 stays.
        provider.insertOrUpdateRemarkAsync(UserInfoDB.CONTENT_URI, user("u2", "Other", "r2"));
        provider.insertOrUpdateRemarkAsync(UserInfoDB.CONTENT_URI, user("u2", "Other", ""));
        drainDbWrites();
        assertEquals("Bob", GmacsUserInfo.getUserInfoFromDBCache("u2", SOURCE).userName);
        assertEquals("r2", remarkOf("u2"));
        assertEquals(1, rows());
    }

    @Test
    public void profileJsonRoundTripsAndAMismatchFallsBackToTheCache() throws Exception {
        // The avatar is never set here, yet after the round trip it reads as an empty string
        // rather than null.
        GmacsUserInfo info = new GmacsUserInfo();
        info.userId = "u2";
        info.userSource = SOURCE;
        info.userName = "Bob";
        info.gender = 1;
        String json = info.parseFromUserModelToJson();
        GmacsUserInfo back = GmacsUserInfo.parseFromUserJsonToModel("u2", SOURCE, json);
        assertEquals("Bob", back.userName);
        assertEquals(1, back.gender);
        assertEquals("", back.avatar);

        // JSON for u2 does not match the id u3, so the result is null until a u3 row is cached;
        // then the cached name 张三 is returned instead.
        assertNull(GmacsUserInfo.parseFromUserJsonToModel("u3", SOURCE, json));
        provider.insertAsync(UserInfoDB.CONTENT_URI, user("u3", "张三", ""));
        drainDbWrites();
        assertEquals("张三", GmacsUserInfo.parseFromUserJsonToModel("u3", SOURCE, json).userName);

        // The group JSON format also round trips the name, and parseUserInfo reads the same JSON
        // without being given an id or source.
        String group = info.parseFromGroupModelToJson();
        assertEquals("Bob", GmacsUserInfo.parseFromGroupJsonToModel("u2", SOURCE, group).userName);
        assertEquals("Bob", GmacsUserInfo.parseUserInfo(json).userName);
    }
}
