package com.obratra.company;

import static com.obratra.AppDriver.next;
import static com.obratra.AppDriver.texts;
import static com.obratra.AppDriver.waitFor;
import static com.obratra.company.CompanyJobsTest.ask;
import static com.obratra.company.CompanyJobsTest.date;
import static com.obratra.company.CompanyJobsTest.field;
import static com.obratra.company.CompanyJobsTest.pickAll;
import static com.obratra.company.CompanyJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.R;
import com.obratra.app.comp.FileChooserActivity;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.comp.FileSearchActivity;
import com.obratra.app.core.App;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JAttachView;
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
import java.nio.file.Path;
import java.nio.file.Paths;

/** Jobs 71-75: the pickers and viewers, each opened as its callers open it. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

    @After
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 73: files picked by kind (several at once) and by search, sent with a task, downloaded from its page and opened. */
    @Test
    public void filesArePickedSearchedThenDownloadedAndOpened() throws Exception {
        CompanyJobsTest.Company company = new CompanyJobsTest.Company("文员", "施工员");
        TaskCreateActivity create = task(company, "报送资料");
        byte[] plan = media(create, "施工方案.doc", "方案第一版");
        media(create, "验收表.pdf", "验收记录");
        // One file found by searching its name (a miss first), then two ticked on their kinds' tabs.
        FileChooserActivity chooser = chooseFiles(create);
        chooser.search(null);
        FileSearchActivity search = next(chooser);
        ((EditText) search.findViewById(R.id.searchContent)).setText("图纸");
        search.search(null);
        waitFor(() -> ShadowToast.showedToast("找不到搜索结果"));
        ((EditText) search.findViewById(R.id.searchContent)).setText("方案");
        search.search(null);
        JListView found = search.findViewById(R.id.list);
        waitFor(() -> found.getAdapter().getCount() == 1);
        assertTrue(CompanyJobsTest.text(found.getAdapter().getView(0, null, found)).contains("施工方案"));
        found.performItemClick(null, 0, 0);
        waitFor(() -> attach(create).getFileList().size() == 1);
        chooser = chooseFiles(create);
        ListView words = tab(chooser, 0);
        waitFor(() -> words.getAdapter().getCount() == 1);
        words.getOnItemLongClickListener().onItemLongClick(words, null, 0, 0);
        words.performItemClick(null, 0, 0);
        ListView pdfs = tab(chooser, 2);
        waitFor(() -> pdfs.getAdapter().getCount() == 1);
        pdfs.performItemClick(null, 0, 0);
        chooser.ok(null);
        waitFor(() -> attach(create).getFileList().size() == 3);

        // The task's page lists them; the first is downloaded from the server and opened.
        TaskInfoActivity info = submit(company, create);
        waitFor(() -> texts(info).contains("验收表"));
        JSONArray files = info(company, "报送资料").getJSONArray("fileArray");
        assertEquals(3, files.size());
        containing(info.findViewById(R.id.fileList), "施工方案").performClick();
        FileDownActivity down = next(info);
        waitFor(() -> !CompanyJobsTest.text(down.findViewById(R.id.size)).isEmpty());
        down.download(null);
        offWifi();
        waitFor(() -> down.findViewById(R.id.open).getVisibility() == View.VISIBLE);
        install(down, "cn.office", "application/msword");
        down.open(null);
        Intent open = started(down, Intent.ACTION_VIEW);
        assertArrayEquals(plan, Files.readAllBytes(Paths.get(open.getData().getPath())));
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
        date(create, "expireTime", 1900000000000L);
        pickAll(create, "fuzeren");
        return create;
    }

    /** Submits the form as its owner and opens the task from the owner's to-do. */
    private static TaskInfoActivity submit(CompanyJobsTest.Company company, TaskCreateActivity create) throws Exception {
        create.submit(null);
        waitFor(create::isFinishing);
        long taskId = ask(company.sid, "/company/user/task/list/v1", "companyId", company.id, "type", "owner").getJSONArray("taskArray")
                .getJSONObject(0).getLongValue("taskId");
        App.openAppDetail(company.main, new JSONObject().fluentPut("orgType", "company").fluentPut("appName", "task").fluentPut("appId", taskId), false);
        return next(company.main);
    }

    /** The task as the server keeps it. */
    private static JSONObject info(CompanyJobsTest.Company company, String title) throws Exception {
        return AppDriver.server().store.first("task", t -> title.equals(t.getString("title")));
    }

    /** The intent of the given action that the activity started, skipping permission requests. */
    private static Intent started(Activity activity, String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null && action.equals(found[0].getAction()));
        return found[0];
    }

    /** An app on the phone that views files of the MIME type. */
    private static void install(Activity activity, String pkg, String mime) throws Exception {
        android.content.ComponentName viewer = new android.content.ComponentName(pkg, pkg + ".Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType(mime);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The phone is off wifi here: the user agrees to download anyway. */
    private static void offWifi() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("您不在wifi环境中"));
        CompanyJobsTest.confirm();
    }

    /** The file chooser of the form's attachments, from the phone. */
    private static FileChooserActivity chooseFiles(TaskCreateActivity create) throws Exception {
        attach(create).findViewById(R.id.addFile).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fromMobile).performClick();
        return next(create);
    }

    /** The first view under root whose texts contain the text. */
    private static View containing(View root, String text) {
        if (root instanceof ViewGroup) {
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
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        Uri uri = activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        try (Cursor row = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE}, null, null, null)) {
            row.moveToFirst();
            Path path = Paths.get(row.getString(0));
            Files.createDirectories(path.getParent());
            Files.write(path, bytes);
        }
        return bytes;
    }

    /** The rows of the chooser's tab, the tab selected as the user selects it. */
    private static ListView tab(FileChooserActivity chooser, int index) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) chooser.findViewById(R.id.indicator).getParent()).getChildAt(1);
        chooser.tab(tabs.getChildAt(index));
        android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentPagerAdapter) ((android.support.v4.view.ViewPager) chooser.findViewById(R.id.pager)).getAdapter()).getItem(index);
        waitFor(() -> page.getView() != null);
        return ((JSwipeListView) page.getView().findViewById(R.id.list)).getListView();
    }
}
