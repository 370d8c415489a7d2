/*
 * Drives the project apps end to end under Robolectric against the in-process server that
 * AppDriver.server() exposes. Each test builds a Project with an owner and a member and acts as
 * the owner until site.as switches to the member. Each app's screen is reached with site.open, the
 * way the app grid opens it, or with site.detail, the way a to-do opens it. The test fills and
 * submits forms through the shared helpers, waits on the screens with waitFor because server
 * answers arrive later, and then checks the server's view through ask, refusal or the store. The
 * static helpers folder, upload, action, content, compose and publish are shared by several tests.
 */
package com.obratra.company;

import static com.obratra.AppDriver.choose;
import static com.obratra.AppDriver.confirm;
import static com.obratra.AppDriver.find;
import static com.obratra.AppDriver.next;
import static com.obratra.AppDriver.texts;
import static com.obratra.AppDriver.toast;
import static com.obratra.AppDriver.waitFor;
import static com.obratra.company.CompanyJobsTest.ask;
import static com.obratra.company.CompanyJobsTest.date;
import static com.obratra.company.CompanyJobsTest.field;
import static com.obratra.company.CompanyJobsTest.fillRequired;
import static com.obratra.company.CompanyJobsTest.openRow;
import static com.obratra.company.CompanyJobsTest.pick;
import static com.obratra.company.CompanyJobsTest.pickIn;
import static com.obratra.company.CompanyJobsTest.refusal;
import static com.obratra.company.CompanyJobsTest.row;
import static com.obratra.company.CompanyJobsTest.tab;
import static com.obratra.company.CompanyJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.R;
import com.obratra.app.comp.FileChooserActivity;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.comp.JPrivacyListActivity;
import com.obratra.app.core.App;
import com.obratra.app.jview.JFeedbackEditView;
import com.obratra.app.jview.JLabelEditView;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.company.ProjectAppsTest.Project;
import com.obratra.im.user.SystemShareActivity;
import com.obratra.project.doc.DocCreateActivity;
import com.obratra.project.doc.DocDirListActivity;
import com.obratra.project.doc.DocFileListActivity;
import com.obratra.project.exhibit.ExhibitCreateActivity;
import com.obratra.project.exhibit.ExhibitInfoActivity;
import com.obratra.project.exhibit.ExhibitListActivity;
import com.obratra.project.exposure.ExposureCreateActivity;
import com.obratra.project.exposure.ExposureInfoActivity;
import com.obratra.project.exposure.ExposureListActivity;
import com.obratra.project.ledger.LedgerListActivity;
import com.obratra.project.ledger.LedgerRecordInfoActivity;
import com.obratra.project.ledger.LedgerRecordListActivity;
import com.obratra.project.material.MaterialCreateGeneralActivity;
import com.obratra.project.material.MaterialInfoGeneralActivity;
import com.obratra.project.material.MaterialInfoShangtongActivity;
import com.obratra.project.material.MaterialListActivity;
import com.obratra.project.note.NoteCreateActivity;
import com.obratra.project.note.NoteInfoActivity;
import com.obratra.project.note.NoteListActivity;
import com.obratra.project.test.TestCreateTongActivity;
import com.obratra.project.test.TestInfoGeneralActivity;
import com.obratra.project.test.TestInfoShajiangActivity;
import com.obratra.project.test.TestInfoTongActivity;
import com.obratra.project.test.TestListActivity;
import com.valretro.juicer.view.JEachView;
import com.valretro.juicer.view.JListView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The project apps from the app grid's App.openApp and the to-do's App.openAppDetail; the
 * record helpers are CompanyJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectAppJobsTest {

    /**
     * Runs whatever is still queued on the main looper after a test, such as callbacks from late
     * server answers, so none of it runs during the next test.
     */
    @After
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps (or long-presses) the folder of the pager's page that shows the name. */
    static void folder(Activity screen, String name, boolean longPress) {
        // A one-element array lets the polling lambda hand the found view back, because a lambda
        // can only capture effectively final locals.
        View[] found = new View[1];
        // Keeps searching the whole window for a TextView showing the name until one appears, so
        // the page may still be loading when this is called.
        waitFor(() -> (found[0] = find(screen.getWindow().getDecorView(), TextView.class, name)) != null);
        View item = found[0];
        while (!(item.getParent() instanceof JEachView)) item = (View) item.getParent();
        if (longPress) item.performLongClick();
        else item.performClick();
        // Idles the looper so that whatever the click posted, such as a new screen or a menu, has
        // run before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file of the project's fixed folder, uploaded through the api. */
    static void upload(Project site, String folder, String fileId, String fileName) throws Exception {
        // The file's bytes are stored under fileId first, so the document record added below
        // points at content the server already holds.
        AppDriver.server().putFile(fileId, ("content of " + fileName).getBytes());
        // The folder is found by its name in the project's folder list; the id the add call needs
        // is that folder's dirId.
        JSONArray dirs = ask(site.sid, "/project/document/dir/list/v1", "projectId", site.id).getJSONArray("dirArray");
        for (int i = 0; i < dirs.size(); i++) {
            // The file is added to every folder with a matching name, and to none if no name
            // matches, without any error.
            if (folder.equals(dirs.getJSONObject(i).getString("dirName"))) {
                ask(site.sid, "/project/document/add/v1", "projectId", site.id, "dirId", dirs.getJSONObject(i).getLongValue("dirId"),
                        "fileArray", new JSONArray().fluentAdd(new JSONObject().fluentPut("fileId", fileId).fluentPut("fileName", fileName)));
            }
        }
    }

    /** A general order of two models with a file (its name with a % and a +) picked from the project's documents, then concrete and mortar orders. */
    @Test
    public void materialOrdersReachTheirReceiver() throws Exception {
        // The owner is the first name and the member the second; the member is the one who
        // receives the orders below.
        Project site = new Project("王经理", "李材料员");
        // The file name contains a % and a + so that those characters are carried through the
        // document picker and into the order's attachment.
        upload(site, "技术资料", "spec.pdf", "配合比 95%+外加剂.pdf");
        MaterialListActivity list = site.open("material");
        // create opens a chooser of order kinds; choose("通用") picks the general form, which next
        // then returns as the started activity.
        list.create(null);
        choose("通用");
        MaterialCreateGeneralActivity general = next(list);
        date(general, "supplyTime", 1900000000000L);
        // Each inner array holds the name, spec, number and unit of one model, in the same order
        // as the keys in the loop.
        String[][] models = {{"钢筋", "HRB400", "12", "吨"}, {"水泥", "P.O42.5", "30", "袋"}};
        // A single addModel is enough to fill two rows at children 0 and 1, so the form already
        // starts with one model row.
        general.addModel(null);
        ViewGroup rows = general.findViewById(R.id.models);
        for (int i = 0; i < models.length; i++) {
            String[] keys = {"name", "spec", "num", "unit"};
            for (int k = 0; k < keys.length; k++) ((JLabelEditView) field(rows.getChildAt(i), keys[k])).getEditText().setText(models[i][k]);
        }
        type(general, "content", "下周一进场");
        pick(general, "fuzeren");
        // The attachment is picked from the project's documents, in the picker's document tab.
        general.findViewById(R.id.addFile).performClick();
        // The attach dialog's fromOrg choice opens the document folders instead of the phone's
        // files.
        ShadowDialog.getLatestDialog().findViewById(R.id.fromOrg).performClick();
        DocDirListActivity dirs = next(general);
        // The picker opens on another tab, so the test switches to the tab labelled "文档" to reach
        // the project's documents.
        dirs.tab(find(dirs.getWindow().getDecorView(), TextView.class, "文档"));
        folder(dirs, "技术资料", false);
        // turn recreates the file list as a rotation does; the pick below must still reach the
        // general form from the recreated screen.
        DocFileListActivity files = AppDriver.turn(next(dirs)); // the device turned: still picking for the form
        ListView picked = ((JSwipeListView) files.findViewById(R.id.list)).getListView();
        waitFor(() -> row(picked, "配合比 95%+外加剂.pdf") >= 0);
        // Row 0 is clicked because the folder holds only the uploaded file; the wait above makes
        // sure the list has loaded.
        picked.performItemClick(picked.getAdapter().getView(0, null, picked), 0, 0);
        // A single pick closes both the file list and the folder list and returns to the form.
        assertTrue(files.isFinishing() && dirs.isFinishing());
        waitFor(() -> texts(general).contains("配合比 95%+外加剂.pdf"));
        general.submit(null);
        waitFor(general::isFinishing);
        assertTrue(ShadowToast.showedToast("材料下单成功"));
        // The concrete and mortar forms go through one path: required fields filled generically,
        // then strength (C30 or M10) and purpose, so each list row can later be found by one of
        // these texts.
        for (String kind : new String[]{"商砼", "砂浆"}) {
            list.create(null);
            choose(kind);
            Activity form = next(list);
            fillRequired(form, form.getWindow().getDecorView());
            type(form, "strength", kind.equals("商砼") ? "C30" : "M10");
            type(form, "purpose", kind + "用于三层楼板");
            // The form is held only as an Activity because its class depends on the kind, so its
            // submit(View) is found and called by reflection.
            form.getClass().getMethod("submit", View.class).invoke(form, (View) null);
            waitFor(form::isFinishing);
        }

        // The receiver finds all three in his tab, the general one with its models and file, the concrete one from its to-do.
        site.as(site.member);
        MaterialListActivity received = site.open("material");
        // The member's "executor" tab lists the orders he is to receive, so all three orders must
        // show up there.
        ListView mine = tab(received, "executor");
        waitFor(() -> row(mine, "钢筋") >= 0 && row(mine, "C30") >= 0 && row(mine, "砂浆用于三层楼板") >= 0);
        MaterialInfoGeneralActivity info = openRow(received, mine, "钢筋");
        waitFor(() -> texts(info).contains("HRB400") && texts(info).contains("配合比 95%+外加剂.pdf"));
        assertTrue(texts(info).contains("下周一进场") && texts(info).contains("王经理") && texts(info).contains("李材料员"));
        // The second entry of the member's executor list is read as the concrete order, and its
        // materialId is what the to-do path needs.
        long concrete = ask(site.member.getString("newSid"), "/project/user/material/list/v1", "projectId", site.id, "type", "executor")
                .getJSONArray("list").getJSONObject(1).getLongValue("materialId");
        // The to-do extra's materialType of "concrete" is what leads detail to open the concrete
        // info screen rather than the general one.
        MaterialInfoShangtongActivity todo = site.detail("material", concrete, "material", new JSONObject().fluentPut("materialType", "concrete"));
        waitFor(() -> texts(todo).contains("商砼用于三层楼板") && texts(todo).contains("C30"));
    }

    /** A concrete test needs the project's place; then concrete blocks cured two ways, a general and a mortar test, one deleted. */
    @Test
    public void materialTestsWithTheirCuringBlocks() throws Exception {
        Project site = new Project("赵经理", "钱试验员");
        TestListActivity list = site.open("test");
        list.create(null);
        choose("砼试块");
        // Without a project place the concrete test stops at a dialog; String.valueOf turns a
        // missing message into "null", so the check fails and waitFor polls again instead of
        // throwing.
        waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("需要定位项目地点"));
        // Declining the dialog gives the toast that asks for the place, and no form opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("请先设置项目地点"));
        // Once the place is set through the api, the same create and choose steps reach the
        // concrete form.
        ask(site.sid, "/project/position/update/v1", "projectId", site.id, "location", "滨江路1号");
        list.create(null);
        choose("砼试块");
        TestCreateTongActivity tong = next(list);
        type(tong, "strength", "C30");
        type(tong, "position", "三层楼板");
        type(tong, "expireDay", "28");
        // addBlock appends a second curing block at child 1, while child 0 keeps its standard
        // curing, so the two blocks are cured two ways.
        tong.addBlock(null);
        View second = ((ViewGroup) tong.findViewById(R.id.blocks)).getChildAt(1);
        ((ViewGroup) field(second, "blockType")).getChildAt(0).performClick();
        choose("同条件");
        ((JLabelEditView) field(second, "expireAir")).getEditText().setText("600");
        tong.submit(null);
        waitFor(tong::isFinishing);
        assertTrue(ShadowToast.showedToast("试验发布成功"));
        // Each row starts with the kind to choose and continues with key/value pairs, which the
        // loop types two entries at a time from index 1.
        String[][] others = {{"通用", "type", "钢筋"}, {"砂浆试块", "strength", "M10", "expireDay", "28"}};
        for (String[] other : others) {
            list.create(null);
            choose(other[0]);
            Activity form = next(list);
            fillRequired(form, form.getWindow().getDecorView());
            for (int k = 1; k < other.length; k += 2) type(form, other[k], other[k + 1]);
            form.getClass().getMethod("submit", View.class).invoke(form, (View) null);
            waitFor(form::isFinishing);
        }

        // With a null key, tab returns the list that all three tests are then looked for in.
        ListView all = tab(list, null);
        waitFor(() -> row(all, "砼试块") >= 0 && row(all, "砂浆试块") >= 0 && row(all, "钢筋") >= 0);
        TestInfoTongActivity info = openRow(list, all, "砼试块");
        waitFor(() -> texts(info).contains("C30"));
        // texts joins labels with newlines, so each block is checked as one run of text: standard
        // curing with its 28 days, and the second block with 600°C.
        assertTrue(texts(info).contains("标准养护\n龄期\n28天") && texts(info).contains("同条件\n累计温度\n600°C"));
        TestInfoGeneralActivity general = openRow(list, all, "钢筋");
        // The delete button becomes visible only after the info has loaded, so the test waits for
        // it before clicking.
        waitFor(() -> general.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        general.findViewById(R.id.delete).performClick();
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        // A fresh list's owner tab still shows the deleted general test, marked "已删除" on the same
        // row as its "钢筋".
        ListView mine = tab(site.open("test"), "owner");
        waitFor(() -> row(mine, "已删除") >= 0 && row(mine, "已删除") == row(mine, "钢筋"));

        // The other member sees the mortar test as a to-do opens it.
        site.as(site.member);
        // The first entry of the member's test list is read as the mortar test, the last one
        // posted.
        long mortar = ask(site.member.getString("newSid"), "/project/user/test/list/v1", "projectId", site.id).getJSONArray("list").getJSONObject(0).getLongValue("testId");
        TestInfoShajiangActivity todo = site.detail("test", mortar, "test", new JSONObject().fluentPut("testType", "mortar"));
        waitFor(() -> texts(todo).contains("M10") && texts(todo).contains("28天"));
    }

    /** Long-presses the list's row that shows the text, and picks the action. */
    static void action(ListView list, String text, String action) {
        // The index of the row is read again after the wait, since the list may only have filled
        // while waitFor was polling.
        waitFor(() -> row(list, text) >= 0);
        int i = row(list, text);
        // Calls the long-click listener directly with the row view the adapter builds, using i as
        // both position and id, then picks the action from the menu it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        choose(action);
    }

    /** A folder made and renamed, two files uploaded into it, one renamed (with a %), opened, handed to a chat and deleted, the other's size shown, then the folder deleted. */
    @Test
    public void documentsInFoldersUploadedOpenedAndSent() throws Exception {
        Project site = new Project("孙经理", "周资料员");
        DocDirListActivity dirs = site.open("document");
        // The fixed folder "合同文件" showing up means the folder page has loaded before the new
        // folder is created.
        waitFor(() -> find(dirs.getWindow().getDecorView(), TextView.class, "合同文件") != null);
        dirs.findViewById(R.id.createDir).performClick();
        // confirm fills the dialog's text with the new name and accepts it; the rename below goes
        // through the same long press, menu and confirm steps.
        confirm("隐蔽验收");
        folder(dirs, "隐蔽验收", true);
        choose("修改");
        confirm("隐蔽验收资料");
        folder(dirs, "隐蔽验收资料", false);
        DocFileListActivity files = next(dirs);
        files.create(null);
        DocCreateActivity create = next(files);
        create.findViewById(R.id.addFile).performClick();
        Activity chooser = next(create);
        // The chooser keeps its listener in a static field, read with get(null), so the test
        // closes the chooser and calls the listener itself with two local files, as a real pick
        // would.
        Field chosen = FileChooserActivity.class.getDeclaredField("listener");
        chosen.setAccessible(true);
        chooser.finish();
        ((FileChooserActivity.Listener) chosen.get(null)).onSelected(new String[]{CompanyJobsTest.file("方案.pdf"), CompanyJobsTest.file("图纸.dwg")});
        waitFor(() -> texts(create).contains("图纸.dwg"));
        create.submit(null);
        waitFor(create::isFinishing);
        assertTrue(ShadowToast.showedToast("上传成功"));

        // A file renamed with a % in its name opens once downloaded from the server, then goes to a chat from the phone's copy.
        ListView list = ((JSwipeListView) files.findViewById(R.id.list)).getListView();
        action(list, "方案.pdf", "重命名");
        // The new name contains a %, which must survive into the download screen's extras and into
        // the list.
        confirm("进度 50%.pdf");
        waitFor(() -> row(list, "进度 50%.pdf") >= 0);
        FileDownActivity down = openRow(files, list, "进度 50%.pdf");
        assertEquals("进度 50%.pdf", down.getIntent().getStringExtra("fileName"));
        // The content "content of 方案.pdf" that the share below reads back is 11 + 6 + 4 = 21 bytes
        // in UTF-8, which is the "21B" shown; "图纸.dwg" comes to the same 21 bytes.
        waitFor(() -> texts(down).contains("21B"));
        down.download(null);
        // A confirmation may or may not come up before the download starts, so it is accepted only
        // when one is showing.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) confirm(null);
        // The open button appears only once the download has finished, which means the file is now
        // stored on the phone.
        waitFor(() -> down.findViewById(R.id.open).getVisibility() == View.VISIBLE);
        // The server's later answers, to another file's size and to the list reloads below, still arrive.
        FileDownActivity drawing = openRow(files, list, "图纸.dwg");
        waitFor(() -> texts(drawing).contains("21B"));
        action(list, "进度 50%.pdf", "发送给朋友");
        SystemShareActivity share = next(files);
        // The share intent's "_url" is the phone's downloaded copy, so its bytes must equal the
        // server's content under the file's old name.
        assertEquals("content of 方案.pdf", new String(Files.readAllBytes(Paths.get(share.getIntent().getStringExtra("_url")))));
        action(list, "进度 50%.pdf", "删除");
        // After the delete, only the renamed file is gone and the other file still lists.
        waitFor(() -> row(list, "进度 50%.pdf") < 0 && row(list, "图纸.dwg") >= 0);

        folder(dirs, "隐蔽验收资料", true);
        choose("删除");
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("删除成功") && find(dirs.getWindow().getDecorView(), TextView.class, "隐蔽验收资料") == null);
        // Deleting the folder also removed its remaining file, so no document of this project is
        // left in the server's store.
        assertEquals(0, AppDriver.server().store.find("document", d -> d.getLongValue("orgId") == site.id).size());
    }

    /** Rich content as an editor posts it: a picture, a video and a text, their files put on the server. */
    static JSONArray content(String text) throws Exception {
        // The picture, the video and the video's preview are stored first, so every fileId in the
        // content resolves on the server.
        for (String file : new String[]{"p.png", "v.mp4", "v.png"}) AppDriver.server().putFile(file, file.getBytes());
        // The three blocks are always in this order: a 400 by 300 picture, a video with its
        // preview, and the text last, so an info screen lists them after its header row at indexes
        // 1, 2 and 3.
        return new JSONArray().fluentAdd(new JSONObject().fluentPut("type", "img").fluentPut("fileId", "p.png").fluentPut("width", 400).fluentPut("height", 300))
                .fluentAdd(new JSONObject().fluentPut("type", "media").fluentPut("fileId", "v.mp4").fluentPut("previewId", "v.png"))
                .fluentAdd(new JSONObject().fluentPut("type", "text").fluentPut("text", text));
    }

    /** Titles the editor and writes one text into it. */
    static void compose(Activity form, String title, String text) {
        ((TextView) form.findViewById(R.id.title)).setText(title);
        // addText adds a text block, whose input is then found as R.id.txt and gets the text.
        form.findViewById(R.id.addText).performClick();
        ((TextView) form.findViewById(R.id.txt)).setText(text);
    }

    /** A note written on the phone, and the other member's note of a picture, a video and a text, unread until opened. */
    @Test
    public void notesWithTextPicturesAndVideo() throws Exception {
        Project site = new Project("吴经理", "郑施工员");
        // The member posts his note through the api, so the owner's list holds one note he has not
        // read.
        ask(site.member.getString("newSid"), "/project/note/add/v1", "projectId", site.id, "title", "晨会记录", "contentArray", content("今日浇筑"));
        NoteListActivity list = site.open("note");
        list.create(null);
        NoteCreateActivity create = next(list);
        // Submitting with no title is refused with a toast and leaves the form open.
        create.submit(null);
        waitFor(() -> ShadowToast.showedToast("请填写标题"));
        compose(create, "基础验槽", "验槽合格");
        create.submit(null);
        waitFor(create::isFinishing);
        assertTrue(ShadowToast.showedToast("项目手记发布成功"));

        ListView notes = ((JSwipeListView) list.findViewById(R.id.list)).getListView();
        waitFor(() -> row(notes, "验槽合格") >= 0 && row(notes, "晨会记录") >= 0);
        // The list's preview of the member's note shows the picture as "[图片]" followed by a
        // newline.
        assertTrue(CompanyJobsTest.text(notes.getAdapter().getView(row(notes, "晨会记录"), null, notes)).contains("[图片]\n"));
        assertEquals(row(notes, "未读"), row(notes, "晨会记录"));
        NoteInfoActivity info = openRow(list, notes, "晨会记录");
        JListView rows = info.findViewById(R.id.list);
        // The four rows are the header with the poster's name at 0, then the picture, the video
        // and the text at 3.
        waitFor(() -> rows.getAdapter().getCount() == 4);
        assertTrue(row(rows, "今日浇筑") == 3 && row(rows, "郑施工员") == 0);
        JSONObject picture = rows.getAdapter().getItem(1).viewData, video = rows.getAdapter().getItem(2).viewData;
        // The picture row's url points at p.png, and its height is positive, derived from the
        // stored 400 by 300 size.
        assertTrue(picture.getString("url").endsWith("/p.png") && picture.getFloatValue("height") > 0);
        // Tapping the video row at index 2 starts a player whose "videoUrl" extra equals that
        // row's url.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        assertEquals(video.getString("url"), shadowOf(info).getNextStartedActivity().getStringExtra("videoUrl"));
        // Opening the note marks it read on the server, as seen at index 1 of the owner's list.
        assertTrue(ask(site.sid, "/project/user/note/list/v1", "projectId", site.id).getJSONArray("list").getJSONObject(1).getBooleanValue("readState"));
    }

    /** Posts what the editor holds and chooses who may see it: public, private, or everyone but those picked. */
    static void publish(Activity form, int scope) throws Exception {
        // Submit does not post at once: it opens the privacy screen, where the scope is chosen.
        form.getClass().getMethod("submit", View.class).invoke(form, (View) null);
        JPrivacyListActivity privacy = next(form);
        // submit on the privacy screen receives the option view whose id is the scope.
        privacy.submit(privacy.findViewById(scope));
        // Only the denied scope needs people picked, namely the ones who are not to see the post.
        if (scope == R.id.denied) pickIn(privacy);
        waitFor(form::isFinishing);
    }

    /** Exhibits seen by whom their scope lets see them; the other member's one of pictures and a video. */
    @Test
    public void exhibitsShowToWhomTheirScopeAllows() throws Exception {
        Project site = new Project("陈经理", "褚工");
        ask(site.member.getString("newSid"), "/project/show/add/v1", "projectId", site.id, "title", "钢结构吊装", "contentArray", content("吊装完成"),
                "visibleType", "public");
        ExhibitListActivity list = site.open("show");
        String[] titles = {"样板间开放", "内部评审", "私人草稿"};
        // Titles and scopes are paired by index: public, denied, and private.
        int[] scopes = {R.id._public, R.id.denied, R.id._private};
        for (int i = 0; i < titles.length; i++) {
            list.create(null);
            ExhibitCreateActivity create = next(list);
            compose(create, titles[i], titles[i] + "说明");
            publish(create, scopes[i]);
            assertTrue(ShadowToast.showedToast("项目展示发布成功"));
        }
        ListView shows = list.findViewById(R.id.list);
        waitFor(() -> row(shows, "私人草稿") >= 0 && row(shows, "内部评审") >= 0 && row(shows, "样板间开放") >= 0 && row(shows, "钢结构吊装") >= 0);
        JSONObject theirs = ((JListView) shows).getAdapter().getItem(row(shows, "钢结构吊装")).viewData;
        // The member's exhibit has one picture, so only hasImage0 is set, and its videoUrl is the
        // preview v.png rather than the video.
        assertTrue(theirs.getBooleanValue("hasImage0") && !theirs.getBooleanValue("hasImage1") && theirs.getString("videoUrl").endsWith("/v.png"));
        ExhibitInfoActivity info = openRow(list, shows, "钢结构吊装");
        JListView rows = info.findViewById(R.id.list);
        // Its detail shows the same four rows as a note, with the text "吊装完成" at index 3.
        waitFor(() -> rows.getAdapter().getCount() == 4 && row(rows, "吊装完成") == 3);

        site.as(site.member);
        ListView seen = site.<ExhibitListActivity>open("show").findViewById(R.id.list);
        waitFor(() -> row(seen, "样板间开放") >= 0 && row(seen, "钢结构吊装") >= 0);
        // The member sees the public posts only; he was picked under the denied scope, and the
        // private post is the owner's own.
        assertTrue(row(seen, "内部评审") < 0 && row(seen, "私人草稿") < 0);
    }

    /** An anonymous exposure with a fine (one past an int gives its message) names its poster to nobody else; the other member's one is named. */
    @Test
    public void exposuresNamedOrAnonymous() throws Exception {
        Project site = new Project("蒋经理", "沈工");
        ask(site.member.getString("newSid"), "/project/problem/add/v1", "projectId", site.id, "title", "材料乱堆", "contentArray", content("堆放在通道"),
                "anonymous", false, "visibleType", "public");
        ExposureListActivity list = site.open("problem");
        list.create(null);
        ExposureCreateActivity create = next(list);
        compose(create, "未戴安全帽", "三号楼工人未戴安全帽");
        // openMenu shows the extra inputs: the anonymous switch, the other-measures text and the
        // fine.
        create.openMenu(null);
        ((Switch) create.findViewById(R.id.anonymous)).setChecked(true);
        ((EditText) create.findViewById(R.id.other)).setText("限期整改");
        ((EditText) create.findViewById(R.id.fine)).setText("3000000000");
        create.submit(null);
        toast("请输入正确的罚款金额");
        ((EditText) create.findViewById(R.id.fine)).setText("500");
        publish(create, R.id._public);
        assertTrue(ShadowToast.showedToast("曝光成功"));
        ListView mine = tab(list, "owner");
        // The owner tab lists only his own exposure, not the member's.
        waitFor(() -> row(mine, "未戴安全帽") >= 0 && row(mine, "材料乱堆") < 0);

        site.as(site.member);
        ExposureListActivity theirs = site.open("problem");
        ListView all = tab(theirs, null);
        waitFor(() -> row(all, "未戴安全帽") >= 0 && row(all, "材料乱堆") >= 0);
        // In the member's list the anonymous exposure shows "匿名" on its row, while the member's
        // own exposure shows his name.
        assertTrue(row(all, "匿名") == row(all, "未戴安全帽") && row(all, "沈工") == row(all, "材料乱堆"));
        ExposureInfoActivity info = openRow(theirs, all, "未戴安全帽");
        JListView rows = info.findViewById(R.id.list);
        // Row 0 of the detail holds the other measures and the fine, and row 1 holds the text.
        waitFor(() -> row(rows, "限期整改") == 0 && row(rows, "500") == 0 && row(rows, "三号楼工人未戴安全帽") == 1);
        long problemId = info.getIntent().getLongExtra("exposureId", 0);
        // For the member the server leaves the anonymous exposure's owner out, while the poster
        // himself still gets his own name.
        assertTrue(ask(site.member.getString("newSid"), "/project/problem/info/v1", "problemId", problemId).getJSONObject("object").get("owner") == null);
        assertEquals("蒋经理", ask(site.sid, "/project/problem/info/v1", "problemId", problemId).getJSONObject("object").getJSONObject("owner").getString("nickName"));
    }

    /** Two accounts the project's pages keep; one's records in and out, one opened and fed back on, then deleted by its poster. */
    @Test
    public void ledgerAccountsAndTheirRecords() throws Exception {
        Project site = new Project("韩经理", "杨材料员");
        // Two accounts are added with their units; the records follow, one of them posted by the
        // member and one of them without a recordTime.
        long steel = ask(site.sid, "/project/materialAccount/add/v1", "projectId", site.id, "name", "钢筋", "unit", "吨").getLongValue("accountId");
        long cement = ask(site.sid, "/project/materialAccount/add/v1", "projectId", site.id, "name", "水泥", "unit", "袋").getLongValue("accountId");
        ask(site.sid, "/project/materialAccount/record/add/v1", "accountId", steel, "type", "进场", "num", 30, "recordTime", 1900000000000L);
        ask(site.member.getString("newSid"), "/project/materialAccount/record/add/v1", "accountId", steel, "type", "使用", "num", 12.5, "recordTime", 1900000000000L);
        ask(site.sid, "/project/materialAccount/record/add/v1", "accountId", cement, "type", "进场", "num", 100);
        LedgerListActivity accounts = site.open("material_account");
        // An account's row shows name, company and unit on separate lines, so the full
        // "钢筋\n总包公司\n吨" is matched.
        waitFor(() -> row(CompanyJobsTest.rows(accounts), "水泥") >= 0 && row(CompanyJobsTest.rows(accounts), "钢筋\n总包公司\n吨") >= 0);
        LedgerRecordListActivity records = openRow(accounts, CompanyJobsTest.rows(accounts), "钢筋");
        ListView list = CompanyJobsTest.rows(records);
        // Incoming records show as "+" and used ones as "-", with the number as a decimal and the
        // account's unit: 30 becomes "+30.0吨" and 12.5 becomes "-12.5吨".
        waitFor(() -> row(list, "+30.0吨") >= 0 && row(list, "-12.5吨") >= 0);
        // No row shows the cement account's unit, so only the steel account's records are listed.
        assertTrue(row(list, "袋") < 0);

        LedgerRecordInfoActivity info = openRow(records, list, "-12.5吨");
        // A used record's detail labels its time as "使用时间: ".
        waitFor(() -> texts(info).contains("12.5吨") && texts(info).contains("使用时间: "));
        JFeedbackEditView edit = info.findViewById(R.id.feedbackEdit);
        ((TextView) edit.findViewById(R.id.input)).setText("数量已核对");
        edit.findViewById(R.id.send).performClick();
        long recordId = info.getIntent().getLongExtra("recordId", 0);
        // The feedback is sent asynchronously, so the test polls the member's view of the feedback
        // list until it holds one entry.
        waitFor(() -> ask(site.member.getString("newSid"), "/project/materialAccount/record/feedbackList/v1", "accountId", steel, "recordId", recordId)
                .getJSONArray("feedbackArray").size() == 1);
        // Its poster deletes it, opened as a followed record opens it.
        site.as(site.member);
        // A followed record opens with its accountId as the extra, as the to-do path passes it.
        LedgerRecordInfoActivity followed = site.detail("material_account_record", recordId, "accountId", steel);
        // The delete button shows for the member because he posted this record.
        waitFor(() -> followed.findViewById(R.id.delete).getVisibility() == View.VISIBLE && texts(followed).contains("12.5吨"));
        followed.findViewById(R.id.delete).performClick();
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        // After the delete only the incoming record of 30 remains on the steel account.
        assertEquals(1, ask(site.sid, "/project/materialAccount/record/list/v1", "accountId", steel).getJSONArray("list").size());
    }

    /** Fixed folders stay; a member's own folder is his and the admin's; a private file is neither listed nor counted for others; a company's documents are its own. */
    @Test
    public void folderRightsPrivateFilesAndCompanyDocuments() throws Exception {
        Project site = new Project("钱经理", "孔工");
        String theirs = site.member.getString("newSid");
        // The first fixed drawing folder cannot be edited by the member, and the delete below
        // shows that even the owner is refused.
        JSONObject fixed = ask(theirs, "/project/drawing/dir/list/v1", "projectId", site.id).getJSONArray("dirArray").getJSONObject(0);
        assertTrue(!fixed.getJSONObject("acl").getBooleanValue("canUpdate"));
        assertEquals("denied", refusal(site.owner, "/project/drawing/dir/delete/v1", "projectId", site.id, "dirId", fixed.getLongValue("dirId")).getString("code"));
        ask(theirs, "/project/drawing/dir/add/v1", "projectId", site.id, "dirName", "我的图纸");
        // The member's own folder is listed under customDirArray, apart from the fixed folders.
        long dirId = ask(theirs, "/project/drawing/dir/list/v1", "projectId", site.id).getJSONArray("customDirArray").getJSONObject(0).getLongValue("dirId");
        AppDriver.server().putFile("draft.dwg", new byte[]{1});
        // A private file is added, which counts for the member but not for the owner.
        ask(theirs, "/project/drawing/add/v1", "projectId", site.id, "dirId", dirId, "visibleType", "private",
                "fileArray", new JSONArray().fluentAdd(new JSONObject().fluentPut("fileId", "draft.dwg").fluentPut("fileName", "草图.dwg")));
        assertEquals(1, ask(theirs, "/project/drawing/dir/list/v1", "projectId", site.id).getJSONArray("customDirArray").getJSONObject(0).getIntValue("count"));
        JSONObject seen = ask(site.sid, "/project/drawing/dir/list/v1", "projectId", site.id).getJSONArray("customDirArray").getJSONObject(0);
        // The owner's count for the folder is 0, and his file list for it is empty.
        assertEquals(0, seen.getIntValue("count"));
        assertTrue(ask(site.sid, "/project/user/drawing/list/v1", "projectId", site.id, "dirId", dirId).getJSONArray("list").isEmpty());
        // The owner may still delete the member's folder, and doing so removes its drawings from
        // the store.
        assertTrue(seen.getJSONObject("acl").getBooleanValue("canDelete"));
        ask(site.sid, "/project/drawing/dir/delete/v1", "projectId", site.id, "dirId", dirId);
        assertTrue(AppDriver.server().store.find("drawing", d -> d.getLongValue("dirId") == dirId).isEmpty());

        long companyId = ask(site.sid, "/company/add/v1", "name", "宏达建设").getLongValue("companyId");
        while (shadowOf(site.main).getNextStartedActivity() != null) ;
        // Started activities were drained just above, so next returns the company's document
        // screen that this call opens.
        App.openApp(site.main, "company", companyId, "document");
        DocDirListActivity documents = next(site.main);
        waitFor(() -> find(documents.getWindow().getDecorView(), TextView.class, "公司制度") != null);
        // The company's documents show its own folder "公司制度" and not the project's "合同文件".
        assertTrue(find(documents.getWindow().getDecorView(), TextView.class, "合同文件") == null);
    }
}
