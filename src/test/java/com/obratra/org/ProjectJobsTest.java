/*
 * Exercises project features end to end on Robolectric. Each test signs in its own user with
 * AppDriver.main and seeds data through api calls or the server's store. It then drives activities
 * by calling their click handlers with null views. Finally it checks what screens show, which
 * toasts appear, and the stored documents. The helpers project and joins build the usual setup: a
 * project owned by the signed-in user with two companies, plus extra users who join it. The
 * helpers member and companyOf read stored membership back.
 */
package com.obratra.org;

import static com.obratra.AppDriver.choose;
import static com.obratra.AppDriver.confirm;
import static com.obratra.AppDriver.shows;
import static com.obratra.AppDriver.toast;
import static com.obratra.org.OrgKit.api;
import static com.obratra.org.OrgKit.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.R;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.jview.JLabelEditView;
import com.obratra.app.jview.JLabelEditView2;
import com.obratra.app.jview.JSelectView;
import com.obratra.app.jview.JSelectView2;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.UserService;
import com.obratra.im.main.MainActivity;
import com.obratra.im.user.AppEditActivity;
import com.obratra.project.ProjectCompanyAddActivity;
import com.obratra.project.ProjectContactActivity;
import com.obratra.project.ProjectCreateActivity;
import com.obratra.project.ProjectCreateSuccessActivity;
import com.obratra.project.ProjectEditActivity;
import com.obratra.project.ProjectInfoActivity;
import com.obratra.project.ProjectInfoMoreActivity;
import com.obratra.project.ProjectJoinActivity;
import com.obratra.project.ProjectListActivity;
import com.obratra.project.ProjectUserInfoActivity;
import com.obratra.project.ProjectWeatherActivity;
import com.obratra.project.ProjectWeatherCaculatorActivity;
import com.obratra.project.ProjectWeatherHistoryActivity;
import com.obratra.project.sign.SignCreateActivity;
import com.obratra.project.sign.SignCreateDayActivity;
import com.obratra.project.sign.SignCreateTimeActivity;
import com.obratra.project.task.TaskListActivity;
import com.obratra.server.Orgs;
import com.obratra.server.Store;
import com.valretro.common.ui.FlowLayout;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Projects, through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    /** A project of the signed-in user, made through the api, in the city, with his company and another. */
    static long project(String name, String city) throws Exception {
        // The api call adds the caller's own company (总包公司) plus each entry of companyArray, so
        // every project made here has two companies, which is why the tests expect 参建公司(2) before
        // adding or merging any.
        JSONArray companies = new JSONArray();
        companies.add(new JSONObject().fluentPut("companyName", "监理公司").fluentPut("companyType", "监理单位").fluentPut("deletable", true));
        // Only the city varies; province and county are always 浙江省 and 西湖区, and the creator's
        // nickName in the project is 经理, not the user's registered name.
        return api("/project/add/v1", "name", name, "type", "住宅工程", "city", city, "province", "浙江省", "county", "西湖区",
                "companyName", "总包公司", "companyType", "总包", "role", "项目经理", "nickName", "经理", "companyArray", companies)
                .getJSONObject("object").getLongValue("projectId");
    }

    /** Another user, who joins the project in its first company as a 施工员. */
    static JSONObject joins(String nickName, long projectId) throws Exception {
        // A fresh mobile number each time, so calling joins twice on one project gives two
        // distinct users.
        JSONObject user = AppDriver.register(AppDriver.newMobile(), nickName);
        // The company is read straight from the stored project, taking the first entry of its
        // companyArray.
        long companyId = AppDriver.server().store.get("project", projectId).getJSONArray("companyArray").getJSONObject(0).getLongValue("companyId");
        // Sent with the new user's newSid, so the server records that user, not the signed-in one,
        // as the joining member.
        AppDriver.api(user.getString("newSid"), "/project/user/add/v1", new JSONObject().fluentPut("projectId", projectId)
                .fluentPut("companyId", companyId).fluentPut("role", "施工员").fluentPut("nickName", nickName));
        return user;
    }

    static JSONObject member(long projectId, long userId) throws Exception {
        // Membership is matched by orgId, so the projectId serves as the org id of the member
        // document.
        return AppDriver.server().store.first("member", m -> m.getLongValue("orgId") == projectId && m.getLongValue("userId") == userId);
    }

    /** The create form (an empty name gives its message), my company, two more companies, the place; invite and group chat. */
    @Test
    public void createProjectWithCompaniesThenInviteAndMakeItsGroup() throws Exception {
        MainActivity main = AppDriver.main("王经理");
        // The company exists before the form opens, so the form fills its companyName with it,
        // which the wait below checks before submitting.
        api("/company/add/v1", "name", "宏达建设", "type", "总包");
        main.createOrg(null);
        choose("创建项目");
        ProjectCreateActivity create = AppDriver.next(main);
        AppDriver.waitFor(() -> "宏达建设".equals(OrgKit.<JSelectView2>field(create, "companyName").getText()));
        // Submitting with no name gives the validation toast first, so nothing is created yet.
        create.submit(null);
        toast("请输入项目名称");

        OrgKit.<JLabelEditView2>field(create, "name").getEditText().setText("滨江花园");
        OrgKit.<JSelectView2>field(create, "type").setText("住宅工程");
        OrgKit.<JLabelEditView2>field(create, "area").getEditText().setText("12000");
        OrgKit.<JSelectView2>field(create, "role").setText("项目经理");
        // Two more companies on top of the creator's own make the three counted later as 参建公司(3).
        for (String[] c : new String[][]{{"永安监理", "监理单位"}, {"城建设计", "设计单位"}}) {
            create.addCompany(null);
            ProjectCompanyAddActivity add = AppDriver.turn(AppDriver.next(create)); // the device turned: it still adds
            OrgKit.<JLabelEditView>field(add, "companyName").getEditText().setText(c[0]);
            OrgKit.<JSelectView>field(add, "companyType").setText(c[1]);
            add.submit(null);
            // Each add screen must have closed before the next addCompany opens another one.
            AppDriver.waitFor(add::isFinishing);
        }
        create.updateLocation(null);
        OrgKit.pickPlace(create, "滨江工地", "杭州市", null); // typed as an address: the project goes without a snapshot
        create.submit(null);
        ProjectCreateSuccessActivity success = AppDriver.next(create);
        // The project is looked up by name in the store to check the location saved from the
        // picked place.
        assertEquals("文三路滨江工地", AppDriver.server().store.first("project", p -> "滨江花园".equals(p.getString("name"))).getString("location"));
        success.smsInvite(null);
        // The SMS intent started by the success screen carries the invite link in its body.
        assertTrue(OrgKit.started(success).getStringExtra("sms_body").contains("/invite/project?inviteId="));
        success.finish(null);
        AppDriver.waitFor(success::isFinishing);
        // After finishing the success screen, a group chat named after the project must exist.
        assertTrue(AppDriver.server().store.first("group", g -> "滨江花园".equals(g.getString("groupName"))) != null);

        ProjectListActivity.startActivity(main);
        ProjectListActivity list = AppDriver.next(main);
        // The project is opened from its row in the list, the same path a user takes.
        row(((JSwipeListView) list.findViewById(R.id.list)).getListView(), "name", "滨江花园", false);
        ProjectInfoActivity info = AppDriver.next(list);
        shows(info, "参建公司(3)");
        String texts = AppDriver.texts(info);
        // Each value entered on the form, plus the creator's name and role, must appear on the
        // project home.
        for (String text : new String[]{"住宅工程", "浙江省杭州市西湖区", "宏达建设", "永安监理", "城建设计", "王经理", "项目经理"}) {
            assertTrue(text, texts.contains(text));
        }
    }

    /** My projects, unit projects added and deleted, a company added and another merged, the project renamed and moved, my name and role. */
    @Test
    public void projectHomeUnitsCompaniesEditAndMyRole() throws Exception {
        MainActivity main = AppDriver.main("李经理");
        // Two projects, so the list has more than one; only the second gets a worker who joins.
        project("一期工程", "杭州市");
        long projectId = project("二期工程", "杭州市");
        JSONObject worker = joins("周工", projectId);
        ProjectListActivity.startActivity(main);
        ProjectListActivity list = AppDriver.next(main);
        shows(list, "一期工程");
        row(((JSwipeListView) list.findViewById(R.id.list)).getListView(), "name", "二期工程", false);
        ProjectInfoActivity info = AppDriver.next(list);
        shows(info, "参建公司(2)");

        // Each unit name is typed into the confirm dialog; both must succeed before the count
        // reads 2.
        for (String unit : new String[]{"1号楼", "2号楼"}) {
            info.addUnit(null);
            confirm(unit);
            toast("添加成功");
        }
        shows(info, "单位工程数(2)");
        // Clicking a unit's tag asks to delete it; confirm(null) accepts without typing anything.
        tag(info, R.id.unitProject, "1号楼").performClick();
        confirm(null);
        toast("删除成功");
        shows(info, "单位工程数(1)");

        info.addCompany(null);
        ProjectCompanyAddActivity add = AppDriver.next(info);
        OrgKit.<JLabelEditView>field(add, "companyName").getEditText().setText("钢构分包");
        OrgKit.<JSelectView>field(add, "companyType").setText("分包");
        add.submit(null);
        shows(info, "参建公司(3)");
        // Clicking a company tag and choosing 监理公司 merges 总包公司 into it, so the count falls back to
        // 2, while the company added just before stays listed.
        tag(info, R.id.companyList, "总包公司").performClick();
        choose("监理公司");
        shows(info, "参建公司(2)");
        assertTrue(AppDriver.texts(info).contains("钢构分包"));
        // After the merge, the worker's member record must point at 监理公司.
        assertEquals("监理公司", companyOf(projectId, worker));

        info.updateProject(null);
        ProjectEditActivity edit = AppDriver.next(info);
        shows(edit, "二期工程");
        edit.updateName(null);
        OrgKit.setProperty(edit, "二期扩建工程");
        // The name is changed first and checked through its toast; the location is changed in a
        // second visit to the edit screen.
        edit.submit(null);
        toast("修改成功");
        info.updateProject(null);
        edit = AppDriver.next(info);
        edit.updateLocation(null);
        OrgKit.pickPlace(edit, "钱塘工地", "杭州市");
        AppDriver.waitFor(edit::isFinishing);
        // The project home is resumed by hand so that it reloads the project and shows the new
        // name.
        OrgKit.resume(info);
        shows(info, "二期扩建工程");

        info.more(null);
        ProjectInfoMoreActivity more = AppDriver.next(info);
        // The project-specific nickname 经理 given by project() is shown here, not the user's
        // registered name.
        shows(more, "经理");
        more.updateNickname(null);
        OrgKit.setProperty(more, "李总工");
        shows(more, "李总工");
        more.updateRole(null);
        // The role picker is a generic Activity; picking a row returns the role to the more
        // screen.
        Activity roles = AppDriver.next(more);
        row(roles.findViewById(R.id.list), "text", "总监理工程师", false);
        shows(more, "总监理工程师");
    }

    /** The participating company name of a member of the project. */
    private static String companyOf(long projectId, JSONObject user) throws Exception {
        // Maps the member's companyId to the participating company's name through
        // Orgs.projectCompany.
        long companyId = member(projectId, user.getLongValue("userId")).getLongValue("companyId");
        return Orgs.projectCompany(AppDriver.server().store.get("project", projectId), companyId).getString("name");
    }

    /** The tag of a FlowLayout that shows the name. */
    private static View tag(Activity activity, int flow, String name) {
        // Walks the flow's children in order and returns the first whose R.id.name text equals the
        // name. An AssertionError names a missing tag, so the test fails at the lookup rather than
        // on a null click.
        FlowLayout layout = activity.findViewById(flow);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (name.equals(((TextView) layout.getChildAt(i).findViewById(R.id.name)).getText().toString())) return layout.getChildAt(i);
        }
        throw new AssertionError("no tag " + name);
    }

    /** A stranger joins a project in one of its companies, after looking at its admin; a member is taken to its home. */
    @Test
    public void joinProject() throws Exception {
        MainActivity main = AppDriver.main("赵工");
        // The owner is a second user, so the signed-in 赵工 starts as a stranger to the project.
        JSONObject owner = AppDriver.register(AppDriver.newMobile(), "钱经理");
        JSONArray companies = new JSONArray();
        companies.add(new JSONObject().fluentPut("companyName", "钱氏劳务").fluentPut("companyType", "劳务公司").fluentPut("deletable", true));
        // Made with the owner's sid and without city or role fields, unlike project().
        long projectId = AppDriver.api(owner.getString("newSid"), "/project/add/v1", new JSONObject().fluentPut("name", "三期工程")
                .fluentPut("type", "市政工程").fluentPut("companyName", "钱氏总包").fluentPut("companyType", "总包")
                .fluentPut("companyArray", companies)).getJSONObject("object").getLongValue("projectId");

        ProjectJoinActivity.startActivity(main, projectId);
        ProjectJoinActivity join = AppDriver.next(main);
        shows(join, "三期工程");
        join.contactAdmin(null);
        // The contact-admin screen must name the owner, 钱经理.
        shows(AppDriver.next(join), "钱经理");
        OrgKit.<JSelectView>field(join, "role").setText("施工员");
        join.submit(null);
        toast("成功加入项目");
        // Only the role was set on the join screen; the stored nickName is expected to be the
        // user's own name, 赵工.
        JSONObject me = member(projectId, UserService.getUid(main));
        assertEquals("施工员", me.getString("role"));
        assertEquals("赵工", me.getString("nickName"));

        // Once 赵工 is a member, starting the join screen again opens the project home instead.
        ProjectJoinActivity.startActivity(main, projectId);
        assertTrue(AppDriver.next(main) instanceof ProjectInfoActivity);
    }

    /** The members with their roles; one made admin and back, another removed; a share invite. */
    @Test
    public void membersAdminsAndRemoval() throws Exception {
        MainActivity main = AppDriver.main("孙经理");
        long projectId = project("四期工程", "宁波市");
        JSONObject zhou = joins("周工", projectId);
        joins("吴工", projectId);
        ProjectContactActivity.startActivity(main, projectId, false);
        ProjectContactActivity users = AppDriver.next(main);
        JListView list = ((JSwipeListView) users.findViewById(R.id.list)).getListView();
        // Members are listed as "nickname - role"; the creator appears under the project nickname
        // 经理.
        shows(users, "吴工 - 施工员");
        assertTrue(AppDriver.texts(users).contains("经理 - 项目经理"));

        row(list, "nickName", "周工", false);
        ProjectUserInfoActivity user = AppDriver.next(users);
        shows(user, "总包公司");
        user.setAdmin(null);
        confirm(null);
        toast("授权成功");
        // The admin flag is checked on the stored member after each change, not only by its toast.
        assertTrue(member(projectId, zhou.getLongValue("userId")).getBooleanValue("admin"));
        user.cancelAdmin(null);
        confirm(null);
        toast("成功退出管理员");
        assertFalse(member(projectId, zhou.getLongValue("userId")).getBooleanValue("admin"));

        row(list, "nickName", "吴工", false);
        ProjectUserInfoActivity wu = AppDriver.next(users);
        shows(wu, "吴工");
        wu.delete(null);
        confirm(null);
        toast("成员删除成功");
        // Inviting through a third-party platform shows no screen to check, so the test waits for
        // an orgInvite record for the project instead.
        users.addUser(null);
        choose("第三方平台邀请");
        Store store = AppDriver.server().store;
        AppDriver.waitFor(() -> !store.find("orgInvite", i -> i.getLongValue("orgId") == projectId).isEmpty());
        // Two members remain: the creator and 周工, after 吴工 was removed.
        assertEquals(2, Orgs.members(store, "project", projectId).size());
    }

    /** The weather from the app grid, switching project in its drawer, the degree-day calculator in its three modes over given temperatures, the month's history. */
    @Test
    public void weatherCalculatorAndHistory() throws Exception {
        MainActivity main = AppDriver.main("冯经理");
        project("五期工程", "温州市");
        project("九期工程", "宁波市");
        Store store = AppDriver.server().store;
        LocalDate today = LocalDate.now();
        // Forty days of weather for 温州市 only, each with max 20 and min 10, so every day adds
        // (20+10)/2 = 15 degree-days. Forty days covers any whole month up to today.
        for (int i = 0; i < 40; i++) {
            store.add("weather", "weatherId", new JSONObject().fluentPut("city", "温州市").fluentPut("maxAir", 20).fluentPut("minAir", 10)
                    .fluentPut("weather", "晴").fluentPut("date", Integer.parseInt(today.minusDays(i).format(DateTimeFormatter.BASIC_ISO_DATE))));
        }
        OrgKit.openApp(main, "天气");
        ProjectWeatherActivity weather = AppDriver.next(main);
        shows(weather, "温州市");
        // The first project's city, 温州市, is shown with today's date.
        assertTrue(AppDriver.texts(weather).contains(today.toString()));

        weather.openMenu(null);
        // Switching project in the drawer switches the city shown.
        row(weather.findViewById(R.id.projectList), "name", "九期工程", false);
        shows(weather, "宁波市");
        row(weather.findViewById(R.id.projectList), "name", "五期工程", false);
        shows(weather, "温州市");

        weather.caculator(null);
        ProjectWeatherCaculatorActivity calc = AppDriver.next(weather);
        ((TextView) calc.findViewById(R.id.startDate)).setText(today.minusDays(2).toString());
        ((TextView) calc.findViewById(R.id.endDate)).setText(today.toString());
        calc.submit(null);
        // Three days, today-2 through today, give 3 × 15 = 45.0 degree-days.
        shows(calc, "45.0°天");
        calc.selectMode(null);
        choose("达到600°天的开始时间");
        ((TextView) calc.findViewById(R.id.endDate)).setText(today.toString());
        calc.submit(null);
        // With the end fixed at today, reaching 600 needs 600 / 15 = 40 days, so the start is
        // today-39, the oldest seeded day.
        shows(calc, today.minusDays(39).toString());
        calc.selectMode(null);
        choose("达到600°天的结束时间");
        ((TextView) calc.findViewById(R.id.startDate)).setText(today.minusDays(3).toString());
        calc.submit(null);
        // From today-3 to today is 4 × 15 = 60, below 600, so the result says the target was not
        // reached.
        shows(calc, "未达到600°天, 截止今天为60.0°天");

        weather.history(null);
        ProjectWeatherHistoryActivity history = AppDriver.next(weather);
        // History starts at the first of the current month, shown as MM/dd.
        shows(history, today.withDayOfMonth(1).format(DateTimeFormatter.ofPattern("MM/dd")));
        assertTrue(AppDriver.texts(history).contains("最高温度"));
        // One row per day from the 1st to today; all of them are seeded, since 40 exceeds any
        // month's length.
        assertEquals(today.getDayOfMonth(), ((JListView) history.findViewById(R.id.list)).getAdapter().getCount());
    }

    /** The grid's sign-in asks to make an attendance group; name, two people, four times, weekdays, a place (none gives its message); one person dropped on edit. */
    @Test
    public void attendanceGroup() throws Exception {
        MainActivity main = AppDriver.main("蒋经理");
        long projectId = project("六期工程", "杭州市");
        joins("沈工", projectId);
        joins("韩工", projectId);
        OrgKit.openApp(main, "签到");
        // With no attendance group yet, the sign-in app asks to create one; confirm(null) accepts.
        confirm(null);
        SignCreateActivity sign = AppDriver.next(main);
        OrgKit.<JLabelEditView>field(sign, "name").getEditText().setText("工地考勤");

        View people = sign.findViewById(R.id.userArray);
        // The people row fills in asynchronously, so the test waits until its add button exists
        // before clicking it.
        AppDriver.waitFor(() -> people.findViewById(R.id.add) != null);
        people.findViewById(R.id.add).performClick();
        SelectPeopleActivity picker = AppDriver.next(sign);
        JListView pickerList = ((JIndexListView) picker.findViewById(R.id.list)).getListView();
        row(pickerList, "nickName", "沈工", false);
        row(pickerList, "nickName", "韩工", false);
        picker.ok(null);

        sign.selectTime(null);
        SignCreateTimeActivity times = AppDriver.turn(AppDriver.next(sign)); // the pickers kept their caller through a turn of the device
        // The times are accepted as changeTime leaves them; the four stored values are checked
        // after submit.
        times.changeTime(null);
        times.ok(null);
        sign.selectDay(null);
        SignCreateDayActivity days = AppDriver.turn(AppDriver.next(sign));
        // The rows are the children of the content view's first child; rows 1 and 3 give Monday
        // and Wednesday, as the summary 每周一、三 confirms.
        ViewGroup rows = (ViewGroup) ((ViewGroup) days.findViewById(android.R.id.content)).getChildAt(0);
        days.select(rows.getChildAt(1));
        days.select(rows.getChildAt(3));
        days.ok(null);
        shows(sign, "每周一、三");
        sign.submit(null);
        // Submitting without a place gives this message, and the group is not yet created.
        toast("请添加办公地点");
        sign.addLocation(null);
        OrgKit.pickPlace(sign, "六期项目部", "杭州市");
        sign.submit(null);
        // A successful submit opens the sign-in web page for this project.
        assertTrue(OrgKit.url(OrgKit.started(sign)).contains("obratra-sign/index.html#/home?projectId=" + projectId));

        JSONObject signin = AppDriver.server().store.first("signin", g -> g.getLongValue("projectId") == projectId);
        assertEquals("[\"09:00\",\"12:00\",\"13:30\",\"18:00\"]", signin.getJSONArray("timeArray").toJSONString());
        assertEquals(2, signin.getJSONArray("userIds").size());
        // The true argument opens the form on the existing group of the project.
        SignCreateActivity.startActivity(main, projectId, true);
        SignCreateActivity edit = AppDriver.next(main);
        shows(edit, "B  09:00 - 18:00");
        assertTrue(AppDriver.texts(edit).contains("六期项目部"));
        edit.findViewById(R.id.userArray).findViewById(R.id.add).performClick();
        SelectPeopleActivity repick = AppDriver.next(edit);
        // Clicking 韩工, who is already picked, drops him, leaving one person.
        row(((JIndexListView) repick.findViewById(R.id.list)).getListView(), "nickName", "韩工", false);
        repick.ok(null);
        edit.submit(null);
        // The wait reads the same document object fetched earlier, so it relies on the store
        // updating that object in place.
        AppDriver.waitFor(() -> signin.getJSONArray("userIds").size() == 1);
    }

    /** The current org's app grid, switching org in the slide-down list, an app opened by name, the common apps edited. */
    @Test
    public void appGridSwitchOrgAndEditApps() throws Exception {
        MainActivity main = AppDriver.main("陈经理");
        // The company is made before the project, and is expected to be the current org when the
        // app tab opens.
        api("/company/add/v1", "name", "陈氏建设", "type", "总包");
        project("七期工程", "杭州市");
        main.findViewById(R.id.tab_app).performClick();
        // The company's grid shows its address book, and the header names the company.
        shows(main, "公司通讯录");
        assertEquals("陈氏建设", ((TextView) main.findViewById(R.id.orgName)).getText().toString());

        main.dropdownOrgList(null);
        View org = OrgKit.text(main.getWindow().getDecorView(), "七期工程");
        ((View) org.getParent()).performClick();
        // Gives the switch a second of idle time before the grid is checked.
        OrgKit.idleFor(1000);
        shows(main, "天气");
        assertEquals("七期工程", ((TextView) main.findViewById(R.id.orgName)).getText().toString());
        OrgKit.openApp(main, "任务");
        // Opening 任务 is checked by the class of the started intent, not by a new screen.
        assertEquals(TaskListActivity.class.getName(), OrgKit.started(main).getComponent().getClassName());

        OrgKit.openApp(main, "更多");
        AppEditActivity edit = AppDriver.next(main);
        View used = edit.findViewById(R.id.used);
        AppDriver.waitFor(() -> OrgKit.text(used, "曝光") != null);
        ((View) OrgKit.text(used, "曝光").getParent()).performClick();
        edit.submit(null);
        AppDriver.waitFor(edit::isFinishing);
        // Switching tabs away and back makes the grid reload the edited apps.
        main.findViewById(R.id.tab_chat).performClick();
        main.findViewById(R.id.tab_app).performClick();
        AppDriver.waitFor(() -> !AppDriver.texts(main).contains("曝光"));
        assertTrue(AppDriver.texts(main).contains("地勘图纸"));
    }

    /** What must stay: one participating company, unit projects of distinct names, one common app. */
    @Test
    public void projectKeepsOneCompanyDistinctUnitsAndOneApp() throws Exception {
        MainActivity main = AppDriver.main("褚经理");
        long projectId = project("十期工程", "杭州市");
        // The project document is fetched once; its buildingArray is read after the edits below,
        // so the check relies on in-place updates.
        JSONObject project = AppDriver.server().store.get("project", projectId);
        ProjectInfoActivity.startActivity(main, projectId);
        ProjectInfoActivity info = AppDriver.next(main);
        shows(info, "参建公司(2)");
        // Merging 总包公司 into 监理公司 leaves a single company, which then cannot be removed.
        tag(info, R.id.companyList, "总包公司").performClick();
        choose("监理公司");
        shows(info, "参建公司(1)");
        tag(info, R.id.companyList, "监理公司").performClick();
        toast("至少要保留一个参建公司");
        info.addUnit(null);
        confirm("1号楼");
        shows(info, "单位工程数(1)");
        info.addUnit(null);
        // A second unit with the same name is refused, and the stored array keeps one entry.
        confirm("1号楼");
        toast("该单位工程已经存在");
        assertEquals(1, project.getJSONArray("buildingArray").size());

        // The common apps are set to 任务 alone through the api, so removing it on the edit screen
        // must be refused.
        api("/org/app/update/v1", "orgId", projectId, "usedAppArray", new JSONArray().fluentAdd(new JSONObject().fluentPut("appName", "task")));
        OrgKit.openApp(main, "更多");
        AppEditActivity edit = AppDriver.next(main);
        View used = edit.findViewById(R.id.used);
        AppDriver.waitFor(() -> OrgKit.text(used, "任务") != null);
        ((View) OrgKit.text(used, "任务").getParent()).performClick();
        toast("最少留一个应用");
    }
}
