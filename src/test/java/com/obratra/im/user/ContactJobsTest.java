/*
 * Robolectric tests that drive the contact screens against a server reached through AppDriver.api.
 * Each test signs in a user with AppDriver.main, then builds other users, friendships and
 * conversations with direct api calls. It then operates activities by calling their handlers with
 * null views, and checks both the visible texts and what the server reports. The helpers at the
 * top make friends, send user cards, pick menu items, find rows, fake scans and share the QR card,
 * and the tests combine them. waitFor comes before an assertion wherever a screen or the server
 * updates after the triggering call returns.
 */
package com.obratra.im.user;

import static com.obratra.AppDriver.api;
import static com.obratra.AppDriver.confirm;
import static com.obratra.AppDriver.find;
import static com.obratra.AppDriver.next;
import static com.obratra.AppDriver.texts;
import static com.obratra.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obratra.AppDriver;
import com.obratra.R;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.ChatActivity;
import com.obratra.im.chat.ForwardActivity;
import com.obratra.im.chat.GroupCardActivity;
import com.obratra.im.main.MainActivity;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.push.PushService;

import cn.hugo.android.scanner.CaptureActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contacts, the user card, the phone's contacts, new friends, my QR card, scanning. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /** The signed-in user's sid. */
    public static String sid() {
        // Nothing is cached here, so each call returns whichever user UserService holds, normally
        // the one AppDriver.main signed in.
        return UserService.getSid(RuntimeEnvironment.getApplication());
    }

    /**
     * Read the same way as sid. Tests use it as friendId, toId, chatId and inside the QR payload.
     */
    public static long uid() {
        return UserService.getUid(RuntimeEnvironment.getApplication());
    }

    /** A new user who becomes a friend of the signed-in one (a request sent and accepted). */
    public static JSONObject friend(String nickName) throws Exception {
        // The returned object carries newSid, userId and mobile, which later calls read.
        JSONObject user = AppDriver.register(AppDriver.newMobile(), nickName);
        // The new user invites first, and the signed-in user's add call then accepts. The add
        // depends on the invite, so the order is fixed.
        api(user.getString("newSid"), "/user/friend/invite/v1", new JSONObject().fluentPut("friendId", uid()));
        api(sid(), "/user/friend/add/v1", new JSONObject().fluentPut("friendId", user.getLongValue("userId")));
        return user;
    }

    /** The user sends a user card (cardId) to one person (toId) through the server's api. */
    static void sendCard(JSONObject user, long cardId, long toId) throws Exception {
        // toArray holds objects each with a toId; here there is exactly one. Tests mostly use this
        // to put a conversation with the sender into the recipient's message list.
        api(user.getString("newSid"), "/message/sendUserCard/v1", new JSONObject().fluentPut("cardId", cardId)
                .fluentPut("toArray", List.of(new JSONObject().fluentPut("toId", toId))));
    }

    /** Whether the app shows a notification with the title. */
    static boolean notified(String title) {
        // The shadow keeps every posted notification, so earlier notifications match too, not only
        // the latest.
        NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Titles must match exactly.
        return shadowOf(notes).getAllNotifications().stream().anyMatch(n -> title.equals(shadowOf(n).getContentTitle()));
    }

    /** Clicks the row of an indexed list whose data has the value under key. */
    static void click(JIndexListView index, String key, Object value) {
        // Rows are searched in the adapter's data, not in laid-out views, so rows scrolled off
        // screen still match.
        ListView list = index.getListView();
        for (int i = 0; i < index.getAdapter().getCount(); i++) {
            // value is compared as text, so a long id matches its string form. Header rows without
            // key give null and never match.
            if (String.valueOf(value).equals(index.getAdapter().getItem(i).viewData.getString(key))) {
                // Adapter positions exclude list headers but ListView positions include them. For
                // example, with two headers, adapter item 3 is list position 5.
                list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
                return;
            }
        }
        throw new AssertionError("no row " + key + "=" + value);
    }

    /** Picks an item of the main screen's "+" menu. */
    public static void menu(MainActivity main, String label) {
        // The popup opened by plus is read as the application's latest popup window, so nothing
        // else may open one in between.
        main.findViewById(R.id.plus).performClick();
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            // The first item whose label matches exactly is clicked.
            if (label.equals(((TextView) items.getChildAt(i).findViewById(R.id.label)).getText().toString())) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** The row of a list that shows the text. */
    public static View row(ListView list, String text) {
        // Unlike click, only children currently laid out are searched, so the row must be on
        // screen. A non-null find result marks the row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView found = find(list.getChildAt(i), TextView.class, text);
            if (found != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Scans the text: "+" → 扫一扫, and the scanner hands the text back. */
    static void scan(MainActivity main, String text) throws Exception {
        menu(main, "扫一扫");
        Activity capture = next(main);
        // The camera never runs: the capture activity is given the text as a RESULT_OK result and
        // finished, and returnResult hands that result back toward main.
        capture.setResult(Activity.RESULT_OK, new Intent().putExtra(CaptureActivity.EXTRA_RESULT, text));
        capture.finish();
        AppDriver.returnResult(capture);
    }

    /** Shares the signed-in user's QR card to the conversations with these names. */
    static void shareCard(MainActivity main, String... names) throws Exception {
        main.openMyQRcode(null);
        QRCodeActivity qr = AppDriver.turn(next(main)); // the device turned: it still shares
        qr.share(null);
        ForwardActivity forward = next(main);
        ListView list = forward.findViewById(R.id.list);
        // The forward list fills after the screen opens, and row() would throw on an empty list.
        waitFor(() -> list.getChildCount() > 0);
        for (String name : names) {
            View row = row(list, name);
            // Each chosen row is clicked at the position the list reports for it.
            list.performItemClick(row, list.getPositionForView(row), 0);
        }
        forward.submit(null);
        // The share counts as done only once 转发成功 is toasted.
        waitFor(() -> "转发成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * msgCount from the given user's own session. Tests compare it to see whether a shared card
     * reached that user.
     */
    static int unread(JSONObject user) throws Exception {
        return api(user.getString("newSid"), "/user/count/v1", new JSONObject()).getIntValue("msgCount");
    }

    /** The signed-in user's view of a user, from the server. */
    static JSONObject info(long userId) {
        // Checked exceptions are wrapped in AssertionError so info can sit inside lambdas such as
        // those passed to waitFor.
        try {
            return api(sid(), "/user/info/v1", new JSONObject().fluentPut("userId", userId)).getJSONObject("object");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void contactsIndexFriendsUnderTheirLettersBelowTheHeaders() throws Exception {
        // Sign in comes first, because friend() links each new user to uid().
        MainActivity main = AppDriver.main("甲");
        JSONObject b = friend("Bob"), c = friend("陈");
        // Bob's remark Zed is Bob's own view of 甲. The expected text below still files Bob under B
        // for 甲.
        api(b.getString("newSid"), "/user/friend/update/v1", new JSONObject().fluentPut("friendId", uid()).fluentPut("comment", "Zed"));
        JSONObject d = AppDriver.register(AppDriver.newMobile(), "Dan");
        // Dan only invites, so he adds the 1 under 新的朋友 and is not listed as a contact.
        api(d.getString("newSid"), "/user/friend/invite/v1", new JSONObject().fluentPut("friendId", uid()).fluentPut("checkInfo", "hi"));

        main.openContact(null);
        ContactActivity contact = next(main);
        waitFor(() -> texts(contact).contains("陈"));
        String shown = texts(contact);
        // Fixed entries come first, then letter headers, each followed by its names. 陈 falls under
        // C and the signed-in 甲 under J.
        assertTrue(shown, shown.startsWith("返回\n通讯录\n新的朋友\n1\n我的群聊\n我的项目\n我的公司\nB\nBob\nC\n陈\nJ\n"));

        JIndexListView list = contact.findViewById(R.id.list);
        // A friend's row opens the user card with that friend's id as friendId.
        click(list, "remindName", "陈");
        UserCardActivity card = next(contact);
        assertEquals(c.getLongValue("userId"), card.getIntent().getLongExtra("friendId", 0));
        // The signed-in user's own row opens a chat whose chatId is uid.
        click(list, "remindName", "甲");
        Intent chat = shadowOf(contact).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(uid(), chat.getLongExtra("chatId", 0));
    }

    @Test
    public void userCardOfAFriendRemarksMutesCallsChatsClearsAndDeletes() throws Exception {
        MainActivity main = AppDriver.main("甲");
        JSONObject b = friend("Bob");
        long bId = b.getLongValue("userId");
        // Bob sends his own card to 甲, so one conversation exists for clearRecord to empty later.
        sendCard(b, bId, uid());

        UserCardActivity.startActivity(main, bId);
        UserCardActivity card = next(main);
        // The mobile appears once the card has loaded. For a friend, 删除好友 shows and 添加好友 does not.
        waitFor(() -> texts(card).contains(b.getString("mobile")));
        assertTrue(texts(card).contains("删除好友") && !texts(card).contains("添加好友"));

        card.comment(null);
        // confirm is given the remark for the dialog that comment opens.
        confirm("老鲍");
        waitFor(() -> texts(card).contains("老鲍"));
        assertEquals("添加备注成功", ShadowToast.getTextOfLatestToast());
        // The Switch found on the card controls notify, which the server then reports as false.
        find(card.getWindow().getDecorView(), Switch.class, null).performClick();
        waitFor(() -> info(bId).getBooleanValue("notify") == false);
        assertEquals("老鲍", info(bId).getString("comment"));

        card.call(null);
        // The dial intent's data is a tel: URI built from the friend's mobile.
        assertEquals(Uri.parse("tel:" + b.getString("mobile")), shadowOf(card).getNextStartedActivity().getData());
        card.sendMsg(null);
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(bId, chat.getLongExtra("chatId", 0));
        // chatName stays the nickname Bob, not the remark 老鲍 set above.
        assertEquals("Bob", chat.getStringExtra("chatName"));

        // One conversation, from the card, exists before clearing.
        assertEquals(1, api(sid(), "/user/message/list/v1", new JSONObject()).getJSONArray("list").size());
        card.clearRecord(null);
        confirm(null);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, api(sid(), "/user/message/list/v1", new JSONObject()).getJSONArray("list").size());

        card.delete(null);
        confirm(null);
        waitFor(() -> !info(bId).getBooleanValue("friend"));
        // After Bob is removed, one entry is left in 甲's friend list.
        assertEquals(1, api(sid(), "/user/friend/list/v1", new JSONObject()).getJSONArray("list").size());
    }

    @Test
    public void userCardOfAStrangerSendsAFriendRequest() throws Exception {
        MainActivity main = AppDriver.main("甲");
        JSONObject c = AppDriver.register(AppDriver.newMobile(), "陈");
        UserCardActivity.startActivity(main, c.getLongValue("userId"));
        UserCardActivity card = next(main);
        waitFor(() -> texts(card).contains("添加好友"));
        // A stranger's card offers neither delete nor a remark.
        assertTrue(!texts(card).contains("删除好友") && !texts(card).contains("设置备注"));

        card.addFriend(null);
        confirm(null);
        waitFor(() -> "好友请求已发出等待对方回复".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject invite = api(c.getString("newSid"), "/user/friend/invite/list/v1", new JSONObject()).getJSONArray("list").getJSONObject(0);
        assertEquals(uid(), invite.getLongValue("userId"));
        // The request text defaults to a greeting built from the signed-in nickname 甲.
        assertEquals("你好， 我是甲", invite.getString("checkInfo"));
    }

    @Test
    public void newFriendsArePushedListedAcceptedAndDeleted() throws Exception {
        MainActivity main = AppDriver.main("甲");
        // Push runs only while request notifications are awaited, and is destroyed before the
        // screens are used.
        ServiceController<PushService> push = AppDriver.push();
        JSONObject b = AppDriver.register(AppDriver.newMobile(), "Bob"), c = AppDriver.register(AppDriver.newMobile(), "陈");
        api(b.getString("newSid"), "/user/friend/invite/v1", new JSONObject().fluentPut("friendId", uid()).fluentPut("checkInfo", "我是鲍"));
        api(c.getString("newSid"), "/user/friend/invite/v1", new JSONObject().fluentPut("friendId", uid()).fluentPut("checkInfo", "我是陈"));
        waitFor(() -> notified("陈请求添加好友"));
        push.destroy();

        menu(main, "添加朋友");
        NewFriendListActivity invites = next(main);
        waitFor(() -> texts(invites).contains("我是鲍"));
        // The later request, 陈's, is listed above Bob's, and each shows an accept button.
        assertTrue(texts(invites), texts(invites).contains("陈\n我是陈\n接受\nBob\n我是鲍\n接受"));
        ListView list = invites.<JSwipeListView>findViewById(R.id.list).getListView();
        // The accept button inside 陈's row is clicked, not the row itself.
        row(list, "陈").findViewById(R.id.accept).performClick();
        waitFor(() -> texts(invites).contains("已添加"));
        assertTrue(info(c.getLongValue("userId")).getBooleanValue("friend"));
        assertTrue(texts(invites).contains("陈\n我是陈\n已添加\nBob"));

        View bob = row(list, "Bob");
        // The long press is fed straight to the listener with Bob's position, and confirming
        // deletes his request.
        list.getOnItemLongClickListener().onItemLongClick(list, bob, list.getPositionForView(bob), 0);
        confirm(null);
        waitFor(() -> !texts(invites).contains("Bob"));
        // Only 陈's accepted request remains, and the signed-in user's contactCount reads 0.
        assertEquals(1, api(sid(), "/user/friend/invite/list/v1", new JSONObject()).getJSONArray("list").size());
        assertEquals(0, api(sid(), "/user/count/v1", new JSONObject()).getIntValue("contactCount"));
    }

    @Test
    public void friendsFoundAmongThePhonesContactsAreInvitedTogether() throws Exception {
        JSONObject b = AppDriver.register(AppDriver.newMobile(), "Bob"), c = AppDriver.register(AppDriver.newMobile(), "陈");
        RoboCursor phoneBook = new RoboCursor();
        phoneBook.setColumnNames(List.of(Phone.DISPLAY_NAME, Phone.NUMBER));
        // Bob's number carries a +86 prefix, 陈's is bare, and Dan's belongs to no registered user.
        phoneBook.setResults(new Object[][]{{"鲍勃", "+86 " + b.getString("mobile")}, {"小陈", c.getString("mobile")}, {"Dan", "13999999999"}});
        // The cursor is installed before AppDriver.main, ahead of the prompt that follows sign in.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, phoneBook);
        MainActivity main = AppDriver.main("甲");

        Dialog[] prompt = new Dialog[1];
        // A one-element array lets the lambda hand back the dialog it finds: the showing dialog
        // that has an ok button.
        waitFor(() -> (prompt[0] = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.ok) != null)
                .findFirst().orElse(null)) != null);
        prompt[0].findViewById(R.id.ok).performClick();
        ContactFriendListActivity contacts = next(main);
        waitFor(() -> texts(contacts).contains("Dan"));
        // Matched entries show the phone-book name over the user's nickname. Unmatched Dan sits
        // under D with his number and an invite button.
        assertTrue(texts(contacts), texts(contacts).contains("鲍勃\nBob\n小陈\n陈\nD\nDan\n13999999999\n邀请"));
        JIndexListView list = contacts.findViewById(R.id.list);
        click(list, "contactName", "Dan");
        // A contact with no account opens an SMS to the number.
        assertEquals(Uri.parse("smsto:13999999999"), shadowOf(contacts).getNextStartedActivity().getData());

        // Both matched rows are selected, then one submit and confirm invite both users.
        row(list.getListView(), "Bob").performClick();
        row(list.getListView(), "陈").performClick();
        contacts.submit(null);
        confirm(null);
        waitFor(() -> "成功发出好友邀请".equals(ShadowToast.getTextOfLatestToast()));
        for (JSONObject user : List.of(b, c)) {
            JSONObject invite = api(user.getString("newSid"), "/user/friend/invite/list/v1", new JSONObject()).getJSONArray("list").getJSONObject(0);
            assertEquals("你好， 我是甲", invite.getString("checkInfo"));
            assertEquals(uid(), invite.getLongValue("userId"));
        }
    }

    @Test
    public void myQrCardIsSharedToTheChatsChosen() throws Exception {
        MainActivity main = AppDriver.main("甲");
        ServiceController<PushService> push = AppDriver.push();
        JSONObject b = friend("Bob"), c = friend("陈");
        // Cards from Bob and 陈 create the conversations the forward screen will list.
        for (JSONObject user : List.of(b, c)) sendCard(user, user.getLongValue("userId"), uid());
        waitFor(() -> notified("Bob") && notified("陈"));
        push.destroy();

        main.openMyQRcode(null);
        QRCodeActivity qr = next(main);
        ImageView code = qr.findViewById(R.id.qrcode);
        waitFor(() -> code.getDrawable() != null);
        // The QR image is decoded from the ImageView itself, so the check covers what is actually
        // shown.
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ARGB pixels become luminance and then black and white. PURE_BARCODE tells the reader the
        // image holds only the code.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // The payload is a userinfo link carrying uid, the same form that scan() feeds back in the
        // scanning test.
        assertEquals("obratra://userinfo?userId=" + uid(), new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        assertTrue(texts(qr).contains("甲\n" + UserService.getMobile(qr) + "\n扫一扫添加好友到通讯录"));

        qr.share(null);
        ForwardActivity none = next(main);
        // 陈's conversation, the later one, is listed before Bob's.
        waitFor(() -> texts(none).contains("陈\nBob"));
        // Submitting with nothing selected only toasts 请选择发送对象.
        none.submit(null);
        waitFor(() -> "请选择发送对象".equals(ShadowToast.getTextOfLatestToast()));

        qr.share(null);
        ForwardActivity forward = next(main);
        waitFor(() -> texts(forward).contains("陈\nBob"));
        ListView list = forward.findViewById(R.id.list);
        for (String name : new String[]{"Bob", "陈"}) {
            View row = row(list, name);
            list.performItemClick(row, list.getPositionForView(row), 0);
        }
        forward.submit(null);
        waitFor(() -> "转发成功".equals(ShadowToast.getTextOfLatestToast()));
        for (JSONObject user : List.of(b, c)) {
            // For each friend, the newest conversation is from 甲, shown as [名片] with one unread.
            JSONObject chat = api(user.getString("newSid"), "/user/message/list/v1", new JSONObject()).getJSONArray("list").getJSONObject(0);
            assertEquals(uid(), chat.getLongValue("targetId"));
            assertEquals("[名片]", chat.getString("text"));
            assertEquals(1, chat.getIntValue("count"));
        }
    }

    @Test
    public void scannedCodesSignInTheWebAndOpenTheirScreens() throws Exception {
        MainActivity main = AppDriver.main("甲");
        JSONObject b = AppDriver.register(AppDriver.newMobile(), "Bob");
        // The token travels as the sid query value, and the server then keeps it as qrcode on a
        // token record for uid.
        String token = "pc" + uid();
        scan(main, "http://www.product.example?sid=" + token);
        confirm(null);
        waitFor(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server's store is read directly rather than through the api.
        assertEquals(uid(), AppDriver.server().store.first("token", t -> token.equals(t.getString("qrcode"))).getLongValue("userId"));

        scan(main, "obratra://userinfo?userId=" + b.getLongValue("userId"));
        UserCardActivity card = next(main);
        waitFor(() -> texts(card).contains("Bob"));
        assertTrue(texts(card).contains("添加好友"));
        // For userId 1 the card is expected to finish itself and toast 用户不存在.
        scan(main, "obratra://userinfo?userId=1");
        UserCardActivity nobody = next(main);
        waitFor(nobody::isFinishing);
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());

        // A group link opens GroupCardActivity with groupId read from the link as a long.
        scan(main, "obratra://groupinfo?groupId=42");
        Intent group = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupCardActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(42, group.getLongExtra("groupId", 0));
        // Any other link asks for confirmation and then opens an intent with that URI as its data.
        scan(main, "https://example.org/page");
        confirm(null);
        assertEquals(Uri.parse("https://example.org/page"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void aDeletedFriendIsGoneOnBothSidesAndGetsNoMoreMessages() throws Exception {
        MainActivity main = AppDriver.main("甲");
        JSONObject b = friend("Bob"), c = friend("陈");
        for (JSONObject user : List.of(b, c)) sendCard(user, user.getLongValue("userId"), uid());
        // Bob deletes 甲 from his side only, through his own session.
        api(b.getString("newSid"), "/user/friend/delete/v1", new JSONObject().fluentPut("friendId", uid()));

        main.openContact(null);
        ContactActivity contact = next(main);
        waitFor(() -> texts(contact).contains("陈"));
        // Bob vanishes from 甲's contacts even though only Bob called delete.
        assertTrue(!texts(contact).contains("Bob"));
        // Bob is still offered as a conversation to share to, but the card reaches only 陈: Bob's
        // unread stays 0.
        shareCard(main, "Bob", "陈");
        assertEquals(0, unread(b));
        assertEquals(1, unread(c));
        UserCardActivity.startActivity(main, b.getLongValue("userId"));
        UserCardActivity card = next(main);
        // 甲's card for Bob offers 添加好友 again.
        waitFor(() -> texts(card).contains("添加好友"));
    }

    @Test
    public void aRemarkRenamesAFriendForTheViewerOnly() throws Exception {
        MainActivity main = AppDriver.main("甲");
        JSONObject b = friend("Bob"), c = friend("陈");
        // Bob and 陈 become friends too, so 陈's friend list includes Bob.
        api(b.getString("newSid"), "/user/friend/invite/v1", new JSONObject().fluentPut("friendId", c.getLongValue("userId")));
        api(c.getString("newSid"), "/user/friend/add/v1", new JSONObject().fluentPut("friendId", b.getLongValue("userId")));
        // Bob's card gives 甲 a conversation whose targetName should follow the remark.
        sendCard(b, b.getLongValue("userId"), uid());
        UserCardActivity.startActivity(main, b.getLongValue("userId"));
        UserCardActivity card = next(main);
        waitFor(() -> texts(card).contains("设置备注"));
        card.comment(null);
        confirm("Zed");
        waitFor(() -> texts(card).contains("Zed"));

        main.openContact(null);
        ContactActivity contact = next(main);
        JIndexListView list = contact.findViewById(R.id.list);
        // Six rows are expected: three letter headers and three names. The wait lets all of them
        // load.
        waitFor(() -> list.getAdapter().getCount() == 6);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            JSONObject row = list.getAdapter().getItem(i).viewData;
            // Header rows carry indexChar and name rows carry remindName.
            rows.append(row.containsKey("indexChar") ? row.getString("indexChar") : row.getString("remindName")).append(' ');
        }
        // Under the remark, Bob is filed as Zed under Z for 甲.
        assertEquals("C 陈 J 甲 Z Zed ", rows.toString());
        assertEquals("Zed", api(sid(), "/user/message/list/v1", new JSONObject()).getJSONArray("list").getJSONObject(0).getString("targetName"));
        JSONObject seenByC = api(c.getString("newSid"), "/user/friend/list/v1", new JSONObject()).getJSONArray("list").getJSONObject(0);
        // 陈's first friend entry still reads Bob, so the remark holds only for 甲.
        assertEquals("Bob", seenByC.getString("remindName"));
    }

    @Test
    public void aRequestSentAgainIsRenewedAndSeenOnce() throws Exception {
        MainActivity main = AppDriver.main("甲");
        JSONObject b = AppDriver.register(AppDriver.newMobile(), "Bob");
        api(b.getString("newSid"), "/user/friend/invite/v1", new JSONObject().fluentPut("friendId", uid()).fluentPut("checkInfo", "第一次"));
        // The second invite replaces the first instead of adding a row.
        api(b.getString("newSid"), "/user/friend/invite/v1", new JSONObject().fluentPut("friendId", uid()).fluentPut("checkInfo", "第二次"));

        main.openContact(null);
        ContactActivity contact = next(main);
        // The badge counts Bob once. The click on the next line goes to the badge's parent entry.
        waitFor(() -> texts(contact).contains("新的朋友\n1\n"));
        ((View) contact.findViewById(R.id.msgCount).getParent()).performClick();
        NewFriendListActivity invites = next(contact);
        waitFor(() -> texts(invites).contains("Bob"));
        assertTrue(texts(invites), texts(invites).contains("Bob\n第二次\n接受") && !texts(invites).contains("第一次"));
        // After the list has been opened, contactCount reads 0.
        assertEquals(0, api(sid(), "/user/count/v1", new JSONObject()).getIntValue("contactCount"));
    }

    @Test
    public void theUserHimselfGetsHisProfileAndNoForwardRow() throws Exception {
        MainActivity main = AppDriver.main("甲");
        JSONObject b = friend("Bob");
        // Wrapping sid as newSid lets sendCard act as 甲, who sends their own card to themselves.
        sendCard(new JSONObject().fluentPut("newSid", sid()), uid(), uid());
        // Bob also sends 甲's card to 甲, giving a second conversation.
        sendCard(b, uid(), uid());
        scan(main, "obratra://userinfo?userId=" + uid());
        // Scanning one's own code opens ProfileActivity, not a user card.
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.openMyQRcode(null);
        QRCodeActivity qr = next(main);
        qr.share(null);
        ForwardActivity forward = next(main);
        waitFor(() -> texts(forward).contains("Bob"));
        // The forward list leaves out 甲's own conversation.
        assertTrue(!texts(forward).contains("甲"));
        // The server still holds both conversations, the self one and Bob's, so the forward screen
        // is what drops the self one.
        assertEquals(2, api(sid(), "/user/message/list/v1", new JSONObject()).getJSONArray("list").size());
    }
}
