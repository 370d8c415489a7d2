/*
 * Shows the apps of the selected organization as a grid: getAppList fetches the list for
 * currOrgId, builds a title row followed by the org's hot apps, and tap handlers open native
 * screens or web apps based on appType and appLabel. The last response is kept in orgData and the
 * selected id in currOrgId; getAppList sets both, and the click handlers, getCurrOrgInfo and
 * toggleOrgDialog read them. A quick downward swipe on the grid while it is at its top opens an
 * org picker, and picking a different org sets currOrgId and reloads. When the response lists no
 * orgs, a guide overlay for creating a project or company is added instead of the grid content.
 */
package com.obratra.im.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.App;
import com.obratra.app.core.Http;
import com.obratra.company.CompanyContactActivity;
import com.obratra.company.CompanyCreateActivity;
import com.obratra.company.CompanyDeptListActivity;
import com.obratra.company.CompanyProjectListActivity;
import com.obratra.company.CompanyUserActivity;
import com.obratra.im.user.AppEditActivity;
import com.obratra.im.user.WelcomeActivity;
import com.obratra.project.ProjectContactActivity;
import com.obratra.project.ProjectCreateActivity;
import com.obratra.project.ProjectWeatherActivity;
import com.obratra.project.sign.SignCreateActivity;
import com.obratra.webapp.Webapp;
import com.valretro.common.anim.SlideDown;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JEachView;
import com.valretro.juicer.view.JGridView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AppActivity extends Fragment implements MainTabListener {

    private static final String CacheKey_HideCreateCompanyGuide = AppActivity.class.getName() + ".HideCreateCompanyGuide";

    private static final String CacheKey_HideCreateProjectGuide = AppActivity.class.getName() + ".HideCreateProjectGuide";

    /**
     * Built in onCreateView; refresh treats null as having no view and restarts at
     * WelcomeActivity.
     */
    private ViewModel vm;

    /**
     * Sent as orgId to the app list request and passed to launched screens; 0 until the first
     * successful load copies org.orgId from the response, then also set by the org picker before
     * reloading.
     */
    private long currOrgId;

    /**
     * Whole last app list response, with an "org" object and an "orgList" array; null until the
     * first successful load, which refresh uses to decide whether to show the loading state.
     */
    private JSONObject orgData;

    /** ACTION_DOWN时的x坐标 */
    private float mPosX;
    /** ACTION_DOWN时的y坐标 */
    private float mPosY;
    /** ACTION_DOWN时的time */
    private long mTouchTime;
    /** 最后的x坐标 */
    private float  mCurPosX;
    /** 最后的y坐标 */
    private float mCurPosY;
    /** ACTION_DOWN时的滚动坐标 */
    private float mScrollY;

    /**
     * Attaches an empty arguments bundle to the new fragment.
     */
    public static Fragment newInstance() {
        AppActivity fragment = new AppActivity();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        vm = new ViewModel(inflater.getContext(), R.layout.main_app);

        final LoadingLayout loading = vm.getView(R.id.loading, LoadingLayout.class);
        // Text loading stays visible until getAppList gets a non-empty org list and hides it.
        loading.showTextLoding();

        final JGridView grid = vm.getView(R.id.grid, JGridView.class);
        // Tap dispatch runs in a fixed order: a missing appLabel ends it, then appType "app" opens
        // native screens and "webapp" opens URLs. Any other type does nothing.
        grid.setOnGridClickListener(new JGridView.OnGridClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {

                String appType = item.getString("appType");
                String appLabel = item.getString("appLabel");
                String appUrl = item.getString("appUrl");

                // The title cell and its blank filler cells have no appLabel, so tapping them is
                // ignored here.
                if (appLabel == null) {
                    return;
                }

                if ("app".equals(appType)) {

                    switch (appLabel) {

                        case "更多":

                            AppEditActivity.startActivity(getContext(), currOrgId);
                            break;

                        case "项目列表":

                            CompanyProjectListActivity.startActivity(getContext(), currOrgId);
                            break;

                        case "公司通讯录":
                            CompanyContactActivity.startActivity(getContext(), currOrgId);
                            break;

                        case "部门管理":
                            CompanyDeptListActivity.startActivity(getContext(), currOrgId);
                            break;

                        case "天气":
                            ProjectWeatherActivity.startActivity(getContext(), currOrgId);
                            break;

                        default:

                            // Unlisted native apps open by appName, and an empty appName does
                            // nothing.
                            String appName = item.getString("appName");
                            if (!StringUtil.isEmpty(appName)) {

                                // Only orgType "project" opens in project scope; every other
                                // value, including a missing one, opens in company scope.
                                if ("project".equals(orgData.getJSONObject("org").getString("orgType"))) {
                                    App.openApp(getActivity(), "project", currOrgId, appName);

                                } else {
                                    App.openApp(getActivity(), "company", currOrgId, appName);
                                }
                            }
                            break;
                    }

                } else if ("webapp".equals(appType)) {

                    switch (appLabel) {

                        // Asks the server for this project's sign-in info first. With no "signin"
                        // object, it offers to create a sign-in group; otherwise it opens the
                        // app's URL.
                        case "签到":

                            JSONObject params = new JSONObject();
                            params.put("projectId", currOrgId);

                            RequestConfig option = new RequestConfig();
                            option.mask = true;

                            Http.request(getActivity(), "/project/signin/info/v1", params, option, new Response() {
                                @Override
                                public void onSuccess(JSONObject data, String body) {

                                    if (data.getJSONObject("signin") == null) {

                                        DialogUtil.confirm(getActivity(), "您还没加入签到组, 是否立即创建签到组?",
                                                new DialogUtil.OnConfirmListener() {
                                                    @Override
                                                    public void onConfirm(boolean ok) {
                                                        if (ok) {
                                                            SignCreateActivity.startActivity(getContext(), currOrgId, false);
                                                        }
                                                    }
                                                });

                                    } else {
                                        Webapp.openWebapp(getActivity(), appUrl);
                                    }
                                }
                            });
                            break;

                        default:

                            Webapp.openWebapp(getActivity(), appUrl);
                            break;
                    }
                }
            }
        });
        // Records where the finger went down and its latest position, then decides on release
        // whether the gesture was a quick pull down from the top.
        grid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Zeroing the latest position means a tap with no move events never counts
                        // as a pull: pressing at y=300 and releasing gives 0 - 300 = -300.
                        mCurPosX = 0;
                        mCurPosY = 0;
                        mPosX = event.getX();
                        mPosY = event.getY();
                        // Scroll offset at press time; a pull only counts if the grid was already
                        // at its top.
                        mScrollY = getScrollTop(grid);
                        mTouchTime = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;

                    // Example: down at y=100, last move at y=350, scroll offset 0. The difference
                    // 250 exceeds 200, so a release within 500 ms with getScrollY still 0 toggles
                    // the org list.
                    case MotionEvent.ACTION_UP:

                        // 向下移动
                        if (mScrollY == 0 && mCurPosY - mPosY > 0 && (Math.abs(mCurPosY - mPosY) > 200)) {

                            // 和按下的时间相差不能超500毫秒
                            if (System.currentTimeMillis() - mTouchTime < 500 && grid.getScrollY() == 0) {
                                toggleOrgDialog();
                            }
                        }
                        break;
                }

                // Returning false leaves the event to the grid, so scrolling and item clicks still
                // work.
                return false;
            }
        });

        View addUser = vm.getView(R.id.addUser);
        // Opens the project contact screen or the company user screen according to the org type,
        // and does nothing before any data has loaded.
        addUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (orgData != null) {

                    if ("project".equals(orgData.getJSONObject("org").getString("orgType"))) {
                        ProjectContactActivity.startActivity(getActivity(), currOrgId, true);

                    } else {
                        CompanyUserActivity.startActivity(getActivity(), currOrgId, true);
                    }
                }
            }
        });

        return vm.getRootView();
    }

    /**
     * Loads the app list for currOrgId and rebuilds the grid. When showLoading is true, it empties
     * the grid and shows the spinner before the request, as on first load or after switching org.
     */
    private void getAppList(final boolean showLoading) {

        final LoadingLayout loadingLayout = vm.getView(R.id.loading, LoadingLayout.class);
        final JGridView grid = vm.getView(R.id.grid, JGridView.class);

        if (showLoading) {

            grid.getAdapter().clear(false);
            loadingLayout.showLoading();
        }

        JSONObject params = new JSONObject();
        params.put("orgId", currOrgId);

        RequestConfig option = new RequestConfig();
        option.cache = true;

        Http.request(getActivity(), "/user/app/list/v1", params, option, new Response() {

            @Override
            public boolean onCached(JSONObject data) {

                // Answers true only while the grid has no items, and false once something is
                // shown.
                return grid.getAdapter().isEmpty() ? true : false;
            }

            @Override
            public void onSuccess(final JSONObject data, String body) {

                // 不属于任何组织, 显示引导页
                if (data.getJSONArray("orgList").isEmpty()) {

                    // Kept even when empty so that getOrgData sees the empty list, which makes
                    // toggleOrgDialog return early, and so later refreshes skip the spinner.
                    AppActivity.this.orgData = data;

                    MainActivity activity = (MainActivity) getActivity();
                    activity.refreshUserInfo();

                    // Adding members needs an org, so the button is hidden; currOrgId is left as
                    // it was.
                    vm.getView(R.id.addUser).setVisibility(View.GONE);

                    showGuide();
                    return;
                }

                AppActivity.this.orgData = data;
                JSONObject currOrg = data.getJSONObject("org");
                // The server's chosen org becomes the selection, which is how the initial 0 gets
                // replaced.
                currOrgId = currOrg.getLongValue("orgId");

                vm.getView(R.id.addUser).setVisibility(View.VISIBLE);
                // Removes the guide an earlier empty response may have added, now that an org
                // exists.
                View guide = vm.getRootView().findViewById(R.id.guidePanel);
                if (guide != null) {
                    ((ViewGroup) vm.getRootView()).removeView(guide);
                }

                ((MainActivity) getActivity()).refreshUserInfo();

                List<JGridView.GridItem> items = new ArrayList<>();

                // The title cell plus numColumns - 1 blank label cells fill the first row, so apps
                // start on a new row. With 4 columns that is 1 title and 3 blanks, and the first
                // app lands in the fifth cell.
                JSONObject label = new JSONObject();
                label.put("title", "常用应用");
                items.add(grid.parse(label, R.layout.project_workspace_fragment_label));

                for (int i=0; i<grid.getNumColumns() - 1; i++) {

                    items.add(grid.parse(new JSONObject(), R.layout.project_workspace_fragment_label));
                }

                JSONArray hotAppArray = data.getJSONObject("org").getJSONArray("hotAppArray");
                for (int i=0; i<hotAppArray.size(); i++) {

                    JSONObject item = hotAppArray.getJSONObject(i);
                    // Derived flag for the item layout: count 3 gives true, while 0 or a missing
                    // count (getIntValue gives 0) gives false.
                    item.put("countVisible", item.getIntValue("count") > 0);

                    JGridView.GridItem itemView = grid.parse(item, R.layout.project_workspace_fragment_item);
                    items.add(itemView);
                }
                // Cleared again right before adding so the list is replaced rather than appended,
                // including when showLoading was false and the grid still held old items.
                grid.getAdapter().clear(false);
                grid.getAdapter().addItems(items,true);

                loadingLayout.hideLoading();
            }
        });
    }

    /**
     * Returns the "org" object held in orgData. Before any load, or if it lacks "org", returns a
     * new object with only orgName "应用".
     */
    public JSONObject getCurrOrgInfo() {

        if (orgData != null) {

            JSONObject info = orgData.getJSONObject("org");
            if (info != null) {
                return info;
            }
        }

        JSONObject org = new JSONObject();
        org.put("orgName", "应用");
        return org;
    }

    /**
     * Never returns null; before the first load it gives an empty object whose "orgList" lookup is
     * null.
     */
    public JSONObject getOrgData() {

        return orgData != null ? orgData : new JSONObject();
    }

    /** 不属于任何组织时, 显示引导层 */
    private void showGuide() {

        // The guide is inflated and attached only once; if one is already in the root view,
        // nothing changes.
        View guide = vm.getRootView().findViewById(R.id.guidePanel);
        if (guide == null) {

            guide = LayoutInflater.from(getContext()).inflate(R.layout.main_app_guide, null);
            final ImageView image = guide.findViewById(R.id.image);
            final TextView tabBtnProject = guide.findViewById(R.id.tab_btn_project);
            final TextView tabBtnCompany = guide.findViewById(R.id.tab_btn_company);
            final Button addProject = guide.findViewById(R.id.addProject);
            final Button addCompany = guide.findViewById(R.id.addCompany);

            // The two tab buttons switch the picture, text colours and visible create button
            // between project and company, and the two create buttons open the matching create
            // screen.
            View.OnClickListener eventProxy = new View.OnClickListener() {

                @Override
                @SuppressLint("ResourceType")
                public void onClick(View v) {

                    if (v == tabBtnProject) {

                        // The image must hold a BitmapDrawable here; its bitmap is freed before
                        // the replacement resource is decoded into the view.
                        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                        bitmap.recycle();

                        InputStream is = getResources().openRawResource(R.drawable.app_empty_project, new TypedValue());
                        image.setImageBitmap(BitmapFactory.decodeStream(is));

                        tabBtnProject.setTextColor(getContext().getResources().getColor(R.color.text_black_1));
                        tabBtnCompany.setTextColor(getContext().getResources().getColor(R.color.gray_1));
                        addProject.setVisibility(View.VISIBLE);
                        addCompany.setVisibility(View.GONE);

                    } else if (v == tabBtnCompany) {

                        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                        bitmap.recycle();

                        InputStream is = getResources().openRawResource(R.drawable.app_empty_company, new TypedValue());
                        image.setImageBitmap(BitmapFactory.decodeStream(is));

                        tabBtnProject.setTextColor(getContext().getResources().getColor(R.color.gray_1));
                        tabBtnCompany.setTextColor(getContext().getResources().getColor(R.color.text_black_1));
                        addProject.setVisibility(View.GONE);
                        addCompany.setVisibility(View.VISIBLE);

                    } else if (v == addProject) {

                        ProjectCreateActivity.startActivity(getContext());

                    } else if (v == addCompany) {

                        CompanyCreateActivity.startActivity(getContext());
                    }
                }
            };

            tabBtnProject.setOnClickListener(eventProxy);
            tabBtnCompany.setOnClickListener(eventProxy);
            addCompany.setOnClickListener(eventProxy);
            addProject.setOnClickListener(eventProxy);

            ((ViewGroup) vm.getRootView()).addView(guide, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** 显示, 隐藏组织列表 */
    public void toggleOrgDialog() {

        // Builds and shows the org picker when it is closed; otherwise dismisses it.
        if (!SlideDown.isShow()) {

            final JSONObject orgData = getOrgData();

            JSONArray orgList = orgData.getJSONArray("orgList");
            // Nothing to pick with zero or one org, and nothing to show before the first load,
            // when getOrgData has no "orgList".
            if (orgList == null || orgList.size() <= 1) {
                return;
            }

            // 标记计数大于0的组织
            for (int i=0; i<orgList.size(); i++) {

                JSONObject org = orgList.getJSONObject(i);
                // Layout flag, like countVisible: true only for orgs whose count is above 0.
                org.put("hasCount", org.getIntValue("count") > 0);
            }

            // The panel binds to the whole response, so the list renders the same orgList entries
            // just flagged.
            ViewModel orgPanel = new ViewModel(getContext(), R.layout.main_app_orglist, orgData);

            JEachView orgListView = orgPanel.getView(R.id.list, JEachView.class);
            orgListView.setOnItemClickListener(new JEachView.OnItemClickListener() {

                @Override
                public void onItemClick(int position, JSONObject org) {

                    // Compares with the org of the last loaded response, not the field: the local
                    // currOrgId shadows it. Picking the org already shown does nothing and leaves
                    // the panel open.
                    long newOrgId = org.getLongValue("orgId");
                    JSONObject currOrg = orgData.getJSONObject("org");
                    long currOrgId = currOrg.getLongValue("orgId");

                    if (newOrgId != currOrgId) {

                        // Set before dismissing so that the reload in the callback requests the
                        // new org.
                        AppActivity.this.currOrgId = newOrgId;

                        // 关闭组织列表
                        SlideDown.dismiss(new SlideDown.OnDismissListener() {
                                @Override
                                public void onDismissed() {

                                    // Reloads only after the panel has finished closing, with the
                                    // spinner shown.
                                    getAppList(true);
                                }
                            });
                    }
                }
            });

            View pop = orgPanel.getRootView();
            ScrollView scroll = pop.findViewById(R.id.scroll);
            View list = pop.findViewById(R.id.list);

            // Visible height is capped at four rows of 72dp. Two orgs give 144dp, while six orgs
            // give 288dp and scroll inside.
            int maxLength;
            if (orgList.size() < 4) {
                maxLength = orgList.size();
            } else {
                maxLength = 4;
            }

            scroll.getLayoutParams().height = PixUtil.dip2px(getContext(), 72 * maxLength);
            scroll.scrollTo(0, 0);

            // Animation time grows with the rows shown: 2 rows give 200 ms, 3 give 300 ms and 4
            // give 400 ms.
            int animationDuration = maxLength > 1 && maxLength <= 4 ? 100 * maxLength : 300;
            SlideDown.show(pop, vm.getView(R.id.loading, LoadingLayout.class), animationDuration);

        } else {
            SlideDown.dismiss(null);
        }
    }

    /**
     * Estimates the grid's scroll offset from the first visible position and the top of the first
     * child. It returns 0 with no children or when item 0 sits at the top; position 0 with top -30
     * gives 30.
     */
    public int getScrollTop(JGridView gridView) {

        View c = gridView.getChildAt(0);
        if(c == null) {
            return 0;
        }
        int firstVisiblePosition = gridView.getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition * c.getHeight();
    }

    /**
     * With no view model, starts WelcomeActivity in a new cleared task and finishes the given
     * activity. Otherwise reloads, showing the spinner only if nothing has loaded yet.
     */
    @Override
    public void refresh(Activity activity) {

        if (vm == null) {

            Intent intent = new Intent(activity, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);

            activity.finish();
            return;
        }

        getAppList(orgData == null);
    }

    /**
     * Reloads on resume only while MainActivity's pager is on page 1. The host activity must be a
     * MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();
        if (activity.pager.getPager().getCurrentItem() == 1) {
            refresh(activity);
        }
    }

    /**
     * Running status changes are ignored.
     */
    @Override
    public void onRunningStatusChange(boolean isRunning) { }

}
