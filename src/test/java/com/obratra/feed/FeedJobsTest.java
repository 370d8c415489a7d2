/*
 * Robolectric tests that drive the app from a signed-in main screen into the news, video show and
 * contest entry screens, and check what those screens list, toast and open. Each test first seeds
 * the fake server that AppDriver.server() exposes, either directly in its store or through API
 * calls made as other registered users. It then signs in through main, opens a discover module,
 * and acts through the screens' own public handlers and list rows. The helpers find the list on
 * the pager's visible page, read each row's viewData, tap rows or parts of rows, and read the
 * web-app URL of the next started activity. Most UI actions are followed by idling the main looper
 * or by waitFor, so posted work and server replies land before anything is asserted.
 */
package com.obratra.feed;

import static com.obratra.AppDriver.next;
import static com.obratra.AppDriver.server;
import static com.obratra.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.MutableContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.Device;
import com.obratra.R;
import com.obratra.app.util.UserService;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.im.main.MainActivity;
import com.obratra.active.ActiveShowActivity;
import com.obratra.active.ActiveShowCreateActivity;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.VideoRecordActivity;
import com.obratra.news.NewsActivity;
import com.obratra.server.Store;
import com.obratra.show.ShowActivity;
import com.obratra.show.ShowCreateActivity;
import com.obratra.webapp.Webapp;
import com.valretro.common.util.KeyValueUtil;
import com.webapp.activity.WebappActivity;
import com.webapp.bridge.JsBridge;
import com.webapp.core.WebappView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Industry news, the video show and the project-show contest entries, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    @Test
    public void newsByCategoryAndSubscriptions() throws Exception {
        MainActivity main = main("读者");
        JSONObject account = server().store.add("newsAccount", "accountId", new JSONObject().fluentPut("name", "路桥周刊"));
        long accountId = account.getLongValue("accountId");
        // Subscribing the signed-in user to this account is what lets the post appear again under
        // 订阅 further down.
        server().store.add("newsSubscription", "subscriptionId", new JSONObject().fluentPut("userId", UserService.getUid(main)).fluentPut("accountId", accountId));
        JSONObject posted = server().store.add("news", "newsId", new JSONObject().fluentPut("accountId", accountId)
                .fluentPut("category", "行业").fluentPut("title", "跨江大桥合龙").fluentPut("readNum", 100000).fluentPut("infoUrl", "http://news.example/2"));

        NewsActivity news = next(openDiscover(main, "gongchengtoutiao"));
        waitFor(() -> page(news) != null && !page(news).getAdapter().isEmpty());
        // This test does not add either of these titles, so they come from data the server already
        // holds.
        assertEquals(List.of("冬期施工混凝土养护", "城市更新项目全面开工"), titles(page(news)));

        pick(news, "行业");
        waitFor(() -> titles(page(news)).size() == 2);
        // In 行业 the post added above comes first, followed by the other entry of that category.
        assertEquals(List.of("跨江大桥合龙", "建筑业产值稳步增长"), titles(page(news)));
        assertTrue(AppDriver.texts(news).contains("跨江大桥合龙\n路桥周刊\n阅读 \n10万+\n原文"));
        // Reads of 100000 and more show as 10万+; only news with an original shows 原文.
        assertEquals("860", item(page(news), 1).getString("readNum"));
        // Row 1 has a read count of 860, below the 10万+ threshold, and no original link, so its
        // hasInfoUrl flag is false.
        assertFalse(item(page(news), 1).getBooleanValue("hasInfoUrl"));
        click(page(news), 0);
        // Tapping row 0 opens the web-app news page for the id the store gave the post.
        assertEquals("news?id=" + posted.getLongValue("newsId"), opened(news));

        pick(news, "订阅");
        waitFor(() -> titles(page(news)).size() == 1);
        assertEquals(List.of("跨江大桥合龙"), titles(page(news)));
        // The subscription tab lists only news from subscribed accounts, with the account name
        // shown next to 订阅号.
        assertTrue(AppDriver.texts(news).contains("路桥周刊\n订阅号"));
    }

    @Test
    public void uploadedVideoShowsInTheShow() throws Exception {
        JSONObject other = AppDriver.register(AppDriver.newMobile(), "老王");
        server().putFile("v-other.mp4", new byte[]{9});
        // The file is placed on the server before the video is added, so the other user's entry
        // has real content to point at.
        AppDriver.api(other.getString("newSid"), "/act/show/add/v2", new JSONObject().fluentPut("title", "塔吊安装").fluentPut("fileId", "v-other.mp4"));
        MainActivity main = main("拍客");
        // The media store as an app targeting SDK 28 sees it: an entry takes the file path the app chooses
        // (Robolectric's own media store refuses that path, as newer targets do).
        Device.Provider media = Device.Provider.serve(MediaStore.AUTHORITY, null);
        ShowActivity show = next(openDiscover(main, "gongchengxiu"));
        waitFor(() -> page(show) != null && !page(show).getAdapter().isEmpty());
        // The create button lives inside row 0 of the list, so it is reached by building that
        // row's view.
        partClick(page(show), 0, R.id.createShow);
        ShowCreateActivity create = next(show);

        // selectVideo opens a choice dialog, and item 0 leads to the video recording screen.
        create.selectVideo(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        VideoRecordActivity record = AppDriver.turn(next(create)); // the device turned: it still hands the video back
        camera(record, media, new byte[]{1, 2, 3, 4});
        // The latest dialog is the one shown while the recording is handled, and the test waits
        // for it to close before submitting.
        Dialog working = ShadowDialog.getLatestDialog();
        waitFor(() -> !working.isShowing());
        // A submit without a title is refused with a toast, and the screen stays open.
        create.submit(null);
        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        ((TextView) create.findViewById(R.id.title)).setText("基坑支护");
        create.submit(null);
        waitFor(create::isFinishing);
        assertEquals("你的作品成功提交审核", ShadowToast.getTextOfLatestToast());

        ((ViewPager) show.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Page 1 lists the new video first, ahead of the other user's one.
        waitFor(() -> titles(page(show)).size() >= 2);
        assertEquals(List.of("基坑支护", "塔吊安装"), titles(page(show)).subList(0, 2));
        JSONObject mine = page(show).getAdapter().getData().get(0).viewData;
        assertEquals("拍客", mine.getJSONObject("owner").getString("nickName"));
        // The served video holds exactly the four bytes the camera wrote, and a thumbnail image is
        // served beside it.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, fetch(mine.getString("videoUrl")));
        assertTrue(fetch(mine.getString("videoImageUrl")).length > 0);
    }

    @Test
    public void votesRankVideosAndPlaysCountAsReads() throws Exception {
        JSONObject a = AppDriver.register(AppDriver.newMobile(), "甲");
        JSONObject b = AppDriver.register(AppDriver.newMobile(), "乙");
        // Two users each add a video, and b then votes for a's older one.
        long liked = AppDriver.api(a.getString("newSid"), "/act/show/add/v2", new JSONObject().fluentPut("title", "钢筋绑扎")).getLongValue("showId");
        long newer = AppDriver.api(b.getString("newSid"), "/act/show/add/v2", new JSONObject().fluentPut("title", "模板支设")).getLongValue("showId");
        AppDriver.api(b.getString("newSid"), "/act/show/vote/v2", new JSONObject().fluentPut("showId", liked));
        MainActivity main = main("观众");
        ShowActivity show = next(openDiscover(main, "gongchengxiu"));
        // More than two rows are needed because row 0 is a header rather than a video.
        waitFor(() -> titles(page(show)).size() > 2);
        JSwipeListView list = page(show);
        // 推荐 ranks by votes: the older video that has a vote comes first, and its owner leads the header.
        assertEquals(List.of("钢筋绑扎", "模板支设"), titles(list).subList(1, 3));
        assertEquals("甲", item(list, 0).getString("nickName0"));

        // One vote a user: the count is the server's, and a second tap sends nothing.
        partClick(list, 2, R.id.vote);
        // The vote goes to row 2, the newer video, and the test waits for the server's count of 1
        // to show.
        waitFor(() -> item(list, 2).getIntValue("likeNum") == 1);
        partClick(list, 2, R.id.vote);
        // Idling runs whatever the second tap posted before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("你已经投过票了", ShadowToast.getTextOfLatestToast());

        // The video that played over 5 s counts a read once the next one starts; one cut short counts none.
        play(list, 1);
        // Sleeping 5100 ms keeps row 1 playing 100 ms past the 5 s mark.
        Thread.sleep(5100);
        play(list, 2);
        // Returning to row 1 cuts row 2 short, so only the first video gains a read.
        play(list, 1);
        Store store = server().store;
        waitFor(() -> store.get("show", liked).getIntValue("readNum") == 1);
        assertEquals(0, store.get("show", newer).getIntValue("readNum"));
    }

    private static JSONObject item(JSwipeListView list, int position) {
        // Adapter positions count the header row, so in the show list position 0 is the header.
        return list.getAdapter().getData().get(position).viewData;
    }

    /** Scrolls the list so that the row at that position plays, as the screen's scroll listener picks it. */
    private static void play(JSwipeListView list, int position) {
        ListView view = list.getListView();
        // The listener gets firstVisibleItem = position - 1 and two visible rows; for position 2
        // that puts rows 1 and 2 on screen.
        shadowOf(view).getOnScrollListener().onScroll(view, position - 1, 2, view.getCount());
        // The adapter then builds a fresh view for that row, and idling runs the work that the
        // scroll and the view posted.
        list.getAdapter().getView(position, null, view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contestEntryOpenedFromTheShowPages() throws Exception {
        JSONObject other = AppDriver.register(AppDriver.newMobile(), "老李");
        // A v1 entry carries a cover id and an array of content blocks, here one text block.
        AppDriver.api(other.getString("newSid"), "/act/show/add/v1", new JSONObject().fluentPut("title", "桥梁工程")
                .fluentPut("coverId", "c-other.png").fluentPut("contentArray", List.of(Map.of("type", "text", "text", "简介"))));
        MainActivity main = main("参赛者");
        ShowActivity show = next(openDiscover(main, "gongchengxiu"));
        show.openMyVideo(null);
        // Opening my videos shows a web-app page, and later steps run scripts on that page.
        WebappActivity page = next(show);

        script(page, "createProjectShow");
        ActiveShowCreateActivity create = next(page);
        byte[] cover = {7, 7}; // a picture in the device's gallery
        // One picture is put in the gallery through the media store, with a name, a MIME type and
        // a size.
        Device.file(create, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cover, MediaStore.MediaColumns.DISPLAY_NAME, "site.png",
                MediaStore.MediaColumns.MIME_TYPE, "image/png", MediaStore.MediaColumns.SIZE, cover.length);
        create.selectCover(null);
        ImageChooserActivity chooser = next(create);
        // The grid shows two cells for one gallery picture, and cell 1 is the picture that gets
        // tapped.
        waitFor(() -> ((GridView) chooser.findViewById(R.id.grid)).getCount() == 2);
        click((GridView) chooser.findViewById(R.id.grid), 1);
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) create.findViewById(R.id.title)).setText("隧道工程");
        // Tapping add and then addText adds a text block, whose field is txt.
        create.findViewById(R.id.add).performClick();
        create.findViewById(R.id.addText).performClick();
        ((TextView) create.findViewById(R.id.txt)).setText("全长两公里");
        create.submit(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "确定要提交参赛吗?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Confirming the dialog submits the entry, then opens the web app's checking page and
        // shows the toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("checking", opened(create));
        assertEquals("你的作品成功提交审核", ShadowToast.getTextOfLatestToast());

        script(page, "openProjectShow");
        ActiveShowActivity entries = next(page);
        JSwipeListView list = entries.findViewById(R.id.list);
        // At least three rows are needed: the header plus the two entries, newest first.
        waitFor(() -> list.getAdapter().getCount() >= 3);
        assertEquals(List.of("隧道工程", "桥梁工程"), titles(list).subList(1, 3));
        JSONObject mine = list.getAdapter().getData().get(1).viewData;
        assertArrayEquals(cover, fetch(mine.getString("coverUrl")));
        assertEquals("全长两公里", mine.getJSONArray("contentArray").getJSONObject(0).getString("text"));
        String shown = AppDriver.texts(entries);
        // The assertion message prints the screen text when either nickname is missing.
        assertTrue(shown, shown.contains("参赛者\n") && shown.contains("老李\n"));
        click(list, 1);
        // Tapping row 1 opens the info page for that show id, with index=1 in the URL.
        assertEquals("info?showId=" + mine.getLongValue("showId") + "&index=1", opened(entries));
    }

    /** Runs, as a page's script does, PlusNative.execute of a web-app container on the activity's page. */
    private static void script(WebappActivity page, String method) {
        // A web-app view built for the activity gets a web view with the PlusNative interface
        // registered on it, so the bridge can be fetched from its shadow.
        WebappView view = new WebappView(new MutableContextWrapper(page));
        view.setActivity(page);
        JsBridge bridge = (JsBridge) shadowOf(view.getWebView()).getJavascriptInterface("PlusNative");
        // The bridge receives the same JSON a page script would send: the method name and an empty
        // param object.
        bridge.execute(new JSONObject().fluentPut("method", method).fluentPut("param", new JSONObject()).toJSONString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes the server serves at a file URL. */
    private static byte[] fetch(String url) throws Exception {
        // Everything after "/file/" (six characters) is the file id; for example
        // ".../file/v-other.mp4" gives "v-other.mp4".
        return server().file(url.substring(url.indexOf("/file/") + 6));
    }

    /**
     * Plays the camera app: writes a 2 s 320x240 recording to the file the media store entry names (its
     * frame is what the device's decoder reads from it), and hands back OK.
     */
    private static void camera(Activity activity, Device.Provider media, byte[] bytes) throws Exception {
        // This is the pending start-for-result request that the recording screen made.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The path is the DATA value of the entry the app inserted into the served media store.
        String path = media.inserted.getAsString(MediaStore.MediaColumns.DATA);
        Files.write(Paths.get(path), bytes);
        Device.video(path, 320, 240);
        // The OK result is delivered to that same request, with an empty intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
    }

    /**
     * A signed-in main screen whose web-app package list is in place (the container opens only the web
     * apps that list names).
     */
    private static MainActivity main(String nickName) throws Exception {
        MainActivity main = AppDriver.main(nickName);
        // The list is written only when absent, so a value already stored is kept.
        if (KeyValueUtil.getString(Webapp.WebappVersionListKey, null) == null) {
            KeyValueUtil.put(Webapp.WebappVersionListKey, "{\"https://c.sitehub.example/\":1}");
        }
        return main;
    }

    /** Opens the discover panel from the main screen and taps its module of that appName. */
    private static Activity openDiscover(MainActivity main, String appName) {
        // The discover panel is opened only after the main_module_provider key has a value.
        waitFor(() -> KeyValueUtil.getString("main_module_provider", null) != null);
        main.openBottomDialog(null);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup module = main.findViewById(R.id.module);
        for (int i = 0; i < module.getChildCount(); i++) {
            // Each module view is tagged with a JSONObject, and every child whose appName matches
            // is clicked.
            if (appName.equals(((JSONObject) module.getChildAt(i).getTag()).getString("appName"))) {
                module.getChildAt(i).performClick();
            }
        }
        // Returning main lets next(...) pick up the activity the click started.
        return main;
    }

    /** Picks a category through the screen's own category switcher. */
    private static void pick(NewsActivity news, String category) {
        // openDownMenu shows a dialog whose grid holds one text view per category, and any cell
        // whose text matches is clicked.
        news.openDownMenu(null);
        ViewGroup grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (category.equals(((TextView) grid.getChildAt(i)).getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the page the pager shows. */
    private static JSwipeListView page(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The visible page is the child whose left edge equals the pager's scroll x; after
            // setCurrentItem(1) on a pager of width W, that is the child at left W.
            if (child.getLeft() == pager.getScrollX()) {
                return child.findViewById(R.id.list);
            }
        }
        // This is null when no child matches, which is why callers wait for a non-null page.
        return null;
    }

    private static List<String> titles(JSwipeListView list) {
        List<String> titles = new ArrayList<>();
        // A null list yields an empty list of titles, so waitFor conditions can be checked before
        // the page exists.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getData().get(i).viewData.getString("title"));
        }
        return titles;
    }

    /** Taps the view of that id in the list's row at that position. */
    private static void partClick(JSwipeListView list, int position, int id) {
        // The tap goes to a freshly built view for the row, not to the one on screen.
        list.getAdapter().getView(position, null, list.getListView()).findViewById(id).performClick();
    }

    /** Taps the list's row at that adapter position. */
    private static void click(JSwipeListView list, int position) {
        click(list.getListView(), position);
    }

    private static void click(AbsListView view, int position) {
        // List views count header views in their positions, while adapter positions do not; with
        // one header, position 1 becomes 2. A GridView adds nothing.
        int at = position + (view instanceof ListView ? ((ListView) view).getHeaderViewsCount() : 0);
        // The computed position is passed both as the position and as the id.
        view.performItemClick(view.getAdapter().getView(at, null, view), at, at);
    }

    /** The web page the activity opened in the web-app container, as the part after the web app's "#/". */
    private static String opened(Activity from) {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(WebappActivity.class.getName(), started[0].getComponent().getClassName());
        String url = started[0].getStringExtra("url");
        // Only the part after "#/" is returned; for example "...#/news?id=5" gives "news?id=5".
        return url.substring(url.indexOf("#/") + 2);
    }
}
