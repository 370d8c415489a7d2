/*
 * Robolectric end-to-end tests that drive the company screens into each picker and viewer through
 * AppDriver and the shared CompanyJobsTest helpers. They check both what the screens show and what
 * the server stored. Each test creates its own users and company and puts files into the media
 * store through Device. It then follows the app from screen to screen: next catches each started
 * Intent and brings its activity up, and turn often recreates that activity to prove it survives a
 * device rotation. Native graphics mode keeps drawn pixel colours, so edited pictures can be
 * checked by colour.
 */
package com.obratra.company;

import static com.obratra.AppDriver.choose;
import static com.obratra.AppDriver.confirm;
import static com.obratra.AppDriver.next;
import static com.obratra.AppDriver.texts;
import static com.obratra.AppDriver.waitFor;
import static com.obratra.company.CompanyJobsTest.ask;
import static com.obratra.company.CompanyJobsTest.date;
import static com.obratra.company.CompanyJobsTest.field;
import static com.obratra.company.CompanyJobsTest.pick;
import static com.obratra.company.CompanyJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.obratra.app.comp.MapActivity;
import com.obratra.app.comp.MapCustomActivity;
import com.obratra.app.comp.MapSearchActivity;
import com.obratra.app.comp.MapViewActivity;
import com.obratra.app.comp.SelectCityActivity;
import com.obratra.app.jview.JLabelEditView2;
import com.obratra.app.jview.JSelectView2;
import com.obratra.im.main.MainActivity;
import com.valretro.common.anim.Scale;
import com.valretro.juicer.list.JIndexListView;
import java.lang.reflect.Field;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.JPrivacyListActivity;
import com.obratra.app.comp.SelectCompanyActivity;
import com.obratra.app.comp.SelectGroupActivity;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.comp.SelectProjectActivity;
import com.obratra.app.jview.JFeedbackEditView;
import com.obratra.company.cert.CertCreateActivity;
import com.obratra.company.cert.CertListActivity;
import com.obratra.im.chat.ForwardActivity;
import java.util.Arrays;
import java.util.List;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageCoperActivity;
import com.obratra.app.comp.ImageEditActivity;
import com.obratra.app.comp.ImagePreviewActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.core.Constants;
import java.io.File;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import cn.jzvd.JzvdStd;
import com.obratra.app.comp.VideoPlayerActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.Device;
import com.obratra.R;
import com.obratra.app.comp.FileChooserActivity;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.comp.FileSearchActivity;
import com.obratra.app.core.App;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.company.task.TaskCreateActivity;
import com.obratra.company.task.TaskInfoActivity;
import com.obratra.company.task.TaskListActivity;
import com.valretro.juicer.view.JListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The pickers and viewers, each opened as its callers open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures keep the colours drawn on them
public class PickerJobsTest {

    @After
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Files picked by kind (several at once) and by search, sent with a task, downloaded from its page and opened. */
    @Test
    public void filesArePickedSearchedThenDownloadedAndOpened() throws Exception {
        // The first name is the owner and the second the member, as the later friend list of the
        // owner shows the member's name; later steps use company.sid, company.main and
        // company.member.
        CompanyJobsTest.Company company = new CompanyJobsTest.Company("文员", "施工员");
        TaskCreateActivity create = task(company, "报送资料");
        // The bytes are kept so the file finally opened from the download can be compared with
        // them.
        byte[] plan = media(create, "施工方案.doc", "方案第一版");
        media(create, "验收表.pdf", "验收记录");
        // One file found by searching its name (a miss first), then two ticked on their kinds' tabs.
        FileChooserActivity chooser = chooseFiles(create);
        // Click handlers are called directly, with null for the View argument.
        chooser.search(null);
        FileSearchActivity search = AppDriver.turn(next(chooser)); // each picker kept its caller through a turn of the device
        ((EditText) search.findViewById(R.id.searchContent)).setText("图纸");
        search.search(null);
        // A name that no file carries must produce the not-found toast before the real search.
        waitFor(() -> ShadowToast.showedToast("找不到搜索结果"));
        ((EditText) search.findViewById(R.id.searchContent)).setText("方案");
        search.search(null);
        JListView found = search.findViewById(R.id.list);
        waitFor(() -> found.getAdapter().getCount() == 1);
        assertTrue(CompanyJobsTest.text(found.getAdapter().getView(0, null, found)).contains("施工方案"));
        // Tapping the single hit attaches it to the form, so the wait is for one file in the
        // attach view.
        found.performItemClick(null, 0, 0);
        waitFor(() -> attach(create).getFileList().size() == 1);
        chooser = AppDriver.turn(chooseFiles(create));
        // Tab 0 is expected to list only the .doc and tab 2 only the .pdf, one row each.
        ListView words = tab(chooser, 0);
        waitFor(() -> words.getAdapter().getCount() == 1);
        words.getOnItemLongClickListener().onItemLongClick(words, null, 0, 0);
        words.performItemClick(null, 0, 0);
        ListView pdfs = tab(chooser, 2);
        waitFor(() -> pdfs.getAdapter().getCount() == 1);
        pdfs.performItemClick(null, 0, 0);
        chooser.ok(null);
        // Three files: the searched .doc, the same .doc ticked on its tab, and the .pdf, so the
        // .doc is attached twice.
        waitFor(() -> attach(create).getFileList().size() == 3);

        // The task's page lists them; the first is downloaded from the server and opened.
        TaskInfoActivity info = submit(company, create);
        waitFor(() -> texts(info).contains("验收表"));
        // The server's record confirms all three attachments were sent, not just listed on the
        // page.
        JSONArray files = info(company, "报送资料").getJSONArray("fileArray");
        assertEquals(3, files.size());
        // containing looks only at the list's direct children, each one file row.
        containing(info.findViewById(R.id.fileList), "施工方案").performClick();
        FileDownActivity down = next(info);
        // The size text fills in once the file's details arrive, and the download is started only
        // after that.
        waitFor(() -> !CompanyJobsTest.text(down.findViewById(R.id.size)).isEmpty());
        down.download(null);
        // The download raises the not-on-wifi prompt, which must be confirmed before the open
        // button can appear.
        offWifi();
        waitFor(() -> down.findViewById(R.id.open).getVisibility() == View.VISIBLE);
        // Without an app registered for the Word MIME type on the file scheme, the view Intent
        // would have nothing to resolve to.
        install(down, "cn.office", "application/msword");
        down.open(null);
        Intent open = started(down, Intent.ACTION_VIEW);
        // The opened path must hold exactly the uploaded bytes, which proves the round trip
        // through the server.
        assertArrayEquals(plan, Files.readAllBytes(Paths.get(open.getData().getPath())));
    }

    /**
     * Two gallery pictures picked for a task, one drawn on, erased and cropped in the editor; on the task's page
     * the picture opens full-screen, is saved to the phone and sent on.
     */
    @Test
    public void imagesArePickedEditedThenViewedSavedAndSent() throws Exception {
        CompanyJobsTest.Company company = new CompanyJobsTest.Company("质检员", "班组长");
        TaskCreateActivity create = task(company, "墙面验收");
        // Two 60x40 pictures of one colour each (green, then blue), so later pixel checks can tell
        // the stroke from the picture.
        picture(create, "east.png", 0xff00ff00);
        picture(create, "west.png", 0xff0000ff);
        attach(create).findViewById(R.id.addImage).performClick();
        ImageChooserActivity chooser = AppDriver.turn(next(create));
        GridView grid = chooser.findViewById(R.id.grid);
        waitFor(() -> grid.getCount() == 3); // the camera, then both pictures
        // Cell 0 is the camera, so 1 and 2 are the pictures; the second child of each cell is the
        // control that ticks it.
        for (int i : new int[]{1, 2}) ((ViewGroup) grid.getAdapter().getView(i, null, grid)).getChildAt(1).performClick();
        // The OK label counts the ticked pictures against nine.
        assertEquals("确定 2/9", ((TextView) chooser.findViewById(R.id.ok)).getText().toString());
        chooser.preview(null);
        ImagePreviewActivity preview = AppDriver.turn(next(chooser));
        preview.edit(null);
        ImageEditActivity edit = AppDriver.turn(next(preview));
        View board = edit.findViewById(R.id.drawView);
        // A paint stroke, an eraser stroke and a paint stroke again across the middle, so the
        // final stroke leaves colour there.
        stroke(board);
        edit.getEraser(null);
        stroke(board);
        edit.getPaint(null);
        stroke(board);
        edit.cutImage(null);
        ImageCoperActivity crop = AppDriver.turn(next(edit));
        // ImageCoperActivity.ok saves in the background and finishes only once the JPEG is
        // written, hence the wait on isFinishing.
        crop.ok(null);
        waitFor(crop::isFinishing);
        edit.ok(null);
        waitFor(edit::isFinishing);
        preview.ok(null);
        // Both pictures reach the form after the preview closes, the edited one included.
        waitFor(() -> attach(create).getImageList().size() == 2);

        TaskInfoActivity info = submit(company, create);
        JSONArray images = info(company, "墙面验收").getJSONArray("imgArray");
        assertEquals(2, images.size());
        // The first stored image is decoded from the server's bytes to check the edit really
        // travelled.
        Bitmap edited = BitmapFactory.decodeByteArray(AppDriver.server().file(images.getJSONObject(0).getString("fileId")), 0,
                AppDriver.server().file(images.getJSONObject(0).getString("fileId")).length);
        int middle = edited.getPixel(edited.getWidth() / 2, edited.getHeight() / 2);
        // The thresholds are loose because the crop was saved as JPEG at quality 90, which blurs
        // colours at the stroke's edge.
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 0x50 && Color.green(middle) < 0xa0); // the red stroke crosses the green picture's middle
        ViewGroup tiles = info.findViewById(R.id.imageList);
        waitFor(() -> tiles.getChildCount() == 2);
        tiles.getChildAt(1).performClick();
        ImageViewActivity viewer = AppDriver.turn(next(info));
        // Its opening grows out of the tile: the first frame covers the tile (played once more, as the first has run its course).
        View root = viewer.findViewById(R.id.root);
        // The scale animation is replayed from the static data the viewer keeps, read by
        // reflection.
        Scale.scaleToScreen(viewer, ReflectionHelpers.getStaticField(ImageViewActivity.class, "scaleScreenData"), root, null);
        // The tile's screen edges must match the root's first animated frame to within one pixel.
        assertArrayEquals(edges(tiles.getChildAt(1), null), edges(root, root.getAnimation()), 1);
        String url = AppDriver.url(images.getJSONObject(1).getString("fileId"));
        // Saving waits until the viewer has the picture at its local cache path.
        waitFor(() -> new File(Constants.url2LocalImgUrl(viewer, url)).exists());
        viewer.saveImage();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("成功保存到目录"));
        viewer.sendImage();
        // screenIntent skips implicit Intents and returns the first one addressed to a component.
        Intent share = screenIntent(viewer);
        assertEquals("image/inside", share.getStringExtra("_type"));
    }

    /**
     * A video picked from the phone: the compression plug-in is first downloaded from the server (on an x86
     * phone), the video is compressed and sent with a task, then played from the task's page.
     */
    @Test
    @Config(shadows = Decoder.class)
    public void aVideoIsPickedWithThePluginDownloadedThenPlayed() throws Exception {
        // Every media source reports a 20000 ms duration with no preparation delay, so the player
        // and the app's video checks get a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        String abi = Build.CPU_ABI;
        // Forcing the x86 ABI takes the path that first downloads the compression plug-in; the
        // finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        try {
            CompanyJobsTest.Company company = new CompanyJobsTest.Company("监理", "安全员");
            TaskCreateActivity create = task(company, "脚手架巡查");
            byte[] bytes = "mp4 frames".getBytes(StandardCharsets.UTF_8);
            Uri video = Device.file(create, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bytes, MediaStore.MediaColumns.DISPLAY_NAME, "walk.mp4",
                    MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            attach(create).findViewById(R.id.addVideo).performClick();
            choose("从手机中选择");
            Intent pick = started(create, Intent.ACTION_GET_CONTENT);
            // Feeds the picked video's Uri back as a successful result of the content pick.
            shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
            android.app.AlertDialog plugin = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // The newest dialog must be the plug-in prompt; confirming it starts the download and
            // then the compression.
            assertTrue(shadowOf(plugin).getMessage().toString().startsWith("发送手机视频需要下载视频压缩裁剪插件"));
            confirm(null);
            waitFor(() -> attach(create).getVideoList().size() == 1);
            JAttachEditView.VideoItem item = attach(create).getVideoList().get(0);
            // The stored upload equals the picked bytes.
            assertArrayEquals(bytes, AppDriver.server().file(item.videoOssKey));
            // The thumbnail width comes from the 320x240 frame that Decoder supplies.
            assertEquals(320, item.thumbnailWidth);

            TaskInfoActivity info = submit(company, create);
            ViewGroup tiles = info.findViewById(R.id.videoList);
            waitFor(() -> tiles.getChildCount() == 1);
            tiles.getChildAt(0).performClick();
            VideoPlayerActivity player = next(info);
            // Waits for a dialog other than the plug-in prompt, which offWifi below expects to be
            // the not-on-wifi warning.
            waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != plugin);
            offWifi();
            JzvdStd screen = player.findViewById(R.id.videoplayer);
            waitFor(() -> screen.jzDataSource != null);
            // The player's source path must hold the same bytes that were picked.
            assertArrayEquals(bytes, Files.readAllBytes(Paths.get(String.valueOf(screen.jzDataSource.getCurrentUrl()))));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }

    /** The phone's video decoder: every video's middle frame is a 320x240 picture. */
    @Implements(MediaMetadataRetriever.class)
    public static class Decoder extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Registers a 320x240 frame for the path through Device.video before the shadow's own
            // handling of it.
            Device.video(path, 320, 240);
            super.setDataSource(path);
        }
    }

    /**
     * A new company's place typed as an address in a city picked from the list before the phone's fix (empty first:
     * the form's message), then found by search among the places near the phone, shown on the map and handed to a map app.
     */
    @Test
    public void placesArePickedByCityAddressAndSearchThenShownAndHandedToAMapApp() throws Exception {
        MainActivity main = AppDriver.main("测绘员");
        // createOrg opens a list dialog; choosing the company item starts the create form.
        main.createOrg(null);
        choose("创建公司");
        CompanyCreateActivity create = next(main);
        ((JLabelEditView2) CompanyJobsTest.field(create.getWindow().getDecorView(), "name")).getEditText().setText("沪上建设");
        ((JSelectView2) CompanyJobsTest.field(create.getWindow().getDecorView(), "type")).setText("施工单位");
        create.updateLocation(null);
        MapActivity map = AppDriver.turn(next(create));
        JListView near = map.findViewById(R.id.list);
        map.selectCity(null);
        SelectCityActivity cities = AppDriver.turn(next(map));
        JIndexListView list = cities.findViewById(R.id.list);
        // Waits for the full city list of twelve before filtering.
        waitFor(() -> list.getSourceItems() != null && list.getSourceItems().size() == 12);
        ((EditText) cities.findViewById(R.id.city)).setText("上");
        assertEquals(2, list.getAdapter().getCount()); // its index row, then 上海
        // Adding the header count skips the list's headers, and +1 skips the index row, landing on
        // the only city left.
        list.getListView().performItemClick(null, list.getListView().getHeaderViewsCount() + 1, 0);
        waitFor(() -> "上海市".equals(((TextView) map.findViewById(R.id.city)).getText().toString()));
        waitFor(() -> CompanyJobsTest.text(near).contains("人民广场"));
        map.inputAddress(null);
        MapCustomActivity custom = AppDriver.turn(next(map));
        assertTrue(texts(custom).contains("黄浦区"));
        custom.submit(null);
        // Submitting with the address empty must give the form's prompt instead of returning.
        waitFor(() -> ShadowToast.showedToast("请输入详细地址"));
        ((EditText) CompanyJobsTest.field(custom.getWindow().getDecorView(), "address")).setText("中山东一路1号");
        custom.submit(null);
        waitFor(() -> "中山东一路1号".equals(((TextView) create.findViewById(R.id.locationName)).getText().toString()));

        // Then a place found by name near the phone; the map's picture goes with it.
        create.updateLocation(null);
        MapActivity again = next(create);
        // The fix places the map so that the nearby list loads its two places.
        fix(again, 30.2770, 120.1250);
        JListView moved = again.findViewById(R.id.list);
        waitFor(() -> moved.getAdapter().getCount() == 2);
        AMap camera = ReflectionHelpers.getField(again, "amap");
        // Two camera moves before either answer arrives; the list must settle at the same two
        // rows.
        camera.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(30.2771, 120.1251))); // moved twice before either answer
        camera.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(30.2770, 120.1250)));
        waitFor(() -> moved.getAdapter().getCount() == 2);
        assertEquals("杭州市", ((TextView) again.findViewById(R.id.city)).getText().toString());
        again.search(null);
        MapSearchActivity search = AppDriver.turn(next(again));
        ((TextView) search.findViewById(R.id.search)).setText("人民");
        search.search(null);
        ((TextView) search.findViewById(R.id.search)).setText("湿地"); // a second search before the first one's answer
        search.search(null);
        JListView found = search.findViewById(R.id.list);
        waitFor(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        // The first row must read as the place's name, any second line, then the selected marker.
        waitFor(() -> moved.getAdapter().getCount() > 0 && CompanyJobsTest.text(moved.getAdapter().getView(0, null, moved)).matches("西溪湿地\n.*\n已选\n"));
        again.ok(null);
        View screen = again.getWindow().getDecorView();
        // Draws the window once into an offscreen bitmap; the check on locationSnapshot below
        // needs a stored, non-empty picture.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        waitFor(() -> "天目山路518号西溪湿地".equals(((TextView) create.findViewById(R.id.locationName)).getText().toString()));
        create.submit(null);
        next(create);
        JSONObject company = AppDriver.server().store.first("company", c -> "沪上建设".equals(c.getString("name")));
        // The server splits the place into city, county and location fields, which together must
        // rebuild the full address.
        assertEquals("杭州市西湖区天目山路518号西溪湿地", company.getString("city") + company.getString("county") + company.getString("location"));
        assertTrue(AppDriver.server().file(company.getString("locationSnapshot")).length > 0);

        CompanyInfoActivity.startActivity(main, company.getLongValue("companyId"));
        CompanyInfoActivity info = next(main);
        info.getCompanyInfo();
        waitFor(() -> texts(info).contains("天目山路518号西溪湿地"));
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Registers an installed package under that name before openNativeMap runs, and an
        // androidamap URI is expected from it.
        shadowOf(main.getPackageManager()).installPackage(amap);
        info.companyLocation(null);
        MapViewActivity view = AppDriver.turn(next(info));
        view.openNativeMap(null);
        String uri = shadowOf(view).getNextStartedActivity().getDataString();
        assertTrue(uri, uri.startsWith("androidamap://viewMap?") && uri.contains("poiname=沪上建设&lat=30.27&lon=120.06"));
    }

    /**
     * Friends and group chats picked to forward a feedback to (several of each), a company and a project picked
     * as cards, and the one person allowed to see a certificate picked among the company's people.
     */
    @Test
    public void peopleGroupsCompaniesAndProjectsArePickedForTheirCallers() throws Exception {
        CompanyJobsTest.Company company = new CompanyJobsTest.Company("钟经理", "李工");
        // A third user in the company, so both the friend picker and the people picker have two
        // names to choose from.
        JSONObject zhang = company.join("张工");
        for (JSONObject friend : new JSONObject[]{company.member, zhang}) {
            // The friend invites the owner and the owner adds the friend, so each pair ends up as
            // friends.
            AppDriver.api(friend.getString("newSid"), "/user/friend/invite/v1", new JSONObject().fluentPut("friendId", company.owner.getLongValue("userId")));
            AppDriver.api(company.sid, "/user/friend/add/v1", new JSONObject().fluentPut("friendId", friend.getLongValue("userId")));
        }
        AppDriver.api(company.sid, "/company/group/add/v1", new JSONObject().fluentPut("companyId", company.id));
        AppDriver.api(company.sid, "/project/add/v1", new JSONObject().fluentPut("name", "滨江一期").fluentPut("type", "施工项目"));

        // The member is made the task's fuzeren, so the task has someone to feed back to.
        long taskId = ask(company.sid, "/company/task/add/v1", "companyId", company.id, "title", "周报",
                "fuzeren", new String[]{company.member.getString("selectInfo")}).getLongValue("taskId");
        App.openAppDetail(company.main, new JSONObject().fluentPut("orgType", "company").fluentPut("appName", "task").fluentPut("appId", taskId), true);
        TaskInfoActivity info = next(company.main);
        JFeedbackEditView edit = CompanyJobsTest.field(info.getWindow().getDecorView(), R.id.feedbackEdit);
        ((TextView) edit.findViewById(R.id.input)).setText("本周完成三层");
        edit.findViewById(R.id.send).performClick();
        JListView thread = CompanyJobsTest.thread(info);
        waitFor(() -> CompanyJobsTest.row(thread, "本周完成三层") >= 0);

        // Forwarded to both friends, then to the company's group chat.
        int pushes = AppDriver.server().unacked(company.member.getLongValue("userId")) + AppDriver.server().unacked(zhang.getLongValue("userId"));
        CompanyJobsTest.longPress(thread, "本周完成三层", "转发");
        ForwardActivity forward = next(info);
        forward.fromContact(null);
        SelectPeopleActivity friends = next(forward);
        JIndexListView people = friends.findViewById(R.id.list);
        waitFor(() -> people.getSourceItems() != null && people.getSourceItems().size() == 2);
        // Each index letter is its own row, so the names sit at rows 1 and 3.
        assertEquals("L|李工|Z|张工|", rows(people)); // by their names' index letters
        // Rows 1 and 3 are the two people, skipping the letter rows 0 and 2.
        for (int row : new int[]{1, 3}) people.getListView().performItemClick(people.getAdapter().getView(row, null, people.getListView()), row, row);
        friends.ok(null);
        waitFor(() -> ShadowToast.showedToast("转发成功"));
        assertEquals(pushes + 2, AppDriver.server().unacked(company.member.getLongValue("userId")) + AppDriver.server().unacked(zhang.getLongValue("userId")));
        CompanyJobsTest.longPress(thread, "本周完成三层", "转发");
        forward = next(info);
        forward.fromGroup(null);
        SelectGroupActivity groups = AppDriver.turn(next(forward));
        ListView chats = ((JSwipeListView) groups.findViewById(R.id.list)).getListView();
        waitFor(() -> CompanyJobsTest.row(chats, companyName(company)) == 0);
        chats.performItemClick(null, 0, 0);
        groups.ok(null);
        waitFor(() -> ShadowToast.showedToast("转发成功"));

        // A company and a project handed to the input bar, as a chat's card buttons pick them.
        Object[] cards = new Object[2];
        ChatEditView bar = edit.getChatEditView();
        ChatEditView.Listener feedback = CompanyJobsTest.chooser(bar);
        bar.setListener((ChatEditView.Listener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ChatEditView.Listener.class},
                (proxy, method, args) -> method.getName().endsWith("Card") ? cards[method.getName().startsWith("onCompany") ? 0 : 1] = args[2] : method.invoke(feedback, args)));
        bar.sendCompanyCard();
        SelectCompanyActivity companies = AppDriver.turn(next(info));
        ListView mine = ((JSwipeListView) companies.findViewById(R.id.list)).getListView();
        waitFor(() -> mine.getAdapter().getCount() == 1);
        mine.performItemClick(null, 0, 0);
        bar.sendProjectCard();
        SelectProjectActivity projects = AppDriver.turn(next(info));
        ListView joined = ((JSwipeListView) projects.findViewById(R.id.list)).getListView();
        waitFor(() -> CompanyJobsTest.row(joined, "滨江一期") == 0);
        joined.performItemClick(null, 0, 0);
        // The cards carry the company's stored name and the project's name.
        assertEquals(List.of(companyName(company), "滨江一期"), Arrays.asList(cards));

        // A certificate seen by one person only: found by name among the company's people.
        CertListActivity certs = company.open("certificate");
        certs.create(null);
        CertCreateActivity cert = next(certs);
        ((ViewGroup) cert.findViewById(R.id.privacy)).getChildAt(0).performClick();
        JPrivacyListActivity privacy = AppDriver.turn(next(cert));
        // Passing the allow view picks the allow list, which then asks for the people who may see.
        privacy.submit(privacy.findViewById(R.id.allow));
        SelectPeopleActivity members = AppDriver.turn(next(privacy));
        JIndexListView all = members.findViewById(R.id.list);
        waitFor(() -> all.getSourceItems() != null && all.getSourceItems().size() == 2);
        assertEquals("L|李工|Z|张工|", rows(all));
        // Row 3 is the second name after its index letter, so only that person is allowed.
        all.getListView().performItemClick(all.getAdapter().getView(3, null, all.getListView()), 3, 3);
        members.ok(null);
        // The form must show both the allow-list choice and the one name picked.
        waitFor(() -> texts(cert).contains("白名单") && texts(cert).contains("张工"));
    }

    /* ---------------------------------------------------------------------------------------------
     * Helpers
     * -------------------------------------------------------------------------------------------*/

    /** The company's task form with its required fields filled: the title, a deadline, the other member as executor. */
    private static TaskCreateActivity task(CompanyJobsTest.Company company, String title) throws Exception {
        TaskListActivity list = company.open("task");
        list.create(null);
        TaskCreateActivity create = next(list);
        type(create, "title", title);
        type(create, "content", "见附件");
        // A fixed deadline in epoch milliseconds.
        date(create, "expireTime", 1900000000000L);
        // pick fills fuzeren, the executor field.
        pick(create, "fuzeren");
        return create;
    }

    /** Submits the form as its owner and opens the task from the owner's to-do. */
    private static TaskInfoActivity submit(CompanyJobsTest.Company company, TaskCreateActivity create) throws Exception {
        create.submit(null);
        // The wait lets the form's background submit finish before the server is asked about the
        // task.
        waitFor(create::isFinishing);
        long taskId = ask(company.sid, "/company/user/task/list/v1", "companyId", company.id, "type", "owner").getJSONArray("taskArray")
                .getJSONObject(0).getLongValue("taskId");
        App.openAppDetail(company.main, new JSONObject().fluentPut("orgType", "company").fluentPut("appName", "task").fluentPut("appId", taskId), false);
        return next(company.main);
    }

    /** The task as the server keeps it. */
    private static JSONObject info(CompanyJobsTest.Company company, String title) throws Exception {
        // The first stored task with that title; each test here uses a distinct title.
        return AppDriver.server().store.first("task", t -> title.equals(t.getString("title")));
    }

    /** The intent of the given action that the activity started, skipping permission requests. */
    private static Intent started(Activity activity, String action) {
        Intent[] found = new Intent[1];
        // getNextStartedActivity consumes each started Intent, so Intents with other actions, such
        // as permission requests, are dropped until one matches.
        waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null && action.equals(found[0].getAction()));
        return found[0];
    }

    /** A picture in the phone's gallery, of one colour. */
    private static void picture(Activity activity, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes and their name go into the images store, where the gallery picker lists
        // them.
        Device.file(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, png.toByteArray(), MediaStore.MediaColumns.DISPLAY_NAME, name,
                MediaStore.MediaColumns.MIME_TYPE, "image/png", MediaStore.MediaColumns.SIZE, 1);
    }

    /** The view's edges on the screen (left, top, right, bottom), in the first frame of the animation when one is given. */
    private static float[] edges(View view, Animation animation) {
        float[] edges = {0, 0, view.getWidth(), view.getHeight()};
        if (animation != null) {
            View parent = (View) view.getParent();
            // The animation must be initialized with the view's and parent's sizes before it can
            // produce a frame.
            animation.initialize(view.getWidth(), view.getHeight(), parent.getWidth(), parent.getHeight());
            Transformation first = new Transformation();
            animation.setStartTime(0);
            // With the start time 0, the transformation at time 0 is the first frame, and its
            // matrix maps both corner points.
            animation.getTransformation(0, first);
            first.getMatrix().mapPoints(edges);
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // i % 2 adds the x offset to left and right and the y offset to top and bottom; at (10,
        // 100) a 60x40 view gives {10, 100, 70, 140}.
        for (int i = 0; i < 4; i++) edges[i] += at[i % 2];
        return edges;
    }

    /** A finger drawn across the middle of the view. */
    private static void stroke(View view) {
        int y = view.getHeight() / 2;
        // Down at the left edge, a move to the right edge and up there, 10 ms apart, all at
        // mid-height.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, view.getWidth(), y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, view.getWidth(), y, 0));
    }

    /** The intent of the next screen the activity starts, past the system screens it asks for. */
    private static Intent screenIntent(Activity from) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null && found[0].getComponent() != null);
        return found[0];
    }

    /** The texts of an index list's rows, index letters included. */
    private static String rows(JIndexListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's lines are joined with |, so a letter row gives L| and a person row gives
            // the name followed by |.
            out.append(CompanyJobsTest.text(list.getAdapter().getView(i, null, list.getListView())).trim().replace("\n", "|")).append('|');
        }
        return out.toString();
    }

    private static String companyName(CompanyJobsTest.Company company) {
        try {
            return AppDriver.server().store.get("company", company.id).getString("name");
        } catch (Exception e) {
            // The checked exception is wrapped so the helper can be used inside lambdas and plain
            // expressions.
            throw new AssertionError(e);
        }
    }

    /**
     * The phone's location fix, as the map SDK hands it to the screen's listener and then centres the map on it (the
     * SDK's own location service is an outside server).
     */
    private static void fix(MapActivity map, double latitude, double longitude) throws Exception {
        Field field = MapActivity.class.getDeclaredField("amap");
        field.setAccessible(true);
        AMap amap = (AMap) field.get(map);
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        ((AMap.OnMyLocationChangeListener) find(amap, AMap.OnMyLocationChangeListener.class, 3)).onMyLocationChange(location);
        // The camera is then centred on the fix, as the SDK does after reporting it.
        amap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(latitude, longitude)));
    }

    /** The object of the type that the SDK object holds, a few references deep. */
    private static Object find(Object holder, Class<?> type, int depth) throws Exception {
        // Depth counts levels of objects: at 3 it searches the holder's fields and those of
        // com.amap objects two levels further down, and at 0 it returns null at once.
        for (Class<?> c = holder.getClass(); depth > 0 && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Primitive and static fields are skipped, and recursion follows only com.amap
                // objects, which keeps the walk inside the SDK.
                if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object value = f.get(holder);
                if (type.isInstance(value)) return value;
                Object found = value != null && value.getClass().getName().startsWith("com.amap") ? find(value, type, depth - 1) : null;
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An app on the phone that views files of the MIME type. */
    private static void install(Activity activity, String pkg, String mime) throws Exception {
        android.content.ComponentName viewer = new android.content.ComponentName(pkg, pkg + ".Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType(mime);
        // The ACTION_VIEW filter with the default category, the file scheme and this type lets an
        // implicit view of a local file resolve to the new component.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The phone is off wifi here: the user agrees to download anyway. */
    private static void offWifi() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Reads the newest dialog without waiting, so it must be called right after the step that
        // shows the warning.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("您不在wifi环境中"));
        confirm(null);
    }

    /** The file chooser of the form's attachments, from the phone. */
    private static FileChooserActivity chooseFiles(TaskCreateActivity create) throws Exception {
        attach(create).findViewById(R.id.addFile).performClick();
        // The newest dialog offers sources, and fromMobile picks files from the phone.
        ShadowDialog.getLatestDialog().findViewById(R.id.fromMobile).performClick();
        return next(create);
    }

    /** The first view under root whose texts contain the text. */
    private static View containing(View root, String text) {
        if (root instanceof ViewGroup) {
            // Only the root's direct children are checked, not deeper descendants.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (CompanyJobsTest.text(child).contains(text)) return child;
            }
        }
        return null;
    }

    private static JAttachEditView attach(Activity form) {
        return form.findViewById(R.id.attach);
    }

    /** A file on the device, listed by the media store; answers its bytes. */
    private static byte[] media(Activity activity, String name, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Files are listed under the external Files Uri, where the file chooser looks for them.
        Device.file(activity, MediaStore.Files.getContentUri("external"), bytes, MediaStore.MediaColumns.DISPLAY_NAME, name);
        return bytes;
    }

    /** The rows of the chooser's tab, the tab selected as the user selects it. */
    private static ListView tab(FileChooserActivity chooser, int index) {
        // The tab strip is the second child of the indicator's parent, and chooser.tab selects a
        // tab as a tap would.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) chooser.findViewById(R.id.indicator).getParent()).getChildAt(1);
        chooser.tab(tabs.getChildAt(index));
        android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentPagerAdapter) ((android.support.v4.view.ViewPager) chooser.findViewById(R.id.pager)).getAdapter()).getItem(index);
        // The page's list exists only once its view is created, hence the wait.
        waitFor(() -> page.getView() != null);
        return ((JSwipeListView) page.getView().findViewById(R.id.list)).getListView();
    }
}
