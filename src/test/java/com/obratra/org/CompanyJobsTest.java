/*
 * Robolectric tests that drive the company screens end to end: each test gets a signed-in main
 * screen from AppDriver.main, seeds companies, departments, members, contacts or projects through
 * api calls, then calls activity handlers directly with a null view. They check toasts, shown
 * texts, started intents and records in the server's Store. Each new screen is taken with
 * AppDriver.next from the activity that opened it, right after the handler call that opens it, so
 * these steps must stay in that order. The helpers company, joins and member build and read the
 * shared state, and OrgKit supplies list clicks, form field lookup, place picking and resuming.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.Device;
import com.obratra.R;
import com.obratra.app.jview.JLabelEditView;
import com.obratra.app.jview.JLabelEditView2;
import com.obratra.app.jview.JSelectView;
import com.obratra.app.jview.JSelectView2;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.UserService;
import com.obratra.company.CompanyContactActivity;
import com.obratra.company.CompanyContactCreateActivity;
import com.obratra.company.CompanyContactImportActivity;
import com.obratra.company.CompanyContactInfoActivity;
import com.obratra.company.CompanyContactUpdateActivity;
import com.obratra.company.CompanyCreateActivity;
import com.obratra.company.CompanyCreateSuccessActivity;
import com.obratra.company.CompanyDeptListActivity;
import com.obratra.company.CompanyEditActivity;
import com.obratra.company.CompanyInfoActivity;
import com.obratra.company.CompanyInfoMoreActivity;
import com.obratra.company.CompanyJoinActivity;
import com.obratra.company.CompanyListActivity;
import com.obratra.company.CompanyProjectListActivity;
import com.obratra.company.CompanyProjectMapActivity;
import com.obratra.company.CompanyUserActivity;
import com.obratra.company.CompanyUserInfoActivity;
import com.obratra.im.main.MainActivity;
import com.obratra.server.Store;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

/** Companies, through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {

    /** A company of the signed-in user, made through the api, with its departments. */
    static long company(String name, String... departments) throws Exception {
        // Posts as the device's signed-in user, with OrgKit.api turning the alternating key and
        // value arguments into JSON. Every company made here therefore has the same category,
        // type, creator nickname and place, and only the name varies; companyHomeEditAndMyName
        // relies on the fixed nickname 老板 showing on the more page.
        long companyId = api("/company/add/v1", "name", name, "category", "总公司", "type", "施工单位", "nickName", "老板",
                "city", "杭州市", "location", "文三路华星大厦").getLongValue("companyId");
        // One department call per name, in the given order; with no names the loop does nothing
        // and the company has no departments.
        for (String department : departments) {
            api("/company/department/add/v1", "companyId", companyId, "name", department);
        }
        return companyId;
    }

    /** Another user, who joins the company in the department. */
    static JSONObject joins(String nickName, long companyId, String department) throws Exception {
        // Registers a fresh mobile and posts the join with that user's own newSid, so the device's
        // signed-in user stays the owner. The returned JSON supplies the userId and mobile that
        // later assertions use.
        JSONObject user = AppDriver.register(AppDriver.newMobile(), nickName);
        AppDriver.api(user.getString("newSid"), "/company/user/add/v1", new JSONObject().fluentPut("companyId", companyId)
                .fluentPut("department", department));
        return user;
    }

    /**
     * Reads the member record straight from the server store rather than through the app, so tests
     * can check the admin and department fields after a screen action.
     */
    static JSONObject member(long companyId, long userId) throws Exception {
        return AppDriver.server().store.first("member", m -> m.getLongValue("orgId") == companyId && m.getLongValue("userId") == userId);
    }

    /** The create form (an empty name gives its message, no place a failed upload), the place, the QR page's invite and group chat. */
    @Test
    public void createCompanyThenInviteAndMakeItsGroup() throws Exception {
        // Signs the device in under this nickname; this user becomes the creator of the company
        // made below.
        MainActivity main = AppDriver.main("王工");
        main.createOrg(null);
        choose("创建公司");
        CompanyCreateActivity create = AppDriver.next(main);
        // Submitting with nothing filled in must stop at the name check first.
        create.submit(null);
        toast("请输入公司名称");

        OrgKit.<JLabelEditView2>field(create, "name").getEditText().setText("筑成建设");
        OrgKit.<JSelectView2>field(create, "type").setText("施工单位");
        // Name and type are now set but no place has been picked, so submit fails at the place
        // picture step.
        create.submit(null);
        toast("上传公司地点图片失败");
        // Opens the MapActivity that pickPlace takes up through AppDriver.next.
        create.updateLocation(null);
        OrgKit.pickPlace(create, "华星大厦", "杭州市", null); // typed as an address: the company goes without a snapshot
        // With a place chosen but a null snapshot, submit now succeeds and opens the success
        // screen.
        create.submit(null);
        CompanyCreateSuccessActivity success = AppDriver.next(create);

        success.smsInvite(null);
        // The SMS intent's body must carry the company invite link with an inviteId.
        assertTrue(OrgKit.started(success).getStringExtra("sms_body").contains("/invite/company?inviteId="));
        success.finish(null);
        // The store is read only once the success screen is finishing, so its finish step has
        // completed first; the company group then holds just the creator, hence a size of 1.
        AppDriver.waitFor(success::isFinishing);
        JSONObject group = AppDriver.server().store.first("group", g -> "筑成建设".equals(g.getString("groupName")));
        assertEquals(1, group.getJSONArray("members").size());

        CompanyListActivity.startActivity(main);
        CompanyListActivity list = AppDriver.next(main);
        shows(list, "筑成建设");
        // A plain click on the row whose viewData name matches; the list is read from inside the
        // swipe list view.
        row(((JSwipeListView) list.findViewById(R.id.list)).getListView(), "name", "筑成建设", false);
        CompanyInfoActivity info = AppDriver.next(list);
        // Category and type appear joined by a hyphen.
        shows(info, "总公司-施工单位");
        assertTrue(AppDriver.texts(info).contains("文三路华星大厦"));
        assertTrue(AppDriver.texts(info).contains("王工"));
    }

    /** My companies, the company's home, editing its name, kind and place, my name in it. */
    @Test
    public void companyHomeEditAndMyName() throws Exception {
        MainActivity main = AppDriver.main("李工");
        // Two companies, so the list has more than one row and the second one is chosen on
        // purpose.
        company("甲建设");
        company("乙建设");
        CompanyListActivity.startActivity(main);
        CompanyListActivity list = AppDriver.next(main);
        shows(list, "甲建设");
        row(((JSwipeListView) list.findViewById(R.id.list)).getListView(), "name", "乙建设", false);
        CompanyInfoActivity info = AppDriver.next(list);
        shows(info, "乙建设");

        info.updateCompany(null);
        CompanyEditActivity edit = AppDriver.next(info);
        shows(edit, "乙建设");
        edit.updateName(null);
        // updateName opened a PropertySetActivity; setProperty fills it and submits.
        OrgKit.setProperty(edit, "乙建工集团");
        edit.updateCategory(null);
        choose("分公司");
        edit.submit(null);
        toast("修改成功");
        // The info screen is not resumed here, so getCompanyInfo is called to reload it.
        info.getCompanyInfo();
        shows(info, "乙建工集团");
        assertTrue(AppDriver.texts(info).contains("分公司-施工单位"));

        info.updateCompany(null);
        edit = AppDriver.next(info);
        edit.updateLocation(null);
        // Uses the default 4x4 snapshot. The shown address is the POI snippet 文三路 followed by the
        // title, hence 文三路西溪园区.
        OrgKit.pickPlace(edit, "西溪园区", "杭州市");
        // The edit screen closes itself once the new place is saved, and only then is info
        // reloaded.
        AppDriver.waitFor(edit::isFinishing);
        info.getCompanyInfo();
        shows(info, "文三路西溪园区");

        info.more(null);
        CompanyInfoMoreActivity more = AppDriver.next(info);
        shows(more, "老板");
        more.updateNickname(null);
        OrgKit.setProperty(more, "李总");
        shows(more, "李总");
        // The creator asks to leave, and after confirming is refused with the creator-cannot-leave
        // message.
        more.exitCompany(null);
        confirm(null);
        toast("创建人不能退出");
    }

    /** A company's card or QR link: a stranger joins a new company, which has no departments yet; a member is taken to its home. */
    @Test
    public void joinCompanyFromItsLink() throws Exception {
        MainActivity main = AppDriver.main("赵工");
        // The owner is a separate registered user, so the device user is a stranger to the
        // company.
        JSONObject owner = AppDriver.register(AppDriver.newMobile(), "钱总");
        // Only name and type are sent, so this company has no departments.
        long companyId = AppDriver.api(owner.getString("newSid"), "/company/add/v1", new JSONObject().fluentPut("name", "丙建设")
                .fluentPut("type", "监理单位")).getLongValue("companyId");

        CompanyJoinActivity.startActivity(main, companyId);
        CompanyJoinActivity join = AppDriver.next(main);
        shows(join, "丙建设");
        join.submit(null);
        toast("成功加入公司");
        // The device user's uid now has a member record in the store.
        assertNotNull(member(companyId, UserService.getUid(main)));

        // Opening the same link again as a member leads to the company's info screen instead of
        // the join screen.
        CompanyJoinActivity.startActivity(main, companyId);
        assertTrue(AppDriver.next(main) instanceof CompanyInfoActivity);
    }

    /** Members listed with departments; one moved to another department, made admin and back, another removed; a share invite. */
    @Test
    public void membersDepartmentsAdminsAndRemoval() throws Exception {
        MainActivity main = AppDriver.main("孙总");
        long companyId = company("丁建设", "工程部", "材料部");
        JSONObject zhou = joins("周工", companyId, "工程部");
        joins("吴工", companyId, "材料部");

        CompanyUserActivity.startActivity(main, companyId, false);
        CompanyUserActivity users = AppDriver.next(main);
        JListView list = ((JSwipeListView) users.findViewById(R.id.list)).getListView();
        // Rows read as nickname, space, hyphen, space, department.
        shows(users, "周工 - 工程部");
        assertTrue(AppDriver.texts(users).contains("吴工 - 材料部"));

        row(list, "nickName", "周工", false);
        CompanyUserInfoActivity user = AppDriver.next(users);
        shows(user, "周工");
        // The department choice lists the company's departments; picking one saves at once.
        user.changeDept(null);
        choose("材料部");
        toast("修改成功");
        shows(user, "材料部");
        user.setAdmin(null);
        confirm(null);
        toast("授权成功");
        // Admin is checked in the store, not only on screen, and again after cancelling.
        assertTrue(member(companyId, zhou.getLongValue("userId")).getBooleanValue("admin"));
        user.cancelAdmin(null);
        confirm(null);
        toast("成功退出管理员");
        assertFalse(member(companyId, zhou.getLongValue("userId")).getBooleanValue("admin"));

        // The users list is still usable after the first member's screen; the second member is
        // opened from it.
        row(list, "nickName", "吴工", false);
        CompanyUserInfoActivity wu = AppDriver.next(users);
        shows(wu, "吴工");
        wu.delete(null);
        confirm(null);
        toast("成员删除成功");
        // The share invite creates an orgInvite record asynchronously, so the test waits for it.
        users.addUser(null);
        choose("第三方平台邀请");
        Store store = AppDriver.server().store;
        AppDriver.waitFor(() -> !store.find("orgInvite", i -> i.getLongValue("orgId") == companyId).isEmpty());
        // Resuming reloads the list, and the removed member disappears only after the reload.
        OrgKit.resume(users);
        AppDriver.waitFor(() -> !AppDriver.texts(users).contains("吴工"));
        assertTrue(AppDriver.texts(users).contains("周工 - 材料部"));
    }

    /** Departments from the app grid: added, renamed (its people follow), deleted. */
    @Test
    public void departments() throws Exception {
        MainActivity main = AppDriver.main("郑总");
        long companyId = company("戊建设");
        // openApp switches to the app tab and clicks the grid entry whose appLabel matches.
        OrgKit.openApp(main, "部门管理");
        CompanyDeptListActivity depts = AppDriver.next(main);
        for (String name : new String[]{"工程部", "材料部"}) {
            depts.create(null);
            // confirm is given the new department's name for the add dialog.
            confirm(name);
            toast("添加成功");
        }
        JListView list = ((JSwipeListView) depts.findViewById(R.id.list)).getListView();
        shows(depts, "材料部");
        // A member joins after the departments exist, so the rename can be checked on their
        // record.
        JSONObject worker = joins("冯工", companyId, "工程部");

        // A long click brings up the row's menu of edit and delete.
        row(list, "name", "工程部", true);
        choose("修改部门");
        confirm("施工部");
        shows(depts, "施工部");
        // Renaming the department updates the member's stored department too.
        assertEquals("施工部", member(companyId, worker.getLongValue("userId")).getString("department"));
        row(list, "name", "材料部", true);
        choose("删除部门");
        confirm(null);
        // Deletion shows up asynchronously, so the wait covers both the renamed row staying and
        // the deleted one going.
        AppDriver.waitFor(() -> AppDriver.texts(depts).contains("施工部") && !AppDriver.texts(depts).contains("材料部"));
    }

    /** The address book from the app grid: two contacts added (one a landline, dialled as typed), one edited to a user's number (then messaged), two imported from the phone, two deleted. */
    @Test
    public void addressBook() throws Exception {
        MainActivity main = AppDriver.main("陈总");
        company("己建设", "工程部");
        OrgKit.openApp(main, "公司通讯录");
        CompanyContactActivity contacts = AppDriver.next(main);
        contacts.create(null);
        CompanyContactCreateActivity create = AppDriver.next(contacts);
        // One landline and one mobile contact, both entered through the same create form.
        for (String[] c : new String[][]{{"褚工", "02158889999"}, {"卫工", "13900000002"}}) {
            OrgKit.<JLabelEditView>field(create, "nickName").getEditText().setText(c[0]);
            OrgKit.<JLabelEditView>field(create, "phone").getEditText().setText(c[1]);
            OrgKit.<JSelectView>field(create, "department").setText("工程部");
            create.submit(null);
            toast("添加通讯录成功");
        }
        // Resuming reloads the contact list with the two new entries.
        OrgKit.resume(contacts);
        JListView list = ((JIndexListView) contacts.findViewById(R.id.list)).getListView();
        shows(contacts, "卫工");
        row(list, "nickName", "褚工", false);
        CompanyContactInfoActivity info = AppDriver.next(contacts);
        shows(info, "02158889999");
        assertFalse(AppDriver.texts(info).contains("发送消息")); // nobody uses the app with that number
        info.call(null);
        // The dial intent keeps the number exactly as typed, with no formatting.
        assertEquals("tel:02158889999", OrgKit.started(info).getDataString());
        info.edit(null);
        CompanyContactUpdateActivity update = AppDriver.next(info);
        // The update form fills in asynchronously; waiting for the nickname keeps the loaded data
        // from overwriting the phone typed next.
        AppDriver.waitFor(() -> "褚工".equals(OrgKit.<JLabelEditView>field(update, "nickName").getText()));
        // A registered user whose mobile becomes this contact's phone, so the info screen can
        // offer messaging.
        JSONObject chu = AppDriver.register(AppDriver.newMobile(), "褚工");
        OrgKit.<JLabelEditView>field(update, "phone").getEditText().setText(chu.getString("mobile"));
        update.submit(null);
        toast("修改成功");
        OrgKit.resume(info);
        shows(info, "发送消息");
        info.sendMsg(null);
        // The chat intent's friendId must be that user's id; 0 is only the default when the extra
        // is absent.
        assertEquals(chu.getLongValue("userId"), OrgKit.started(info).getLongExtra("friendId", 0));

        // The phone's contacts, as the import screen reads them.
        Device.Provider.serve(ContactsContract.AUTHORITY, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER}, new Object[]{"蒋工", "13700000001"}, new Object[]{"沈工", "13700000002"});
        // A fresh create form, from which the phone import screen is opened.
        contacts.create(null);
        create = AppDriver.next(contacts);
        create.fromContact(null);
        CompanyContactImportActivity phone = AppDriver.next(create);
        JListView phoneList = ((JIndexListView) phone.findViewById(R.id.list)).getListView();
        // Each click marks one phone contact for import.
        row(phoneList, "contactName", "蒋工", false);
        row(phoneList, "contactName", "沈工", false);
        ((JSelectView) phone.findViewById(R.id.department)).setText("工程部");
        // Imports the two marked contacts into the chosen department.
        phone.ok(null);
        toast("导入成功");
        OrgKit.resume(contacts);
        shows(contacts, "沈工");

        // A long click on 卫工, then plain clicks on 卫工 and 蒋工, mark the two rows that delete acts
        // on; 沈工 must survive.
        row(list, "nickName", "卫工", true);
        row(list, "nickName", "卫工", false);
        row(list, "nickName", "蒋工", false);
        contacts.delete(null);
        toast("删除成功");
        AppDriver.waitFor(() -> AppDriver.texts(contacts).contains("沈工") && !AppDriver.texts(contacts).contains("卫工"));
        // Checked after the wait above, so the list has already reloaded.
        assertFalse(AppDriver.texts(contacts).contains("蒋工"));
    }

    /** The company's projects from the app grid, with its people in each, on the map, and one opened. */
    @Test
    public void companyProjects() throws Exception {
        MainActivity main = AppDriver.main("韩总");
        long companyId = company("庚建设");
        // Two projects of this company posted through the api with the same coordinates and the
        // creator as project manager.
        for (String name : new String[]{"一号地块", "二号地块"}) {
            api("/project/add/v1", "name", name, "type", "房建", "companyId", companyId, "companyName", "庚建设",
                    "companyType", "总包", "role", "项目经理", "nickName", "韩总", "latitude", 30.2, "longitude", 120.1);
        }
        OrgKit.openApp(main, "项目列表");
        CompanyProjectListActivity projects = AppDriver.next(main);
        shows(projects, "二号地块");
        assertTrue(AppDriver.texts(projects).contains("一号地块"));
        // The creator is the company's only person in each project, hence 1.
        assertTrue(AppDriver.texts(projects).contains("我公司人员: 1人"));
        projects.openMap(null);
        CompanyProjectMapActivity map = AppDriver.next(projects);
        ReflectionHelpers.setStaticField(CompanyProjectMapActivity.class, "projects", null); // the process killed behind it
        // With the static project list cleared, the map screen must finish itself when turned.
        assertTrue(AppDriver.turn(map).isFinishing());
        row(((JSwipeListView) projects.findViewById(R.id.list)).getListView(), "name", "一号地块", false);
        // A project opens as a web page whose url carries the company's id.
        assertTrue(OrgKit.url(OrgKit.started(projects)).contains("company_project_info?companyId=" + companyId));
    }

    /** A plain member: no edit, no admin actions on others, no deleting contacts; with no company, my companies offers to make one. */
    @Test
    public void plainMemberRights() throws Exception {
        // This user has no company, so the list screen raises a dialog; confirming it opens the
        // create screen.
        MainActivity main = AppDriver.main("杨工");
        CompanyListActivity.startActivity(main);
        CompanyListActivity none = AppDriver.next(main);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm(null);
        assertTrue(AppDriver.next(none) instanceof CompanyCreateActivity);

        JSONObject owner = AppDriver.register(AppDriver.newMobile(), "朱总");
        long companyId = AppDriver.api(owner.getString("newSid"), "/company/add/v1", new JSONObject().fluentPut("name", "辛建设"))
                .getLongValue("companyId");
        AppDriver.api(owner.getString("newSid"), "/company/contact/add/v1", new JSONObject().fluentPut("companyId", companyId)
                .fluentPut("nickName", "秦工").fluentPut("phone", "13900000009"));
        // The device user joins through the api with no department and without admin rights.
        api("/company/user/add/v1", "companyId", companyId);

        CompanyInfoActivity.startActivity(main, companyId);
        CompanyInfoActivity info = AppDriver.next(main);
        shows(info, "辛建设");
        // For a plain member updateCompany starts nothing; idling first lets any posted work run
        // before the check.
        info.updateCompany(null);
        OrgKit.idle();
        assertNull(shadowOf(info).getNextStartedActivity());

        // Opens the owner's member page to try admin actions on another user.
        CompanyUserInfoActivity.startActivity(main, companyId, owner.getLongValue("userId"));
        CompanyUserInfoActivity user = AppDriver.next(main);
        shows(user, "朱总");
        // Both set admin and delete answer with the admins-only message after confirming.
        user.setAdmin(null);
        confirm(null);
        toast("只有公司管理员可以操作");
        user.delete(null);
        confirm(null);
        toast("只有公司管理员可以操作");

        CompanyContactActivity.startActivity(main, companyId);
        CompanyContactActivity contacts = AppDriver.next(main);
        JListView list = ((JIndexListView) contacts.findViewById(R.id.list)).getListView();
        // A long click on a contact leaves delete hidden for a plain member, while create stays
        // visible.
        row(list, "nickName", "秦工", true);
        assertEquals(View.GONE, contacts.findViewById(R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.create).getVisibility());
    }
}
