/*
 * Tests message and talk parsing under Robolectric. The msg helper builds protobuf messages,
 * Message.buildMessage turns them into Message objects, and each test checks the parsed content
 * for plain text, span colours and sender-name prefixes. Tests install emoji, gif and channel
 * parsers on process-wide singletons, so removeParsers resets them after every test. Talk tests go
 * through Talk.buildTalks and the user-info database. That database is written asynchronously, so
 * drainDbWrites must run before a cached profile is read back.
 */
package com.common.gmacs.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.common.gmacs.R;
import com.common.gmacs.core.ChannelManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.msg.ChannelMsgParser;
import com.common.gmacs.msg.EmojiManager;
import com.common.gmacs.msg.GifManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMLocationMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.provider.GmacsProviderManager;
import com.common.gmacs.provider.UserInfoDB;
import com.xxganji.gmacs.proto.CommonPB;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import testsupport.ImTestBase;

@RunWith(RobolectricTestRunner.class)
public class MessageModelTest extends ImTestBase {
    /**
     * Numeric talk type for group chats, passed as the message type; NORMAL, inherited from
     * ImTestBase, is the one-to-one counterpart used everywhere else.
     */
    private static final int GROUP = Gmacs.TalkType.TALKETYPE_GROUP.getValue();

    /**
     * The three parsers sit on singletons shared by every test in the JVM. Clearing them after
     * each test stops a parser left by one test from changing what the next test sees, such as the
     * no-parser gif case in aGifWithoutAParserOrANameShowsAnEmptyText.
     */
    @After
    public void removeParsers() {
        EmojiManager.getInstance().setEmojiParser(null);
        GifManager.getInstance().setGifParser(null);
        ChannelMsgParser.getInstance().init(null);
    }

    /**
     * Builds a message from senderId to the other party: when the sender is "me" the receiver is
     * u2, otherwise the receiver is "me". The sender info is always Bob's u2 profile JSON, even
     * when "me" sends, and the local id is fixed at 7. The builder is returned unbuilt so callers
     * can chain more setters, such as setPlayStatus, before build().
     */
    private static CommonPB.Msg.Builder msg(String senderId, int talkType, String contentType, String content) {
        GmacsUserInfo bob = new GmacsUserInfo();
        bob.userId = "u2";
        bob.userSource = SOURCE;
        bob.userName = "Bob";
        return CommonPB.Msg.newBuilder().setSenderId(senderId).setSenderSource(SOURCE).setSenderInfo(bob.parseFromUserModelToJson())
                .setToId(senderId.equals("me") ? "u2" : "me").setToSource(SOURCE).setMsgType(talkType).setLocalId(7)
                .setContentType(contentType).setContent(content);
    }

    /**
     * Parses a one-to-one message from u2; every buildMessage call in these tests passes false as
     * the second argument.
     */
    private static Message parse(String contentType, String content) {
        return Message.buildMessage(msg("u2", NORMAL, contentType, content).build(), false);
    }

    /**
     * Shortcut to the parsed IMMessage content, which the type-specific assertions inspect.
     */
    private static IMMessage content(String contentType, String content) {
        return parse(contentType, content).mMsgDetail.getmMsgContent();
    }

    /**
     * Reads the colour of the first ForegroundColorSpan; if the text carries no such span,
     * indexing the empty array throws and the test fails.
     */
    private int colorOf(SpannableStringBuilder text) {
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void eachContentTypeParsesToItsPlainTextAndColours() {
        // The emoji parser wraps the text with the size in angle brackets, so the text message
        // below renders as "<17>hi". This pins that size 17 is passed for plain text.
        EmojiManager.getInstance().setEmojiParser((text, size) -> "<" + size + ">" + text);
        GifManager.getInstance().setGifParser(gifId -> "[动画" + gifId + "]");
        // Only the type "card" maps to an IMTipMsg, so the card message parses here. With no
        // channel parser, as in anUnknownTypeOrATypeThatDoesNotMatchBecomesTheUnsupportedTip, the
        // same type falls back to the unsupported tip.
        ChannelMsgParser.getInstance().init(type -> "card".equals(type) ? new IMTipMsg() : null);
        int gray = app.getResources().getColor(R.color.gray_808080);
        int red = app.getResources().getColor(R.color.red);

        assertEquals("<17>hi", content("text", "{\"type\":\"text\",\"msg\":\"hi\"}").getPlainTextSpannableStringBuilder(app).toString());
        IMMessage image = content("image", "{\"type\":\"image\",\"url\":\"http://x\",\"image_width\":\"30\"}");
        assertEquals("[图片]", image.getPlainText());
        assertEquals(gray, colorOf(image.getPlainTextSpannableStringBuilder(app)));
        // An audio message with no play status gets the red colour, while the next one, marked
        // MSG_PLAYED, is gray, so the colour follows the played flag.
        assertEquals(red, colorOf(content("audio", "{\"type\":\"audio\",\"url\":\"http://a\"}").getPlainTextSpannableStringBuilder(app)));
        CommonPB.Msg played = msg("u2", NORMAL, "audio", "{\"type\":\"audio\"}").setPlayStatus(CommonPB.PlayStatus.MSG_PLAYED).build();
        assertEquals(gray, colorOf(Message.buildMessage(played, false).getPlainTextSpannableStringBuilder(app, false)));
        // The expected coordinates differ from the raw 39.9 and 116.4 in the JSON, so parsing a
        // "google" map source adjusts the values rather than copying them.
        IMLocationMsg location = (IMLocationMsg) content("location", "{\"type\":\"location\",\"map_source\":\"google\",\"longitude\":116.4,\"latitude\":39.9}");
        assertEquals(39.906349, location.mLatitude, 0.000001);
        assertEquals(116.406380, location.mLongitude, 0.000001);
        assertEquals("[动画g1]", content("gif", "{\"type\":\"gif\",\"local_id\":\"g1\"}").getPlainText());
        assertEquals("card", content("card", "{\"type\":\"card\",\"text\":\"card\"}").getPlainText());
        // Tip messages report that the sender name should not be shown.
        assertFalse(content("tip", "{\"type\":\"tip\",\"text\":\"t\"}").isShowSenderName());
    }

    @Test
    public void aGifWithoutAParserOrANameShowsAnEmptyText() {
        // No gif parser is installed here, so the text is empty. A parser that returns null for
        // the id gives the same empty text.
        assertEquals("", content("gif", "{\"type\":\"gif\",\"local_id\":\"g1\"}").getPlainTextSpannableStringBuilder(app).toString());
        GifManager.getInstance().setGifParser(gifId -> null);
        assertEquals("", content("gif", "{\"type\":\"gif\",\"local_id\":\"g2\"}").getPlainTextSpannableStringBuilder(app).toString());
    }

    @Test
    public void anUnknownTypeOrATypeThatDoesNotMatchBecomesTheUnsupportedTip() {
        String unsupported = app.getString(R.string.message_type_cannot_be_supported);
        // Four routes to the unsupported tip: a card with no channel parser, a content type that
        // disagrees with the JSON type, JSON with no type, and content that is not JSON.
        assertEquals(unsupported, content("card", "{\"type\":\"card\"}").getPlainText());
        assertEquals(unsupported, content("text", "{\"type\":\"image\"}").getPlainText());
        assertEquals(unsupported, content("text", "{\"msg\":\"no type\"}").getPlainText());
        assertEquals(unsupported, content("text", "not json").getPlainText());
    }

    @Test
    public void groupMessagesShowTheSenderBeforeTheText() {
        // In a group talk, passing true puts the sender name and a colon before the text. The
        // second identical call shows a repeated render does not stack the prefix, and false drops
        // it.
        Message fromBob = Message.buildMessage(msg("u2", GROUP, "text", "{\"type\":\"text\",\"msg\":\"hi\"}").build(), false);
        assertEquals("Bob:hi", fromBob.getPlainTextSpannableStringBuilder(app, true).toString());
        assertEquals("Bob:hi", fromBob.getPlainTextSpannableStringBuilder(app, true).toString());
        assertEquals("hi", fromBob.getPlainTextSpannableStringBuilder(app, false).toString());
        Message mine = Message.buildMessage(msg("me", GROUP, "text", "{\"type\":\"text\",\"msg\":\"yo\"}").build(), false);
        // When the local user sends, the prefix is "Name of me" even though the message's sender
        // info carries Bob's profile.
        assertEquals("Name of me:yo", mine.getPlainTextSpannableStringBuilder(app, true).toString());
        // A one-to-one talk never gets the prefix, even when true is passed.
        Message plain = Message.buildMessage(msg("u2", NORMAL, "text", "{\"type\":\"text\",\"msg\":\"hi\"}").build(), false);
        assertEquals("hi", plain.getPlainTextSpannableStringBuilder(app, true).toString());
    }

    @Test
    public void talksAreBuiltWithTheirIdNameDraftAndCachedProfile() throws Exception {
        // The remark is JSON with a remark_name, and getOtherName below returns it ("Bobby") in
        // preference to the base name "Bob".
        CommonPB.TalkUserInfo user = CommonPB.TalkUserInfo.newBuilder().setRemark("{\"remark_name\":\"Bobby\"}")
                .setBaseInfo(CommonPB.TalkBaseInfo.newBuilder().setName("Bob")).build();
        CommonPB.Talk proto = CommonPB.Talk.newBuilder().setOtherId("u2").setOtherSource(SOURCE).setTalkType(NORMAL)
                .setUnreadMsgCount(3).setOtherUserInfo(user).setLastMsg(msg("u2", NORMAL, "text", "{\"type\":\"text\",\"msg\":\"hi\"}")).build();
        // The group avatar field holds a JSON array of URLs; the built talk keeps the first one as
        // its avatar.
        CommonPB.Talk group = CommonPB.Talk.newBuilder().setOtherId("g1").setOtherSource(SOURCE).setTalkType(GROUP)
                .setOtherGroupInfo(CommonPB.TalkGroupInfo.newBuilder().setBaseInfo(CommonPB.TalkBaseInfo.newBuilder()
                        .setName("Team").setAvatarUrl("[\"http://a1\",\"http://a2\"]"))).build();
        List<Talk> talks = Talk.buildTalks(Arrays.asList(proto, group));

        Talk talk = talks.get(0);
        assertEquals("2-u2", talk.getTalkId());
        assertEquals(3, talk.mNoReadMsgCount);
        assertEquals("Bobby", talk.getOtherName(app, "?"));
        assertEquals("hi", talk.getNewestMsgContent(app).toString());
        // Setting a draft makes the newest-content text show the draft behind a marker instead of
        // the last message "hi".
        talk.mDraftBoxMsg = "draft";
        SpannableStringBuilder draft = talk.getNewestMsgContent(app);
        assertEquals("[草稿]draft", draft.toString());
        // Only the four-character marker "[草稿]" is coloured: the first span ends at index 4,
        // before the draft text.
        assertEquals(4, draft.getSpanEnd(draft.getSpans(0, draft.length(), ForegroundColorSpan.class)[0]));
        assertEquals("Team", talks.get(1).mTalkOtherUserName);
        assertEquals("http://a1", talks.get(1).mTalkOtherUserAvatar);

        ContentValues values = new ContentValues();
        values.put(UserInfoDB.COLUMN_USER_ID, "u3");
        values.put(UserInfoDB.COLUMN_USER_SOURCE, SOURCE);
        values.put(UserInfoDB.COLUMN_USER_NAME, "张三");
        values.put(UserInfoDB.COLUMN_REMARK, "{\"remark_name\":\"小张\"}");
        // The insert is asynchronous, so drainDbWrites must run before getTalkFromDBCache, or the
        // row may not exist yet.
        GmacsProviderManager.getInstance().insertAsync(UserInfoDB.CONTENT_URI, values);
        drainDbWrites();
        Talk cached = new Talk();
        assertTrue(cached.getTalkFromDBCache("u3", SOURCE));
        assertEquals("小张", cached.getOtherName(app, null));
        // A user with no cached row returns false rather than throwing.
        assertFalse(new Talk().getTalkFromDBCache("nobody", SOURCE));

        // An ordinary one-to-one talk is not filtered out by the channel manager, and no special
        // talks exist in this setup.
        assertFalse(ChannelManager.getInstance().filterTalk(talk));
        assertTrue(ChannelManager.getInstance().getSpecialTalks().isEmpty());
    }

    @Test
    public void aTextMessageRoundTripsThroughItsProtobuf() {
        // Assembles a self-sent text message by hand. The MessageDetail instance is not kept in a
        // variable, but message.mMsgDetail is used right after, so its constructor attaches it to
        // the message.
        Message message = new Message(NORMAL);
        message.mSenderInfo = Message.MessageUserInfo.createLoginUserInfo();
        message.mSenderInfo.mOpenId = "open-me";
        message.mReceiverInfo = new Message.MessageUserInfo();
        message.mReceiverInfo.mUserId = "u2";
        message.mReceiverInfo.mUserSource = SOURCE;
        new com.common.gmacs.parse.message.MessageDetail(message);
        IMTextMsg text = new IMTextMsg();
        text.mMsg = "round";
        message.mMsgDetail.setMsgContent(text);
        message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SENT);

        // buildMsg turns the message into a protobuf and buildMessage parses it back, so each
        // assertion below checks one field surviving the round trip.
        Message back = Message.buildMessage(Message.buildMsg(message), false);
        assertTrue(back.mMsgDetail.mIsSelfSendMsg);
        assertEquals("round", back.mMsgDetail.getmMsgContent().getPlainText());
        assertEquals("2-u2", Talk.getTalkId(back));
        assertEquals("open-me", back.mSenderInfo.mOpenId);
        // A self-sent message comes back marked as read.
        assertEquals(CommonPB.ReadStatus.MSG_READ, back.mMsgDetail.getReadStatus());
        // The login user's name was never set, so getUserName falls back to the default_user_name
        // resource.
        assertEquals(app.getString(R.string.default_user_name), back.mSenderInfo.getUserName(app));
    }
}
