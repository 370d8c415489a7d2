package com.obratra.im.chat;

import static com.obratra.AppDriver.api;
import static com.obratra.AppDriver.choose;
import static com.obratra.AppDriver.confirm;
import static com.obratra.AppDriver.find;
import static com.obratra.AppDriver.shows;
import static com.obratra.AppDriver.toast;
import static com.obratra.AppDriver.next;
import static com.obratra.AppDriver.texts;
import static com.obratra.AppDriver.waitFor;
import static com.obratra.im.user.ContactJobsTest.friend;
import static com.obratra.im.user.ContactJobsTest.menu;
import static com.obratra.im.user.ContactJobsTest.row;
import static com.obratra.im.user.ContactJobsTest.sid;
import static com.obratra.im.user.ContactJobsTest.uid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.obratra.AppDriver;
import com.obratra.Device;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.FileChooserActivity;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.MapActivity;
import com.obratra.app.comp.MapViewActivity;
import com.obratra.app.comp.PropertySetActivity;
import com.obratra.app.comp.SelectCompanyActivity;
import com.obratra.app.comp.SelectGroupActivity;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.comp.SelectProjectActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.comp.VideoRecordActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.ObratraMessageReceiver;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.im.bubble.RenderData;
import com.obratra.im.main.ChatListActivity;
import com.obratra.im.main.MainActivity;
import com.obratra.im.user.ContactActivity;
import com.obratra.im.user.SystemShareActivity;
import com.obratra.im.user.UserCardActivity;
import com.obratra.server.Orgs;
import com.obratra.server.Store;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView;
import com.valretro.push.PushService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Conversations, chats, message actions, groups, mass sends, search, blogs and shares. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    static long id(JSONObject user) {
        return user.getLongValue("userId");
    }

    static Store store() {
        try {
            return AppDriver.server().store;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The user sends a message through the server's api to one person or group. */
    static void send(JSONObject user, String path, JSONObject fields, long toId, boolean group) throws Exception {
        api(user.getString("newSid"), path, fields.fluentPut("toArray", List.of(new JSONObject().fluentPut("toId", toId).fluentPut("group", group))));
    }

    static void say(JSONObject user, long toId, boolean group, String text) throws Exception {
        send(user, "/message/sendText/v1", new JSONObject().fluentPut("text", text), toId, group);
    }

    /** A group of the signed-in user (its owner) and the users, made through the server's api. */
    static long group(JSONObject... users) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (JSONObject u : users) ids.add(id(u));
        return api(sid(), "/group/add/v1", new JSONObject().fluentPut("userIdArray", ids)).getJSONObject("object").getLongValue("groupId");
    }

    static List<JSONObject> conversations(JSONObject user) throws Exception {
        return api(user == null ? sid() : user.getString("newSid"), "/user/message/list/v1", new JSONObject()).getJSONArray("list").toJavaList(JSONObject.class);
    }

    /**
     * Starts the push service the main screen asked for: its websocket delivers the server's pushes to the app.
     * Its broadcasts are implicit, which Android 8+ hands only to the receiver the app registers, not to the
     * manifest's as Robolectric also does: the manifest's is left out.
     */
    static ServiceController<PushService> push() {
        List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof ObratraMessageReceiver).collect(Collectors.toList());
        if (receivers.size() > 1) RuntimeEnvironment.getApplication().unregisterReceiver(receivers.get(0).broadcastReceiver);
        return AppDriver.push();
    }

    /** The activity comes back to the front, as after the screens above it closed. */
    static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The main screen of a new user, once its conversation list has loaded (the list keeps the server's answer),
     * with no task reported to the app yet (see Device.running).
     */
    static MainActivity main(String nickName) throws Exception {
        MainActivity main = AppDriver.main(nickName);
        Device.running(null);
        waitFor(() -> KeyValueUtil.getString(ChatListActivity.class.getName() + "_ChatList_" + uid(), null) != null);
        return main;
    }

    /** The conversation list of the main screen. */
    static JListView chats(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatListActivity) return f.getView().findViewById(R.id.list);
        }
        throw new AssertionError("no conversation list");
    }

    static void click(ListView list, String text) {
        View row = row(list, text);
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    static void longClick(ListView list, String text) {
        View row = row(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
    }

    /** Clicks the row of a people picker whose person has the name. */
    static void tick(SelectPeopleActivity picker, String nickName) {
        JIndexListView index = picker.findViewById(R.id.list);
        waitFor(() -> index.getAdapter().getCount() > 0);
        for (int i = 0; i < index.getAdapter().getCount(); i++) {
            if (nickName.equals(index.getAdapter().getItem(i).viewData.getString("nickName"))) {
                ListView list = index.getListView();
                int position = i + list.getHeaderViewsCount();
                list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
                return;
            }
        }
        throw new AssertionError("no person " + nickName);
    }

    /** Hands a picker's result to the listener its caller left with it (a picker's static listener). */
    static void pick(Class<?> picker, Object... result) throws Exception {
        Field field = picker.getDeclaredField("listener");
        field.setAccessible(true);
        for (Method m : field.getType().getMethods()) {
            if (m.getParameterCount() == result.length) {
                m.invoke(field.get(null), result);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no listener method");
    }

    static ChatEditView edit(ChatActivity chat) {
        return chat.findViewById(R.id.chatEdit);
    }

    /** Types a text into the chat's input and presses send. */
    static void type(ChatActivity chat, String text) {
        ((EditText) edit(chat).findViewById(R.id.input)).setText(text);
        edit(chat).findViewById(R.id.send).performClick();
    }

    /** The bubble of the newest message of the type (ChatMsg.MsgType_*) in the chat. */
    static View bubble(ChatActivity chat, int msgType) {
        ListView list = chat.findViewById(R.id.list);
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            if (((RenderData) list.getAdapter().getItem(i)).chatMsg.msgType == msgType) {
                return list.getAdapter().getView(i, null, list).findViewById(R.id.bubble);
            }
        }
        throw new AssertionError("no bubble of type " + msgType);
    }

    /** Long-presses a bubble and picks the action. */
    static void act(View bubble, String action) {
        bubble.performLongClick();
        choose(action);
    }

    /** The class of the activity the activity started last. */
    static String started(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** A file written on the device with the bytes. */
    static File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Waits until the server holds a message of the type from the user to the target (key "to" or "groupId"); answers the newest. */
    static JSONObject arrived(long from, String key, long to, String type) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> (found[0] = store().find("message", m -> m.getLongValue("from") == from && m.getLongValue(key) == to
                && type.equals(m.getString("type"))).stream().reduce((a, b) -> b).orElse(null)) != null);
        return found[0];
    }

    /** The bytes the server keeps at a file URL it gave. */
    static byte[] served(String url) throws Exception {
        return AppDriver.server().file(url.substring(url.indexOf("/file/") + 6));
    }

    /** The messages of a conversation kept on the device, oldest first. */
    static List<ChatMsg> kept(long itemId, int itemType) {
        List<ChatMsg> list = ChatMsg.getList(uid(), itemId, itemType, 0, 100);
        java.util.Collections.reverse(list);
        return list;
    }

    /** What another app (a gallery) sends when sharing the file: ACTION_SEND with a content Uri whose _data is the file. */
    static Intent shared(String type, File file) {
        Uri uri = Uri.parse("content://org.example.gallery/" + file.getName());
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{file.getPath()}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    }

    @Test
    public void conversationListOpensPinsDeletesAndCountsUnread() throws Exception {
        MainActivity main = main("甲");
        ServiceController<PushService> push = push();
        JSONObject b = friend("Bob"), c = friend("陈");
        say(b, uid(), false, "一");
        say(b, uid(), false, "二");
        say(c, uid(), false, "三");
        waitFor(() -> kept(id(b), 1).size() == 2 && kept(id(c), 1).size() == 1);
        resume(main);
        JListView list = chats(main);
        waitFor(() -> list.getChildCount() == 2 && find(list.getChildAt(0), TextView.class, "三") != null);
        assertTrue(texts(main), texts(main).matches("(?s).*陈\n[^\n]+\n三\n1\nBob\n[^\n]+\n二\n2\n.*"));
        assertEquals(3, api(sid(), "/user/count/v1", new JSONObject()).getIntValue("msgCount"));

        longClick(list, "二");
        choose("置顶");
        waitFor(() -> find(list.getChildAt(0), TextView.class, "Bob") != null);
        assertTrue(conversations(null).get(0).getBooleanValue("top"));

        click(list, "三");
        ChatActivity chat = next(main);
        assertEquals(id(c), chat.getIntent().getLongExtra("chatId", 0));
        assertEquals("陈", ((TextView) chat.findViewById(R.id.actionbar_title)).getText().toString());
        shows(chat, "三");
        assertEquals(2, api(sid(), "/user/count/v1", new JSONObject()).getIntValue("msgCount"));

        longClick(list, "三");
        choose("删除对话");
        waitFor(() -> list.getChildCount() == 1 && kept(id(c), 1).isEmpty());
        assertEquals(List.of("Bob"), conversations(null).stream().map(r -> r.getString("targetName")).collect(Collectors.toList()));

        say(c, uid(), false, "四");
        resume(main);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("四|1", conversations(null).get(1).getString("text") + "|" + conversations(null).get(1).getIntValue("count"));
        push.destroy();
    }

    @Test
    public void chatSendsEachKindToAFriendAndShowsWhatTheFriendSends() throws Exception {
        MainActivity main = main("甲");
        Device.running(MainActivity.class);
        ServiceController<PushService> push = push();
        JSONObject b = friend("Bob");
        say(b, uid(), false, "你好甲");
        JListView list = chats(main);
        shows(main, "你好甲");
        click(list, "你好甲");
        ChatActivity chat = next(main);
        Device.running(ChatActivity.class);
        shows(chat, "你好甲");
        say(b, uid(), false, "在吗");
        shows(chat, "在吗");
        assertEquals(List.of("你好甲", "在吗"), kept(id(b), 1).stream().map(m -> m.text).collect(Collectors.toList()));

        type(chat, "你好Bob");
        assertEquals("你好Bob", arrived(uid(), "to", id(b), "text").getString("text"));

        File picture = file("site.png", png());
        edit(chat).findViewById(R.id.sendImage).performClick();
        ImageChooserActivity.ImageItem image = new ImageChooserActivity.ImageItem();
        image.imageUrl = picture.getPath();
        pick(ImageChooserActivity.class, List.of(image));
        JSONObject img = arrived(uid(), "to", id(b), "img");
        assertArrayEquals(png(), served(img.getString("url")));
        assertEquals("40x30", img.getIntValue("width") + "x" + img.getIntValue("height"));

        File plan = file("plan.pdf", "图纸".getBytes(StandardCharsets.UTF_8));
        edit(chat).findViewById(R.id.sendDoc).performClick();
        pick(FileChooserActivity.class, (Object) new String[]{plan.getPath()});
        JSONObject doc = arrived(uid(), "to", id(b), "file");
        assertEquals("plan.pdf", doc.getString("fileName"));
        assertEquals("图纸", new String(served(doc.getString("url")), StandardCharsets.UTF_8));

        edit(chat).findViewById(R.id.sendLocation).performClick();
        PoiItem place = new PoiItem("p1", new LatLonPoint(31.2, 121.5), "工地", "一号路");
        place.setProvinceName("上海市");
        place.setCityName("上海市");
        place.setAdName("浦东新区");
        pick(MapActivity.class, place, null);
        JSONObject location = arrived(uid(), "to", id(b), "location");
        assertEquals("工地|上海市上海市浦东新区一号路|31.2|121.5", location.getString("title") + "|" + location.getString("location") + "|"
                + location.getDoubleValue("latitude") + "|" + location.getDoubleValue("longitude"));

        JSONObject c = friend("陈");
        edit(chat).findViewById(R.id.sendFriendCard).performClick();
        SelectPeopleActivity.PeopleItem person = new SelectPeopleActivity.PeopleItem();
        person.userId = id(c);
        pick(SelectPeopleActivity.class, List.of(person));
        assertEquals(c.getString("mobile"), arrived(uid(), "to", id(b), "user_card").getJSONObject("card").getString("mobile"));

        JSONObject project = Orgs.createProject(store(), uid(), new JSONObject().fluentPut("name", "一号楼").fluentPut("type", "房建"));
        edit(chat).findViewById(R.id.sendProjectCard).performClick();
        SelectProjectActivity.Project p = new SelectProjectActivity.Project();
        p.projectId = project.getLongValue("projectId");
        pick(SelectProjectActivity.class, p);
        JSONObject projectCard = arrived(uid(), "to", id(b), "project_card").getJSONObject("projectCard");
        assertEquals("一号楼|房建", projectCard.getString("name") + "|" + projectCard.getString("type"));

        JSONObject company = Orgs.createCompany(store(), uid(), new JSONObject().fluentPut("name", "建工").fluentPut("type", "施工"));
        edit(chat).findViewById(R.id.sendCompanyCard).performClick();
        SelectCompanyActivity.Company co = new SelectCompanyActivity.Company();
        co.companyId = company.getLongValue("companyId");
        pick(SelectCompanyActivity.class, co);
        assertEquals("建工", arrived(uid(), "to", id(b), "company_card").getJSONObject("companyCard").getString("name"));

        waitFor(() -> kept(id(b), 1).stream().allMatch(m -> m.sendStatus == ChatMsg.SendStatus_Success) && kept(id(b), 1).size() == 9);
        JSONObject row = conversations(b).get(0);
        assertEquals("[公司名片]|7", row.getString("text") + "|" + row.getIntValue("count"));
        push.destroy();
    }

    @Test
    public void chatRecordsVoiceAndSendsVideo() throws Exception {
        MainActivity main = main("甲");
        JSONObject b = friend("Bob");
        ChatActivity.startFriendActivity(main, id(b), "Bob", false, 0);
        ChatActivity chat = next(main);

        // The microphone gives silence, and the player reads 3 s from what was recorded.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        edit(chat).findViewById(R.id.audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View record = edit(chat).findViewById(R.id.record);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        JSONObject audio = arrived(uid(), "to", id(b), "audio");
        assertEquals(3000, audio.getIntValue("time"));
        assertEquals("RIFF", new String(served(audio.getString("url")), 0, 4, StandardCharsets.US_ASCII));

        // The camera's recording, whose frame the thumbnail is made of.
        File video = file("pour.mp4", new byte[]{1, 2, 3});
        Device.video(video.getPath(), 32, 24);
        edit(chat).findViewById(R.id.sendVideo).performClick();
        choose("录像");
        pick(VideoRecordActivity.class, video.getPath());
        JSONObject media = arrived(uid(), "to", id(b), "media");
        assertArrayEquals(new byte[]{1, 2, 3}, served(media.getString("url")));
        assertEquals("32x24", media.getIntValue("previewWidth") + "x" + media.getIntValue("previewHeight"));
        assertTrue(served(media.getString("previewUrl")).length > 0);
    }

    @Test
    public void messagesAreRecalledCopiedForwardedAndAFriendRequestResent() throws Exception {
        MainActivity main = main("甲");
        JSONObject b = friend("Bob"), c = friend("陈");
        say(c, uid(), false, "早");
        ChatActivity.startFriendActivity(main, id(b), "Bob", false, 0);
        ChatActivity chat = next(main);

        type(chat, "发错了");
        JSONObject wrong = arrived(uid(), "to", id(b), "text");
        waitFor(() -> kept(id(b), 1).get(0).sendStatus == ChatMsg.SendStatus_Success);
        act(bubble(chat, ChatMsg.MsgType_Text), "撤回");
        toast("成功撤回消息");
        assertEquals(null, store().get("message", wrong.getLongValue("msgId")));
        assertTrue(conversations(b).isEmpty() && kept(id(b), 1).isEmpty());

        type(chat, "明天开会");
        waitFor(() -> kept(id(b), 1).size() == 1 && kept(id(b), 1).get(0).sendStatus == ChatMsg.SendStatus_Success);
        act(bubble(chat, ChatMsg.MsgType_Text), "复制");
        toast("已复制到系统剪贴板");
        assertEquals("明天开会", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        act(bubble(chat, ChatMsg.MsgType_Text), "转发");
        ForwardActivity forward = AppDriver.turn(next(chat)); // the device turned: it still forwards the message
        ListView rows = forward.findViewById(R.id.list);
        shows(forward, "Bob\n陈");
        click(rows, "陈");
        forward.submit(null);
        toast("转发成功");
        assertEquals("明天开会", arrived(uid(), "to", id(c), "text").getString("text"));
        assertEquals("明天开会", kept(id(c), 1).get(0).text);

        JSONObject d = friend("Dan");
        api(d.getString("newSid"), "/user/friend/delete/v1", new JSONObject().fluentPut("friendId", uid()));
        ChatActivity.startFriendActivity(main, id(d), "Dan", false, 0);
        ChatActivity stranger = next(main);
        type(stranger, "在吗");
        confirm(null);
        confirm(null);
        toast("好友请求已发出等待对方回复");
        JSONObject invite = api(d.getString("newSid"), "/user/friend/invite/list/v1", new JSONObject()).getJSONArray("list").getJSONObject(0);
        assertEquals("你好， 我是甲", invite.getString("checkInfo"));
        assertTrue(texts(stranger).contains("失败"));
        assertTrue(store().find("message", m -> m.getLongValue("to") == id(d)).isEmpty());
    }

    @Test
    public void aMessageTheFriendRecallsLeavesTheOpenChat() throws Exception {
        MainActivity main = main("甲");
        Device.running(MainActivity.class);
        ServiceController<PushService> push = push();
        JSONObject b = friend("Bob");
        ChatActivity.startFriendActivity(main, id(b), "Bob", false, 0);
        ChatActivity chat = next(main);
        Device.running(ChatActivity.class);
        say(b, uid(), false, "发错了");
        shows(chat, "发错了");
        api(b.getString("newSid"), "/message/undo/v1", new JSONObject().fluentPut("msgId", arrived(id(b), "to", uid(), "text").getLongValue("msgId")));
        shows(chat, "Bob撤回消息");
        assertFalse(texts(chat).contains("发错了"));
        assertEquals(List.of("Bob撤回消息"), kept(id(b), 1).stream().map(m -> m.tip).collect(Collectors.toList()));
        push.destroy();
    }

    @Test
    public void receivedContentOpensInItsViewer() throws Exception {
        MainActivity main = main("甲");
        ServiceController<PushService> push = push();
        JSONObject b = friend("Bob");
        AppDriver.server().putFile("site.png", png());
        AppDriver.server().putFile("pour.mp4", new byte[]{1, 2, 3});
        AppDriver.server().putFile("plan.pdf", new byte[]{4});
        AppDriver.server().putFile("voice.wav", new byte[]{5, 6});
        send(b, "/message/sendImg/v1", new JSONObject().fluentPut("fileId", "site.png").fluentPut("width", 40).fluentPut("height", 30)
                .fluentPut("imgAudioId", "voice.wav").fluentPut("imgAudioTime", 2000), uid(), false);
        send(b, "/message/sendMedia/v1", new JSONObject().fluentPut("fileId", "pour.mp4").fluentPut("previewId", "site.png"), uid(), false);
        send(b, "/message/sendFile/v1", new JSONObject().fluentPut("fileId", "plan.pdf").fluentPut("fileName", "plan.pdf"), uid(), false);
        send(b, "/message/sendLocation/v1", new JSONObject().fluentPut("title", "工地").fluentPut("location", "一号路")
                .fluentPut("latitude", 31.2).fluentPut("longitude", 121.5), uid(), false);
        send(b, "/message/sendUserCard/v1", new JSONObject().fluentPut("cardId", id(b)), uid(), false);
        send(b, "/message/sendAudio/v1", new JSONObject().fluentPut("fileId", "voice.wav").fluentPut("time", 2000), uid(), false);
        waitFor(() -> kept(id(b), 1).size() == 6);
        resume(main);
        shows(main, "[语音]");
        click(chats(main), "[语音]");
        ChatActivity chat = next(main);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bubble(chat, ChatMsg.MsgType_Image).performClick();
        assertTrue(next(chat) instanceof ImageViewActivity);
        waitFor(() -> com.obratra.app.util.AudioService.isPlaying()); // the picture's voice, once fetched
        com.obratra.app.util.AudioService.stop();
        bubble(chat, ChatMsg.MsgType_Video).performClick();
        Intent video = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertArrayEquals(new byte[]{1, 2, 3}, served(video.getStringExtra("videoUrl")));
        bubble(chat, ChatMsg.MsgType_File).performClick();
        Intent file = shadowOf(chat).getNextStartedActivity();
        assertEquals(FileDownActivity.class.getName() + "|plan.pdf", file.getComponent().getClassName() + "|" + file.getStringExtra("fileName"));
        assertArrayEquals(new byte[]{4}, served(file.getStringExtra("fileUrl")));
        bubble(chat, ChatMsg.MsgType_Location).performClick();
        assertEquals(MapViewActivity.class.getName(), started(chat));
        bubble(chat, ChatMsg.MsgType_Friend).performClick();
        Intent card = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserCardActivity.class.getName() + "|" + id(b), card.getComponent().getClassName() + "|" + card.getLongExtra("friendId", 0));

        ChatMsg voice = kept(id(b), 1).get(5);
        assertEquals(0, voice.audioIsReaded);
        bubble(chat, ChatMsg.MsgType_Audio).performClick();
        waitFor(() -> ChatMsg.getMsg(voice.getId()).audioIsReaded == 1 && com.obratra.app.util.AudioService.isPlaying());
        assertArrayEquals(new byte[]{5, 6}, Files.readAllBytes(new File(Constants.url2LocalAudioUrl(chat, voice.audioUrl)).toPath()));
        push.destroy();
    }

    @Test
    public void forwardTargetsArePickedFromContactsAndGroups() throws Exception {
        MainActivity main = main("甲");
        JSONObject b = friend("Bob"), c = friend("陈");
        long groupId = group(b);
        ChatActivity.startFriendActivity(main, id(b), "Bob", false, 0);
        ChatActivity chat = next(main);
        type(chat, "图纸到了");
        waitFor(() -> kept(id(b), 1).size() == 1 && kept(id(b), 1).get(0).sendStatus == ChatMsg.SendStatus_Success);

        act(bubble(chat, ChatMsg.MsgType_Text), "转发");
        ForwardActivity forward = next(chat);
        forward.fromContact(null);
        SelectPeopleActivity people = next(forward);
        tick(people, "Bob");
        tick(people, "陈");
        people.ok(null);
        toast("转发成功");
        assertEquals("图纸到了", arrived(uid(), "to", id(c), "text").getString("text"));
        assertTrue(conversations(null).stream().noneMatch(row -> "msgGroup".equals(row.getString("type")))); // a forward to two is no mass send

        act(bubble(chat, ChatMsg.MsgType_Text), "转发");
        ForwardActivity again = next(chat);
        again.fromGroup(null);
        SelectGroupActivity groups = next(again);
        ListView list = groups.<JSwipeListView>findViewById(R.id.list).getListView();
        shows(groups, "甲、Bob");
        click(list, "甲、Bob");
        groups.ok(null);
        toast("转发成功");
        assertEquals("图纸到了", arrived(uid(), "groupId", groupId, "text").getString("text"));
        assertEquals("甲、Bob", kept(groupId, 2).get(0).groupName);
        assertEquals("图纸到了", conversations(b).get(0).getString("text"));
    }

    @Test
    public void massSendReachesEachTargetAndKeepsItsHistory() throws Exception {
        MainActivity main = main("甲");
        JSONObject b = friend("Bob"), c = friend("陈");
        say(b, uid(), false, "在");
        say(c, uid(), false, "在");
        menu(main, "群发消息");
        ForwardActivity forward = next(main);
        ListView rows = forward.findViewById(R.id.list);
        shows(forward, "陈\nBob");
        click(rows, "Bob");
        click(rows, "陈");
        forward.submit(null);
        BroadcastChatActivity broadcast = next(main);
        assertTrue(texts(broadcast).contains("陈; Bob; "));
        ((EditText) broadcast.findViewById(R.id.input)).setText("明天停工");
        broadcast.findViewById(R.id.send).performClick();
        waitFor(broadcast::isFinishing);
        for (JSONObject user : List.of(b, c)) {
            assertEquals("明天停工", arrived(uid(), "to", id(user), "text").getString("text"));
            assertEquals("明天停工", conversations(user).get(0).getString("text"));
        }

        resume(main);
        JListView list = chats(main);
        shows(main, "群发消息");
        click(list, "群发消息");
        BroadcastActivity history = next(main);
        shows(history, "明天停工");
        find(history.getWindow().getDecorView(), TextView.class, "陈; Bob; ").performClick();
        BroadcastChatActivity resend = next(history);
        assertEquals(2, com.alibaba.fastjson.JSON.parseArray(resend.getIntent().getStringExtra("toArray")).size());
    }

    @Test
    public void searchFindsChatHistoryAndOpensTheChatAtIt() throws Exception {
        MainActivity main = main("甲");
        JSONObject b = friend("Bob");
        main.search(null);
        SearchActivity search = next(main);
        ((EditText) search.findViewById(R.id.searchContent)).setText("图纸");
        search.search(null);
        toast("找不到聊天记录");

        ChatActivity.startFriendActivity(main, id(b), "Bob", false, 0);
        ChatActivity chat = next(main);
        type(chat, "图纸到了");
        type(chat, "明天开会");
        waitFor(() -> kept(id(b), 1).size() == 2);
        search.search(null);
        JListView found = search.findViewById(R.id.list);
        waitFor(() -> found.getChildCount() == 1);
        assertTrue(texts(search).contains("图纸到了"));
        click(found, "图纸到了");
        ChatActivity at = next(search);
        assertEquals(kept(id(b), 1).get(0).getId().longValue(), at.getIntent().getLongExtra("goToMsgId", 0));
        shows(at, "图纸到了\t\n明天开会");
    }

    @Test
    public void groupChatStartsFromThePlusMenuAndMentionsMembers() throws Exception {
        MainActivity main = main("甲");
        Device.running(MainActivity.class);
        ServiceController<PushService> push = push();
        JSONObject b = friend("Bob"), c = friend("陈");
        menu(main, "发起群聊");
        SelectPeopleActivity people = next(main);
        tick(people, "Bob");
        tick(people, "陈");
        people.ok(null);
        ChatActivity chat = next(main);
        Device.running(ChatActivity.class);
        long groupId = chat.getIntent().getLongExtra("chatId", 0);
        assertEquals("甲、Bob、陈", ((TextView) chat.findViewById(R.id.actionbar_title)).getText().toString());

        EditText input = edit(chat).findViewById(R.id.input);
        input.append("@");
        SelectPeopleActivity members = next(chat);
        tick(members, "Bob");
        members.ok(null);
        input.append("看图纸");
        edit(chat).findViewById(R.id.send).performClick();
        assertEquals("\u0001@Bob \u0000看图纸", arrived(uid(), "groupId", groupId, "text").getString("text"));
        for (JSONObject user : List.of(b, c)) {
            JSONObject row = conversations(user).get(0);
            assertEquals("group|甲、Bob、陈|1", row.getString("type") + "|" + row.getString("targetName") + "|" + row.getIntValue("count"));
        }

        say(b, groupId, true, "@甲 收到");
        shows(chat, "Bob\n@甲 收到");
        ChatMsg got = kept(groupId, 2).get(1);
        assertEquals(1, got.remind);
        ListView list = chat.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RenderData) list.getAdapter().getItem(i)).chatMsg == null || ((RenderData) list.getAdapter().getItem(i)).chatMsg.sender != id(b)) continue;
            list.getAdapter().getView(i, null, list).findViewById(R.id.headPanel).performLongClick();
        }
        waitFor(() -> input.getText().toString().equals("\u0001@Bob \u0000"));
        push.destroy();
    }

    @Test
    public void groupSettingsRenameMuteAddRemoveClearAndLeave() throws Exception {
        MainActivity main = main("甲");
        JSONObject b = friend("Bob"), c = friend("陈");
        long groupId = group(b);
        say(b, groupId, true, "大家好");
        main.openContact(null);
        ContactActivity contact = next(main);
        View header = find(contact.getWindow().getDecorView(), TextView.class, "我的群聊");
        while (!(header.getParent() instanceof ListView)) header = (View) header.getParent();
        header.performClick();
        GroupListActivity groups = next(contact);
        ListView list = groups.<JSwipeListView>findViewById(R.id.list).getListView();
        shows(groups, "甲、Bob");
        click(list, "甲、Bob");
        ChatActivity chat = next(groups);
        chat.openInfo(null);
        GroupCardActivity card = next(chat);
        shows(card, "甲\nBob\n+\n添加\n-\n移除\n群聊名称\n甲、Bob");

        card.updateGroupName(null);
        PropertySetActivity name = AppDriver.turn(next(card)); // the device turned: it still answers the card
        ((EditText) name.findViewById(R.id.value)).setText("项目部");
        name.submit(null);
        toast("修改成功");
        card.updateNickname(null);
        PropertySetActivity nick = next(card);
        ((EditText) nick.findViewById(R.id.value)).setText("老甲");
        nick.submit(null);
        shows(card, "老甲\nBob\n+\n添加\n-\n移除\n群聊名称\n项目部\n我在本群的昵称\n老甲");
        Switch mute = find(card.getWindow().getDecorView(), Switch.class, "消息免打扰");
        mute.performClick();
        waitFor(() -> {
            try {
                return !conversations(null).get(0).getBooleanValue("notify");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("项目部", conversations(b).get(0).getString("targetName"));

        ((View) find(card.getWindow().getDecorView(), TextView.class, "添加").getParent()).performClick();
        SelectPeopleActivity add = next(card);
        shows(add, "陈");
        assertFalse(texts(add).contains("Bob"));
        tick(add, "陈");
        add.ok(null);
        toast("添加成功");
        shows(card, "Bob\n陈\n+\n添加");

        ((View) find(card.getWindow().getDecorView(), TextView.class, "移除").getParent()).performClick();
        GroupMemberActivity remove = AppDriver.turn(next(card));
        ListView members = remove.<JSwipeListView>findViewById(R.id.list).getListView();
        shows(remove, "Bob\n陈");
        click(members, "Bob");
        remove.ok(null);
        shows(card, "老甲\n陈\n+\n添加");
        assertTrue(conversations(b).isEmpty());

        card.clearRecord(null);
        confirm(null);
        toast("删除成功");
        assertTrue(conversations(null).isEmpty() && kept(groupId, 2).isEmpty());

        card.delete(null);
        confirm(null);
        toast("成功退出群组");
        assertTrue(api(c.getString("newSid"), "/user/group/list/v1", new JSONObject()).getJSONArray("list").isEmpty());
    }

    @Test
    public void messagesToAGroupLeftFailAsNotAMember() throws Exception {
        MainActivity main = main("甲");
        JSONObject b = friend("Bob");
        long groupId = api(b.getString("newSid"), "/group/add/v1", new JSONObject().fluentPut("userIdArray", List.of(uid())))
                .getJSONObject("object").getLongValue("groupId");
        ChatActivity.startGroupActivity(main, groupId, "Bob、甲", false, 0, 0);
        ChatActivity chat = next(main);
        type(chat, "一");
        waitFor(() -> kept(groupId, 2).size() == 1 && kept(groupId, 2).get(0).sendStatus == ChatMsg.SendStatus_Success);

        api(b.getString("newSid"), "/group/user/delete/v1", new JSONObject().fluentPut("groupId", groupId).fluentPut("userIdArray", List.of(uid())));
        type(chat, "二");
        toast("你不是群组成员");
        waitFor(() -> kept(groupId, 2).get(1).sendStatus == ChatMsg.SendStatus_Failed);
        assertEquals(1, store().find("message", m -> m.getLongValue("groupId") == groupId).size());
        assertTrue(conversations(null).isEmpty());
        assertEquals("一", conversations(b).get(0).getString("text"));
    }

    static List<String> titles(JListView list) {
        return list.getAdapter().getData().stream().map(i -> i.viewData.getString("title")).collect(Collectors.toList());
    }

    @Test
    public void blogMessagesAreListedOpenedDeletedAndCleared() throws Exception {
        MainActivity main = main("甲");
        long other = store().add("blog", "blogId", new JSONObject().fluentPut("name", "公司公告")).getLongValue("blogId");
        store().add("blogMessage", "appId", new JSONObject().fluentPut("blogId", other).fluentPut("userId", uid()).fluentPut("title", "年会"));
        long blogId = store().add("blog", "blogId", new JSONObject().fluentPut("name", "工程资讯")).getLongValue("blogId");
        String[] titles = {"规范更新", "安全月", "质量月"};
        for (int i = 0; i < titles.length; i++) {
            store().add("blogMessage", "appId", new JSONObject().fluentPut("blogId", blogId).fluentPut("userId", uid())
                    .fluentPut("title", titles[i]).fluentPut("contentUrl", "https://example.org/blog/" + i).fluentPut("bannerUrl", "site.png"));
        }
        resume(main);
        JListView list = chats(main);
        shows(main, "工程资讯");
        assertTrue(texts(main).matches("(?s).*工程资讯\n[^\n]+\n质量月\n3\n.*"));
        click(list, "质量月");
        BlogListActivity blog = next(main);
        JListView items = blog.findViewById(R.id.list);
        waitFor(() -> titles(items).equals(List.of("质量月", "安全月", "规范更新")));
        assertTrue(texts(blog), texts(blog).matches("(?s)返回\n工程资讯\n删除\n[^\n]+\n质量月\n查看详情\n.*"));
        assertEquals(0, conversations(null).get(0).getIntValue("count"));

        longClick(items, "安全月");
        click(items, "安全月");
        blog.clear(null);
        confirm(null);
        toast("删除完成");
        waitFor(() -> titles(items).equals(List.of("质量月", "规范更新")));
        click(items, "质量月");
        assertTrue(shadowOf(blog).getNextStartedActivity().toUri(0).contains("https://example.org/blog/2"));

        blog.clear(null);
        confirm(null);
        waitFor(() -> titles(items).isEmpty());
        assertEquals(List.of("公司公告"), conversations(null).stream().map(c -> c.getString("targetName")).collect(Collectors.toList()));
    }

    @Test
    public void sharedImageAndFileGoToTheChosenChats() throws Exception {
        MainActivity main = main("甲");
        JSONObject b = friend("Bob"), c = friend("陈");
        say(b, uid(), false, "发我照片");
        File picture = file("site.png", png()), plan = file("plan.pdf", new byte[]{7}), own = new File(main.getFilesDir(), "secret.db");
        Files.write(own.toPath(), new byte[]{8});

        SystemShareActivity share = Robolectric.buildActivity(SystemShareActivity.class, shared("image/png", picture)).setup().get();
        ListView list = share.findViewById(R.id.list);
        shows(share, "Bob");
        click(list, "Bob");
        toast("分享成功");
        assertArrayEquals(png(), served(arrived(uid(), "to", id(b), "img").getString("url")));
        assertEquals(ChatMsg.MsgType_Image, kept(id(b), 1).get(0).msgType);

        SystemShareActivity file = Robolectric.buildActivity(SystemShareActivity.class, shared("application/pdf", plan)).setup().get();
        file.fromContact(null);
        SelectPeopleActivity people = next(file);
        tick(people, "陈");
        toast("分享成功");
        JSONObject doc = arrived(uid(), "to", id(c), "file");
        assertEquals("plan.pdf", doc.getString("fileName"));
        assertArrayEquals(new byte[]{7}, served(doc.getString("url")));

        // To a group: a tap on it in the group picker sends the file there.
        long groupId = group(b, c);
        SystemShareActivity toGroup = Robolectric.buildActivity(SystemShareActivity.class, shared("application/pdf", plan)).setup().get();
        toGroup.fromGroup(null);
        SelectGroupActivity groups = next(toGroup);
        shows(groups, "甲、Bob、陈");
        click(groups.<JSwipeListView>findViewById(R.id.list).getListView(), "甲、Bob、陈");
        toast("分享成功");
        assertTrue(groups.isFinishing());
        assertEquals("plan.pdf", arrived(uid(), "groupId", groupId, "file").getString("fileName"));

        SystemShareActivity refused = Robolectric.buildActivity(SystemShareActivity.class, shared("application/octet-stream", own)).setup().get();
        assertTrue(refused.isFinishing());
    }
}
