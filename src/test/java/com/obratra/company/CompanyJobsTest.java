/*
 * Drives the company apps end to end under Robolectric. Each test makes a fresh company through
 * the server API, opens an app's screens from the main screen the way the app grid does, and acts
 * on forms, lists and dialogs as a user would. It then checks the outcome both on screen and by
 * asking the server. Org and Company hold the owner's session and the member sessions that tests
 * switch between with as(); company.sid stays the owner's session throughout, so every server-side
 * check reads with it. The static helpers find form fields by their bound key, fill them, pick
 * people, and locate and open rows by the text they show.
 */
package com.obratra.company;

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
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.R;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.App;
import com.obratra.app.jview.JAudioEditView;
import com.obratra.app.jview.JDateView;
import com.obratra.app.jview.JLabelEditView;
import com.obratra.app.jview.JSelectPeopleEditView;
import com.obratra.app.jview.JSelectView;
import com.obratra.app.util.UserService;
import com.obratra.company.approve.ApproveActivity;
import com.obratra.company.approve.ApproveCreateActivity;
import com.obratra.company.approve.ApproveExecutorActivity;
import com.obratra.company.approve.ApproveInfoActivity;
import com.obratra.company.approve.ApproveListActivity;
import com.obratra.company.check.CheckCreateActivity;
import com.obratra.company.check.CheckInfoActivity;
import com.obratra.company.check.CheckListActivity;
import com.obratra.company.check.CheckQuestionActivity;
import com.obratra.company.cert.CertCreateActivity;
import com.obratra.company.cert.CertInfoActivity;
import com.obratra.company.cert.CertListActivity;
import com.obratra.company.notice.NoticeCreateActivity;
import com.obratra.company.notice.NoticeInfoActivity;
import com.obratra.company.notice.NoticeListActivity;
import com.obratra.company.task.TaskCreateActivity;
import com.obratra.company.task.TaskInfoActivity;
import com.obratra.company.task.TaskListActivity;
import com.obratra.im.main.MainActivity;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.list.JIndexListView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obratra.app.jview.JSwipeListView;

import java.util.Objects;

import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.jview.JFeedbackEditView;
import com.obratra.im.chat.ForwardActivity;
import com.valretro.juicer.view.JLinearLayout;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The company apps from the app grid's App.openApp, with their feedback threads.
 * Toasts are checked among all shown: screens of earlier tests in this JVM still answer ListRefresh events.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {

    /** Runs what the screens left queued while the app is still there, so none of it runs into the next test. */
    @After
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The signed-in owner of a new org of the type (company or project) on the main screen. */
    static class Org {
        /**
         * Either "company" or "project"; it is handed unchanged to App.openApp as the org type.
         */
        final String type;
        final MainActivity main;
        /**
         * The owner's session, read once after sign-in; it never changes, so it stays valid for
         * server checks after as() switches the device to another user.
         */
        final String sid;
        /**
         * The owner's user info with the session added as "newSid", so the owner has the same
         * shape as a register() reply and works with call(), session-free checks and as().
         */
        final JSONObject owner;
        /**
         * Left at 0 by Org; a subclass must set it before open() or join() is called, since both
         * pass it to the app or the server.
         */
        long id;

        Org(String type, String owner) throws Exception {
            this.type = type;
            main = AppDriver.main(owner);
            sid = UserService.getSid(main);
            // Asks the server for the signed-in user's own info and keeps its "object" part, then
            // adds the session under "newSid".
            this.owner = ask(sid, "/user/info/v1", "userId", UserService.getUid(main)).getJSONObject("object").fluentPut("newSid", sid);
        }

        /** The app's list screen, opened as the app grid opens it. */
        <T extends Activity> T open(String appName) throws Exception {
            while (shadowOf(main).getNextStartedActivity() != null) ;
            // Earlier started activities are drained first, so the one taken by next(main) is the
            // list screen this call starts and not one left over from before.
            App.openApp(main, type, id, appName);
            return next(main);
        }

        /** The user signed in on this device from now on. */
        void as(JSONObject user) {
            AppDriver.signIn(user);
        }
    }

    /** The signed-in owner of a new company on the main screen, and a second member of it. */
    static class Company extends Org {
        final JSONObject member;
        /**
         * Maps each joined user's id to that user's session; it includes the member made in the
         * constructor, but never the owner.
         */
        final Map<Long, String> others = new HashMap<>();

        Company(String owner, String member) throws Exception {
            super("company", owner);
            // The company is made with the owner's session, and its id is kept before any join,
            // because join() sends that id.
            id = ask(sid, "/guide/company/init/v1").getJSONObject("company").getLongValue("companyId");
            // Must come after id is set: joining a member before the company exists would send
            // companyId 0.
            this.member = join(member);
        }

        /** A new user made a member of the company. */
        JSONObject join(String name) throws Exception {
            JSONObject user = AppDriver.register(AppDriver.newMobile(), name);
            // The new user adds themself with their own session; the reply is not read, so a
            // refusal surfaces only through api itself.
            AppDriver.api(user.getString("newSid"), "/company/user/add/v1", new JSONObject().fluentPut("companyId", id));
            others.put(user.getLongValue("userId"), user.getString("newSid"));
            return user;
        }
    }

    /** The session of a company member made with register(). */
    static String session(Company company, JSONObject person) {
        // The member is matched first by user id, and anyone else is looked up in others. The
        // owner is in neither, so for the owner this yields null.
        return company.member.getLongValue("userId") == person.getLongValue("userId") ? company.member.getString("newSid") : company.others.get(person.getLongValue("userId"));
    }

    /** What the server answers the session: the api called with the given keys and values. */
    static JSONObject ask(String sid, String path, Object... keysAndValues) {
        try {
            // Keys and values alternate in the arguments, e.g. ask(sid, path, "taskId", 7) sends
            // {taskId: 7}. Checked exceptions are wrapped so lambdas given to waitFor can call
            // this. An AssertionError is an Error and not an Exception, so it passes through
            // unwrapped, which refusal() depends on.
            return api(sid, path, AppDriver.json(keysAndValues));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the server answers the user (a register() reply, or an org's owner). */
    static JSONObject call(JSONObject user, String path, Object... keysAndValues) {
        return ask(user.getString("newSid"), path, keysAndValues);
    }

    /** The reply {code, msg} to the user's call, which the server refuses. */
    static JSONObject refusal(JSONObject user, String path, Object... keysAndValues) {
        try {
            call(user, path, keysAndValues);
        } catch (AssertionError e) {
            // The refused call must end in an AssertionError whose message holds the reply's JSON
            // from its first '{' onward; a message without '{' makes indexOf give -1 and substring
            // throw.
            return JSONObject.parseObject(e.getMessage().substring(e.getMessage().indexOf('{')));
        }
        // Reached only when the call returned normally, i.e. the server accepted it.
        throw new AssertionError(path + " was not refused");
    }

    /** The users as a people field names them. */
    static String[] people(JSONObject... users) {
        String[] infos = new String[users.length];
        // Each user's "selectInfo" is kept in the order given, the same form the task test sends
        // as "fuzeren".
        for (int i = 0; i < users.length; i++) infos[i] = users[i].getString("selectInfo");
        return infos;
    }

    /** The form field bound to key. */
    @SuppressWarnings("unchecked")
    static <T extends View> T field(View root, String key) {
        // Depth-first and pre-order: a view is tested before its children, and the first match
        // wins. JuicerViews without a config are skipped rather than dereferenced.
        if (root instanceof JuicerView && ((JuicerView) root).getConfig() != null && key.equals(((JuicerView) root).getConfig().jbind)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = field(((ViewGroup) root).getChildAt(i), key);
                if (found != null) return (T) found;
            }
        }
        // No view in the subtree is bound to the key; callers that cast or click the result then
        // fail with a NullPointerException.
        return null;
    }

    /** Types text into a field as the user would. */
    static void type(Activity form, String key, String text) {
        View view = field(form.getWindow().getDecorView(), key);
        // Edit fields get the text in their EditText, and audio fields take it as their text with
        // no recording. Any other view is treated as a JSelectView, so a key bound to some other
        // view type throws ClassCastException.
        if (view instanceof JLabelEditView) ((JLabelEditView) view).getEditText().setText(text);
        else if (view instanceof JAudioEditView) ((JAudioEditView) view).setData(text, null, null, 0);
        else ((JSelectView) view).setText(text);
    }

    /**
     * The date view restores from a JSON holding the time under the key and a display string under
     * key + "TimeString". The string "日期" only fills that slot; the stored time is what the form
     * sends.
     */
    static void date(Activity form, String key, long time) {
        ((JDateView) field(form.getWindow().getDecorView(), key)).restore(new JSONObject().fluentPut(key, time).fluentPut(key + "TimeString", "日期"), null);
    }

    /** Fills every field a form requires, as a user would: text, the first choice, a date, everyone offered. */
    static void fillRequired(Activity form, View view) throws Exception {
        // Only fields with a validation message are touched; those are the ones the form will
        // refuse to submit empty.
        if (view instanceof JuicerView && ((JuicerView) view).getConfig() != null && ((JuicerView) view).getConfig().jvalidateMsg != null) {
            String key = ((JuicerView) view).getConfig().jbind;
            // Checks run in this order and the first type that matches decides, so a view matching
            // more than one of these types gets the earlier treatment.
            if (view instanceof JLabelEditView || view instanceof JAudioEditView) type(form, key, "2");
            else if (view instanceof JSelectView && ((JSelectView) view).getText().isEmpty()) ((JSelectView) view).setText("其他");
            else if (view instanceof JDateView) date(form, key, 1900000000000L);
            else if (view instanceof JSelectPeopleEditView) pick(form, key);
        }
        // Children are visited after the view itself, so required fields nested at any depth
        // inside layouts are also filled.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) fillRequired(form, ((ViewGroup) view).getChildAt(i));
    }

    /** Picks in the field's people picker everyone it offers, or the people of the names, in that order. */
    static void pick(Activity form, String key, String... names) throws Exception {
        // Tapping the field's own add button is what starts the picker screen that pickIn takes up
        // next.
        field(form.getWindow().getDecorView(), key).findViewById(R.id.add).performClick();
        pickIn(form, names);
    }

    /** Picks in the people picker the screen opened everyone it offers, or the people of the names, in that order. */
    static void pickIn(Activity from, String... names) throws Exception {
        SelectPeopleActivity picker = next(from);
        JIndexListView list = picker.findViewById(R.id.list);
        // The picker's list is filled later, so choosing before its source items exist would
        // select nothing.
        waitFor(() -> list.getSourceItems() != null);
        // With no names every offered person is selected through the picker's own "all" action.
        if (names.length == 0) picker.all(picker.findViewById(R.id.all));
        for (String name : names) {
            // Every row whose nickName equals the name is added, so two people sharing a nickname
            // are both picked and a name with no row adds nothing; the order of names is the order
            // of adding.
            for (JListView.ListItem item : list.getSourceItems()) if (name.equals(item.viewData.getString("nickName"))) picker.addSelected(item);
        }
        // Confirming with a null view is enough here; the picker's result goes back to the screen
        // that started it.
        picker.ok(null);
        waitFor(() -> true);
    }

    /** The view of the given id. */
    @SuppressWarnings("unchecked")
    static <T extends View> T field(View root, int id) {
        return (T) root.findViewById(id);
    }

    /** The feedback thread of a record's second page. */
    static JListView thread(Activity info) {
        // The feedback container's first child is the thread list; anything else there throws
        // ClassCastException.
        return (JListView) ((ViewGroup) info.findViewById(R.id.feedback)).getChildAt(0);
    }

    /** A local file with some content, as a picker hands it on. */
    static String file(String name) throws Exception {
        // Written into the app's cache directory; calling again with the same name overwrites the
        // file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The content is "content of " plus the name in UTF-8, so each file is non-empty and
        // distinct.
        Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** What the input bar's pickers hand their choice to. */
    static ChatEditView.Listener chooser(ChatEditView edit) throws Exception {
        // The input bar keeps its listener in a private field; reading it by reflection lets a
        // test hand over images, video, files and audio without going through the picker screens.
        Field listener = ChatEditView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        return (ChatEditView.Listener) listener.get(edit);
    }

    /** Long-presses the bubble of the thread's row that shows the text, and picks the action. */
    static void longPress(JListView thread, String text, String action) {
        // Only what this press starts is looked for afterwards.
        while (shadowOf((Activity) thread.getContext()).getNextStartedActivity() != null) ;
        // A fresh row view is built for the row's position, with no view to reuse. If no row shows
        // the text, row() gives -1 and getView fails.
        View row = thread.getAdapter().getView(row(thread, text), null, thread);
        // The long press goes to the bubble, not the row, because only the part marked for long
        // clicks offers the action menu.
        bubble(row).performLongClick();
        // The action menu is taken as the latest dialog shown, so nothing else may open a dialog
        // between the press and this line.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // Every entry equal to the action is clicked; an action not in the menu clicks nothing
            // and fails silently.
            if (action.equals(dialog.getListView().getAdapter().getItem(i))) shadowOf(dialog).clickOnItem(i);
        }
    }

    private static View bubble(View view) {
        // Finds, depth-first, the first JLinearLayout whose config marks it as a long-click part;
        // returns null if the row has none.
        if (view instanceof JLinearLayout && ((JLinearLayout) view).getConfig().jlistPartLongClick) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = bubble(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The rows of a list tab (its fragment's type argument), the tab selected as the user selects it. */
    static ListView tab(FragmentActivity screen, String type) {
        ViewPager pager = screen.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            // Objects.equals lets null select the tab whose fragment has no "type" argument, as
            // the approval and check tests do with tab(screen, null).
            if (Objects.equals(type, f.getArguments().getString("type"))) {
                // false jumps straight to the page with no smooth scroll.
                pager.setCurrentItem(i, false);
                // The fragment's view exists only once the pager has created that page, so the
                // list is read after waiting for it.
                waitFor(() -> f.getView() != null);
                return ((JSwipeListView) f.getView()).getListView();
            }
        }
        // Reached when no page carries the type, e.g. a misspelt tab name.
        throw new AssertionError("no tab " + type);
    }

    /** The rows of a screen's own list. */
    static ListView rows(Activity screen) {
        return ((JSwipeListView) screen.findViewById(R.id.list)).getListView();
    }

    /** Opens the list's row that shows the text. */
    static <T extends Activity> T openRow(Activity from, ListView list, String text) throws Exception {
        // Rows arrive after loading; the index is taken again below because the list may have
        // changed while waiting.
        waitFor(() -> row(list, text) >= 0);
        int i = row(list, text);
        while (shadowOf(from).getNextStartedActivity() != null) ;
        // The click passes the row's position as both position and id, with a newly built view for
        // that position.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return next(from);
    }

    /** The index of the list's row that shows the text, else -1. */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching is by substring over all visible texts of the row, and the first row that
            // matches wins. For example row(list, "已完成") is the first row showing that label
            // anywhere, not necessarily the task's own row.
            if (text(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        return -1;
    }

    /** The texts a view shows. */
    static String text(View view) {
        // Views that are invisible or gone give "" and hide their children too, so only what a
        // user could see is matched.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Any TextView, buttons included, adds its text and a newline, so texts of separate views
        // never run together into a false match.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test
    public void companyTaskIsAssignedFinishedByTheExecutorAndConfirmedByTheOwner() throws Exception {
        // The owner is 王总 and the second member 李工; the task's executor is picked from everyone
        // the picker offers.
        Company company = new Company("王总", "李工");
        TaskListActivity list = company.open("task");
        list.create(null);
        TaskCreateActivity create = next(list);
        type(create, "title", "浇筑三层楼板");
        type(create, "content", "周五前完成");
        date(create, "expireTime", 1900000000000L);
        // With no names, pick selects everyone offered for "fuzeren", which includes the member.
        pick(create, "fuzeren");
        create.submit(null);
        waitFor(create::isFinishing);
        assertTrue(ShadowToast.showedToast("任务发布成功"));
        // The company is new and the owner has made one task, so entry 0 of the owner's task list
        // is that task.
        long taskId = ask(company.sid, "/company/user/task/list/v1", "companyId", company.id, "type", "owner").getJSONArray("taskArray").getJSONObject(0).getLongValue("taskId");

        // The executor opens it from the to-do and finishes it.
        company.as(company.member);
        // The member opens the task from the server record as a to-do would, not from the list;
        // the false flag is passed through unchanged.
        App.openAppDetail(company.main, new JSONObject().fluentPut("orgType", "company").fluentPut("appName", "task").fluentPut("appId", taskId), false);
        TaskInfoActivity todo = next(company.main);
        waitFor(() -> texts(todo).contains("周五前完成"));
        assertTrue(texts(todo).contains("王总"));
        field(todo.getWindow().getDecorView(), "operateName").performClick();
        confirm(null);
        // The state is read with the owner's session, since company.sid never switches; "finished"
        // means the executor's step reached the server.
        waitFor(() -> "finished".equals(ask(company.sid, "/company/task/info/v1", "taskId", taskId).getJSONObject("task").getString("operateState")));

        // The owner confirms it from the list; the list shows it done.
        company.as(company.owner);
        // The list screen opened before the member's turn is reused; selecting its owner tab shows
        // the task with its state as now loaded.
        ListView mine = tab(list, "owner");
        TaskInfoActivity info = openRow(list, mine, "浇筑三层楼板");
        waitFor(() -> texts(info).contains("李工"));
        // The owner's operate button reads 确认完成 once the executor has finished; on confirming, the
        // state moves from "finished" to "passed".
        assertTrue(texts(info).contains("确认完成"));
        field(info.getWindow().getDecorView(), "operateName").performClick();
        confirm(null);
        waitFor(() -> "passed".equals(ask(company.sid, "/company/task/info/v1", "taskId", taskId).getJSONObject("task").getString("operateState")));
        TaskListActivity again = company.open("task");
        ListView done = tab(again, "owner");
        // The two indexes are equal only when the first row showing 已完成 is the task's own row.
        // With the single task, both are 0 once the done label appears.
        waitFor(() -> row(done, "浇筑三层楼板") >= 0 && row(done, "已完成") == row(done, "浇筑三层楼板"));
    }

    @Test
    public void feedbackThreadTakesEveryKindThenIsForwardedAndRecalled() throws Exception {
        Company company = new Company("赵经理", "钱班长");
        // The task is made through the API with the member as executor, so this test starts
        // straight at the record's feedback thread.
        long taskId = ask(company.sid, "/company/task/add/v1", "companyId", company.id, "title", "外墙脚手架验收",
                "fuzeren", new String[]{company.member.getString("selectInfo")}).getLongValue("taskId");
        JSONObject todo = new JSONObject().fluentPut("orgType", "company").fluentPut("appName", "task").fluentPut("appId", taskId);
        App.openAppDetail(company.main, todo, true);
        TaskInfoActivity info = next(company.main);
        JFeedbackEditView edit = field(info.getWindow().getDecorView(), R.id.feedbackEdit);
        ((TextView) edit.findViewById(R.id.input)).setText("注意安全带");
        // Sends the typed text as the first of five feedback items: text, image, video, file and
        // audio.
        edit.findViewById(R.id.send).performClick();
        ChatEditView.Listener chooser = chooser(edit.getChatEditView());
        ImageChooserActivity.ImageItem image = new ImageChooserActivity.ImageItem();
        image.imageUrl = file("scaffold.png");
        // Each chooser call goes through the same listener the input bar's pickers use, so each
        // becomes one feedback item.
        chooser.onImage(List.of(image));
        chooser.onVideo(file("preview.png"), 320, 240, file("walk.mp4"));
        chooser.onFile("验收表.pdf", file("验收表.pdf"));
        chooser.onAudio(file("note.arm"), 2500);
        JListView thread = thread(info);
        // Five items were sent, so the server's count of 5 means all have been stored.
        waitFor(() -> ask(company.sid, "/company/task/feedbackList/v1", "taskId", taskId).getJSONArray("feedbackArray").size() == 5);
        // The 2500 ms audio is expected to show as 3', so its row appearing means the last send is
        // on screen.
        waitFor(() -> row(thread, "3'") >= 0);
        assertTrue(row(thread, "注意安全带") >= 0);
        assertTrue(row(thread, "验收表.pdf") >= 0);

        // The owner recalls the text; the executor sees the recall and the rest, and forwards the file to the owner.
        longPress(thread, "注意安全带", "撤回");
        // The recall is done by the owner, who sent the text.
        waitFor(() -> ShadowToast.showedToast("撤销成功"));
        company.as(company.member);
        App.openAppDetail(company.main, todo, true);
        TaskInfoActivity other = next(company.main);
        JListView seen = thread(other);
        // The member's thread shows a recall notice naming the owner in place of the text, and the
        // text itself no longer appears in any row.
        waitFor(() -> row(seen, "赵经理撤回消息") >= 0);
        assertEquals(-1, row(seen, "注意安全带"));
        // The member invites the owner and the owner accepts, so the two are friends before the
        // member forwards to the owner.
        AppDriver.api(company.member.getString("newSid"), "/user/friend/invite/v1", new JSONObject().fluentPut("friendId", company.owner.getLongValue("userId")));
        AppDriver.api(company.sid, "/user/friend/add/v1", new JSONObject().fluentPut("friendId", company.member.getLongValue("userId")));
        longPress(seen, "验收表.pdf", "转发");
        ForwardActivity forward = next(other);
        JListView targets = forward.findViewById(R.id.list);
        // The owner is put into the forward list directly as a user target with the forward_item
        // layout, rather than waiting for the list to load one.
        targets.getAdapter().addItem(targets.parse(new JSONObject().fluentPut("type", "user").fluentPut("targetId", company.owner.getLongValue("userId"))
                .fluentPut("targetName", "赵经理"), R.layout.forward_item), true);
        // Clicking row 0 selects that target for the submit below.
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        forward.submit(null);
        waitFor(() -> ShadowToast.showedToast("转发成功"));
        // The owner's first message entry is expected to be the forwarded file, shown as [文件].
        assertEquals("[文件]", ask(company.sid, "/user/message/list/v1").getJSONArray("list").getJSONObject(0).getString("text"));
    }

    @Test
    public void leaveIsApprovedInTurnThenDeleted() throws Exception {
        Company company = new Company("孙总", "周会计");
        // A third member joins, so picking everyone for the approver list gives at least two
        // approvers to agree in turn.
        company.join("吴经理");
        ApproveActivity approve = company.open("form");
        approve.create(approve.getWindow().getDecorView().findViewWithTag("请假"));
        ApproveCreateActivity create = next(approve);
        type(create, "leaveType", "事假");
        date(create, "startDate", 1900000000000L);
        // The end date is 172800000 ms after the start date.
        date(create, "endDate", 1900172800000L);
        type(create, "num", "3");
        type(create, "content", "回老家办事");
        // Everyone offered becomes an approver; processArray below holds them in the order they
        // must agree.
        pick(create, "shenpiList");
        create.submit(null);
        waitFor(create::isFinishing);
        assertTrue(ShadowToast.showedToast("审批发起成功"));
        // The one form the owner has started is entry 0 of their list.
        JSONObject form = ask(company.sid, "/company/user/form/list/v1", "companyId", company.id, "type", "owner").getJSONArray("formArray").getJSONObject(0);
        JSONObject first = form.getJSONArray("processArray").getJSONObject(0), second = form.getJSONArray("processArray").getJSONObject(1);
        approve.owner(null);
        ApproveListActivity mine = next(approve);
        // While the first approver has not acted, the owner's list names them as the one
        // approving.
        waitFor(() -> row(rows(mine), first.getString("nickName") + "正在审批") >= 0);

        // Each approver in turn agrees: the first from the to-do tab, the second from the to-do message.
        company.as(first.fluentPut("newSid", session(company, first)));
        approve.executor(null);
        ApproveExecutorActivity pending = next(approve);
        // The executor screen's untyped tab lists forms waiting on the signed-in user.
        ApproveInfoActivity info = openRow(pending, tab(pending, null), "孙总的请假审批");
        waitFor(() -> texts(info).contains("回老家办事") && texts(info).contains("审批中"));
        info.agree(null);
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("审批成功"));
        // The second approver is reached through the form's id, the same way a to-do message opens
        // it.
        company.as(second.fluentPut("newSid", session(company, second)));
        App.openAppDetail(company.main, new JSONObject().fluentPut("orgType", "company").fluentPut("appName", "form")
                .fluentPut("appId", form.getLongValue("formId")), false);
        ApproveInfoActivity last = next(company.main);
        // 已同意 shows the first approver's agreement on the record before the second agrees.
        waitFor(() -> texts(last).contains("已同意"));
        last.agree(null);
        confirm(null);
        // After the last agreement the record screen closes itself, which is the signal that the
        // approval went through.
        waitFor(last::isFinishing);

        // The owner sees it passed, and deletes it.
        company.as(company.owner);
        approve.owner(null);
        ApproveListActivity done = next(approve);
        // Opens the row showing 已通过, the form the two approvers passed.
        ApproveInfoActivity passed = openRow(done, rows(done), "已通过");
        // The delete button appears only after the record has loaded for its owner, so it is
        // waited for rather than clicked at once.
        waitFor(() -> passed.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        passed.findViewById(R.id.delete).performClick();
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        approve.owner(null);
        ApproveListActivity after = next(approve);
        // A deleted form stays in the owner's list, marked 已删除.
        waitFor(() -> row(rows(after), "已删除") >= 0);
    }

    @Test
    public void companyCheckOfAProjectIsAnsweredRectifiedAndPassed() throws Exception {
        Company company = new Company("郑总", "冯工");
        // A project under the company is made with the owner's session and its id is kept from the
        // reply's "object".
        long projectId = AppDriver.api(company.sid, "/project/add/v1", new JSONObject().fluentPut("name", "滨江花园")
                .fluentPut("companyId", company.id).fluentPut("companyName", "总公司").fluentPut("companyType", "总包"))
                .getJSONObject("object").getLongValue("projectId");
        // The member joins the project with a role so that they are part of the project the check
        // is about.
        AppDriver.api(company.member.getString("newSid"), "/project/user/add/v1", new JSONObject().fluentPut("projectId", projectId)
                .fluentPut("companyId", company.id).fluentPut("role", "施工员"));
        CheckListActivity list = company.open("check");
        list.create(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Creating a check first asks in a dialog what it is of; item 0 is taken.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        CheckCreateActivity create = next(list);
        type(create, "location", "三号楼二层");
        type(create, "content", "临边防护");
        // The form starts with one question; this adds a second, so questions holds children 0 and
        // 1 below.
        create.addQuestion(null);
        ViewGroup questions = create.findViewById(R.id.questions);
        ((JAudioEditView) field(questions.getChildAt(0), "content")).setData("缺少护栏", null, null, 0);
        ((JAudioEditView) field(questions.getChildAt(1), "content")).setData("安全网破损", null, null, 0);
        pick(create, "fuzeren");
        create.submit(null);
        waitFor(create::isFinishing);
        assertTrue(ShadowToast.showedToast("检查发布成功"));
        CheckInfoActivity mine = openRow(list, tab(list, "owner"), "临边防护");
        // 检查情况(2) counts the two questions entered above.
        waitFor(() -> texts(mine).contains("检查情况(2)") && texts(mine).contains("安全网破损") && texts(mine).contains("冯工"));

        // The rectifier answers the first question on its own thread, then reports it rectified.
        company.as(company.member);
        // Read with the owner's session: the owner's check list has just this one check.
        long checkId = ask(company.sid, "/company/user/check/list/v1", "companyId", company.id, "type", "owner").getJSONArray("checkArray").getJSONObject(0).getLongValue("checkId");
        App.openAppDetail(company.main, new JSONObject().fluentPut("orgType", "company").fluentPut("appName", "check").fluentPut("appId", checkId), false);
        CheckInfoActivity info = next(company.main);
        waitFor(() -> texts(info).contains("缺少护栏"));
        // Only the first question row's 查看问题 is tapped, so the answer below lands on that
        // question's own thread.
        find(((ViewGroup) info.findViewById(R.id.checkItemArray)).getChildAt(0), TextView.class, "查看问题").performClick();
        CheckQuestionActivity question = next(info);
        waitFor(() -> texts(question).contains("缺少护栏"));
        JFeedbackEditView edit = question.findViewById(R.id.feedbackEdit);
        ((TextView) edit.findViewById(R.id.input)).setText("护栏已补装");
        edit.findViewById(R.id.send).performClick();
        waitFor(() -> row(thread(question), "护栏已补装") >= 0);
        // The check record stays open beneath the question screen; its operate button reports the
        // check rectified.
        field(info.getWindow().getDecorView(), "operateName").performClick();
        confirm(null);
        waitFor(() -> "finished".equals(ask(company.sid, "/company/check/info/v1", "checkId", checkId).getJSONObject("check").getString("operateState")));

        // The owner passes it; the check shows passed in the list of all.
        company.as(company.owner);
        CheckListActivity again = company.open("check");
        // The untyped tab lists all checks, where the owner finds it again.
        CheckInfoActivity owned = openRow(again, tab(again, null), "临边防护");
        // 确认通过 is what the owner's operate button reads once the rectifier has finished.
        waitFor(() -> texts(owned).contains("确认通过"));
        field(owned.getWindow().getDecorView(), "operateName").performClick();
        confirm(null);
        CheckListActivity last = company.open("check");
        // A new list screen is opened so the check's state is loaded again after passing.
        waitFor(() -> row(tab(last, null), "已通过") >= 0);
    }

    @Test
    public void noticeReachesItsReceiversUnreadUntilReadThenIsDeleted() throws Exception {
        Company company = new Company("陈总", "褚工");
        for (String title : new String[]{"节前安全检查", "春节放假安排"}) {
            // A new list screen is opened for each notice, since the create screen returns to the
            // one that started it.
            NoticeListActivity list = company.open("bulletin");
            list.create(null);
            NoticeCreateActivity create = next(list);
            type(create, "title", title);
            type(create, "content", title + "详见附件");
            // Everyone offered becomes a receiver, so the member receives both notices.
            pick(create, "fuzeren");
            create.submit(null);
            waitFor(create::isFinishing);
            assertTrue(ShadowToast.showedToast("公告发布成功"));
        }

        // The receiver sees both unread, with the count on the tab; one read, one stays unread.
        company.as(company.member);
        NoticeListActivity received = company.open("bulletin");
        ListView inbox = tab(received, "executor");
        waitFor(() -> row(inbox, "春节放假安排") >= 0 && row(inbox, "节前安全检查") >= 0);
        // The executor tab's counter shows 2, one for each unread notice.
        waitFor(() -> "2".equals(((TextView) received.findViewById(R.id.executor)).getText().toString()));
        // 有更新 marks a notice the receiver has not opened yet.
        assertTrue(text(inbox.getAdapter().getView(row(inbox, "春节放假安排"), null, inbox)).contains("有更新"));
        NoticeInfoActivity info = openRow(received, inbox, "春节放假安排");
        waitFor(() -> texts(info).contains("春节放假安排详见附件") && texts(info).contains("陈总"));
        NoticeListActivity later = company.open("bulletin");
        ListView again = tab(later, "executor");
        // A list opened after reading shows the read notice without 有更新, while the other keeps it.
        waitFor(() -> row(again, "春节放假安排") >= 0 && !text(again.getAdapter().getView(row(again, "春节放假安排"), null, again)).contains("有更新"));
        assertTrue(text(again.getAdapter().getView(row(again, "节前安全检查"), null, again)).contains("有更新"));

        // The owner deletes one; it leaves the lists.
        company.as(company.owner);
        NoticeListActivity mine = company.open("bulletin");
        NoticeInfoActivity own = openRow(mine, tab(mine, "owner"), "春节放假安排");
        waitFor(() -> own.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        own.findViewById(R.id.delete).performClick();
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        // The owner's original list screen is reused, so the deleted row must vanish through that
        // screen's own refresh.
        ListView left = tab(mine, "owner");
        waitFor(() -> row(left, "节前安全检查") >= 0 && row(left, "春节放假安排") < 0);
    }

    @Test
    public void certificatesAreListedByTagAndDeleted() throws Exception {
        Company company = new Company("卫总", "蒋工");
        CertListActivity list = company.open("certificate");
        String[][] certs = {{"安全生产许可证", "资质"}, {"一级建造师", "人员"}};
        for (String[] cert : certs) {
            list.create(null);
            CertCreateActivity create = next(list);
            // Only the first certificate is first submitted empty, to see the name check refuse it
            // before the fields are filled.
            if (cert == certs[0]) {
                create.submit(null);
                waitFor(() -> ShadowToast.showedToast("请输入证书名称"));
            }
            type(create, "name", cert[0]);
            type(create, "tag", cert[1]);
            date(create, "expireDate", 1900000000000L);
            // The reminder 一个月 is expected to show on the record as 30.
            type(create, "remindDay", "一个月");
            create.submit(null);
            waitFor(create::isFinishing);
            assertTrue(ShadowToast.showedToast("证书添加成功"));
        }
        CertListActivity all = company.open("certificate");
        waitFor(() -> row(rows(all), "安全生产许可证") >= 0 && row(rows(all), "一级建造师") >= 0);

        all.filter(null);
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        // The tag filter offers three entries for the two tags used.
        assertEquals(3, tags.getListView().getAdapter().getCount());
        // Every entry equal to 人员 is clicked, leaving only the certificate with that tag in the
        // list.
        for (int i = 0; i < 3; i++) if ("人员".equals(tags.getListView().getAdapter().getItem(i))) shadowOf(tags).clickOnItem(i);
        waitFor(() -> row(rows(all), "一级建造师") >= 0 && row(rows(all), "安全生产许可证") < 0);

        CertInfoActivity info = openRow(all, rows(all), "一级建造师");
        waitFor(() -> texts(info).contains("人员") && texts(info).contains("30"));
        info.findViewById(R.id.delete).performClick();
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        // Of the two certificates, one is left on the server after the delete.
        waitFor(() -> ask(company.sid, "/company/user/certificate/list/v1", "companyId", company.id).getJSONArray("certificateArray").size() == 1);
    }

    @Test
    public void everyApprovalKindIsStartedFromItsOwnForm() throws Exception {
        Company company = new Company("韩总", "杨出纳");
        ApproveActivity approve = company.open("form");
        String[] kinds = {"通用", "方案", "合同", "工程量", "工程联系单", "文件", "采购", "报销", "物品领用", "请假", "出差", "外出"};
        for (String kind : kinds) {
            // Each kind's create button carries the kind's name as its tag.
            approve.create(approve.getWindow().getDecorView().findViewWithTag(kind));
            ApproveCreateActivity create = next(approve);
            // Only required fields are filled: text "2", an empty choice set to 其他, one date and
            // everyone offered.
            fillRequired(create, create.getWindow().getDecorView());
            create.submit(null);
            waitFor(create::isFinishing);
        }
        JSONArray forms = ask(company.sid, "/company/user/form/list/v1", "companyId", company.id, "type", "owner").getJSONArray("formArray");
        // One form per kind, 12 in all; the size is checked here because the set below would merge
        // equal entries.
        assertEquals(12, forms.size());
        Set<String> made = new HashSet<>();
        // Each form is keyed as "type title", e.g. a reimbursement becomes "reimburse null"
        // because it has no title.
        for (int i = 0; i < forms.size(); i++) made.add(forms.getJSONObject(i).getString("type") + " " + forms.getJSONObject(i).getString("title"));
        // The general kinds share type common and are told apart by title, with 通用 ending up as
        // 其他; every other kind has a type of its own and no title.
        assertTrue(made.containsAll(List.of("common 方案", "common 合同", "common 工程量", "common 工程联系单", "common 文件", "common 其他",
                "purchase null", "reimburse null", "reception null", "leave null", "travel null", "goout null")));
        approve.owner(null);
        ApproveListActivity mine = next(approve);
        // All 12 show in the owner's list, titled with the owner's name and the kind, e.g.
        // 韩总的外出审批.
        waitFor(() -> rows(mine).getAdapter().getCount() == 12 && row(rows(mine), "韩总的物品领用审批") >= 0 && row(rows(mine), "韩总的外出审批") >= 0);
    }
}
