/*
 * Robolectric tests of ContactsManager against the inherited server: sorting and starring, change
 * callbacks, profiles, deletion, black list, remarks, reports and public accounts with their
 * menus. Helpers wrap the asynchronous calls; contacts() asserts success and returns the contact
 * and star lists captured in the callback, and add() asserts each addition succeeds. Results are
 * asserted right after each call, so the tests rely on callbacks having run by then.
 */
package com.common.gmacs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Remark;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.pubcontact.PAFunctionConfig;
import com.common.gmacs.parse.pubcontact.PublicContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.ImTestBase;

@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest extends ImTestBase {
    /**
     * The shared singleton, so state built by one call is seen by the next.
     */
    private final ContactsManager manager = ContactsManager.getInstance();

    /** Returns the contact list and then the star list. */
    private List<List<Contact>> contacts() {
        // Stays empty if the callback has not run by the time the method returns.
        List<List<Contact>> lists = new ArrayList<>();
        manager.getContactsAsync((errorCode, errorMessage, contactList, starList) -> {
            assertEquals(0, errorCode);
            lists.add(contactList);
            lists.add(starList);
        });
        return lists;
    }

    private static List<String> ids(List<Contact> contacts) {
        List<String> ids = new ArrayList<>();
        for (Contact contact : contacts) {
            ids.add(contact.getUserId());
        }
        return ids;
    }

    /**
     * Fails the test from inside the callback if the server refuses the contact.
     */
    private void add(String userId) {
        manager.addContactAsync(userId, SOURCE, (errorCode, errorMessage, id, source) -> assertEquals(0, errorCode));
    }

    @Test
    public void contactsComeInPinyinOrderWithTheirStarsAndAreCached() throws Exception {
        server.registerUser("u4", SOURCE, "123", "", 1);
        // Added in the order u4, u3, u2, while the list is expected in the order u2, u3, u4, so
        // the order comes from sorting, not insertion.
        add("u4");
        add("u3");
        add("u2");
        manager.starAsync("u3", SOURCE, null);

        List<List<Contact>> lists = contacts();
        assertEquals(Arrays.asList("u2", "u3", "u4"), ids(lists.get(0)));
        assertEquals(Arrays.asList("u3"), ids(lists.get(1)));
        // The profile cache write is waited for before it is read back from the database.
        drainDbWrites();
        assertEquals("张三", GmacsUserInfo.getUserInfoFromDBCache("u3", SOURCE).userName);
    }

    @Test
    public void aNativeChangeReloadsTheListForTheListeners() {
        add("u2");
        List<String> names = new ArrayList<>();
        // Records the display name of the first contact on each change; the expected single name
        // shows the remark caused exactly one reload.
        ContactsManager.ContactsChangeCb listener = (contactList, starList) -> names.add(contactList.get(0).getNameToShow());
        manager.regContactsChangeCb(listener);
        manager.remarkAsync("u2", SOURCE, "Bobby", null, null);
        manager.unRegContactsChangeCb(listener);
        assertEquals(Arrays.asList("Bobby"), names);
    }

    @Test
    public void aUsersProfileIsFetchedAndAnUnknownUserIsAnError() {
        Contact[] found = new Contact[1];
        int[] unknown = {0};
        manager.getUserInfoAsync("u2", SOURCE, (errorCode, errorMessage, contact, userId, userSource) -> found[0] = contact);
        manager.getUserInfoAsync("nobody", SOURCE, (errorCode, errorMessage, contact, userId, userSource) -> unknown[0] = errorCode);
        assertEquals("Bob", found[0].getUserName());
        assertTrue(unknown[0] >= 40000);
    }

    @Test
    public void deletingAContactAlsoDeletesTheTalk() {
        add("u2");
        server.deliver("u2", SOURCE, NORMAL, "text", "{\"type\":\"text\",\"msg\":\"bye\"}");
        assertEquals(1, history("u2", 10).size());
        // Loads the contact list once before the deletion, so the later empty list reflects the
        // delete rather than a first load.
        contacts();

        int[] code = {-1};
        manager.delContactAsync("u2", SOURCE, (errorCode, errorMessage, userId, userSource) -> code[0] = errorCode);
        assertEquals(0, code[0]);
        assertTrue(contacts().get(0).isEmpty());
        assertTrue(history("u2", 10).isEmpty());
        // Deleting a contact that is already gone fails with a code of 40000 or more.
        manager.delContactAsync("u2", SOURCE, (errorCode, errorMessage, userId, userSource) -> code[0] = errorCode);
        assertTrue(code[0] >= 40000);
    }

    @Test
    public void starsBlackListRemarksAndReports() {
        add("u2");
        manager.starAsync("u2", SOURCE, null);
        manager.unStarAsync("u2", SOURCE, (errorCode, errorMessage, userId, userSource) -> assertEquals(0, errorCode));
        assertTrue(contacts().get(1).isEmpty());

        int[] blacked = {-1, -1};
        manager.addBlackListAsync("u3", SOURCE, null);
        manager.isBlackedAsync("u3", SOURCE, (errorCode, errorMessage, status) -> blacked[0] = status);
        manager.deleteBlackListAsync("u3", SOURCE, null);
        manager.isBlackedAsync("u3", SOURCE, (errorCode, errorMessage, status) -> blacked[1] = status);
        // Status 1 while u3 is on the black list, 0 after removal.
        assertEquals(1, blacked[0]);
        assertEquals(0, blacked[1]);

        Remark remark = new Remark();
        remark.remark_telephone = "123";
        manager.remarkAsync("u2", SOURCE, "Bobby", remark, null);
        Contact contact = contacts().get(0).get(0);
        assertEquals("Bobby", contact.getNameToShow());
        assertEquals("123", contact.remark.remark_telephone);
        // A local remark replaces the name shown, overriding the earlier server remark.
        manager.remarkLocalAsync("u2", SOURCE, "B.", null, null);
        assertEquals("B.", contacts().get(0).get(0).getNameToShow());

        boolean[] reported = {false};
        manager.reportUserAsync("u3", SOURCE, "spam", (errorCode, errorMessage, isReport, userId, reason, userSource) -> reported[0] = isReport);
        assertTrue(reported[0]);
    }

    @Test
    public void publicAccountsAndTheirMenus() {
        // Two primary entries: A, which opens a submenu with A1 and its url, and B, which has its
        // own url.
        String menu = "{\"menu\":[{\"title\":\"A\",\"menu\":[{\"title\":\"A1\",\"url\":\"http://a1\"}]},{\"title\":\"B\",\"url\":\"http://b\"}]}";
        server.registerPublicAccount("pa1", SOURCE, "Weather", "weather", 4, menu);
        List<PublicContactInfo> accounts = new ArrayList<>();
        manager.getPublicAccountListAsync(4, (errorCode, errorMessage, list) -> accounts.addAll(list));
        assertEquals("Weather", accounts.get(0).getUser_name());

        String[] conf = new String[1];
        manager.getPAFunctionConfAsync("pa1", SOURCE, (errorCode, errorMessage, accountId, functionConf, userSource) -> conf[0] = functionConf);
        PAFunctionConfig config = PAFunctionConfig.buildPAFunctionConfig(conf[0]);
        assertEquals(Arrays.asList("A", "B"), config.getPrimaryTitle());
        assertEquals(Arrays.asList("http://a1"), config.getSecondaryUrl());
        assertEquals(Arrays.asList("http://b"), config.getPrimaryUrl());
        // B has no submenu, so its list of secondary indexes holds just -1.
        assertEquals(Arrays.asList(-1), config.getSecondaryContentIndex().get(1));
        // An empty config string yields no config object.
        assertNull(PAFunctionConfig.buildPAFunctionConfig(""));
    }
}
