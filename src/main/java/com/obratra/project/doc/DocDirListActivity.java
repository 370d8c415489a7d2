/*
 * Shows a project's or company's document directories, one pager page per category. The user can
 * open, create, rename or delete directories, or in select mode pick a file that is handed back
 * through a static listener. The static starters put orgType, orgId and type into the Intent, and
 * a null type means select mode. onCreate reads these extras, sets the title, chooses one or three
 * pages and builds a pager of ViewPagerFrame fragments. Each fragment maps the org kind and
 * category to its four endpoint paths, loads its lists when selected while empty, and reloads
 * after each successful create, rename or delete.
 */
package com.obratra.project.doc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.comp.WebActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.anim.Rotate;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.core.ViewModelAdapter;
import com.valretro.juicer.list.JEasyViewPager;
import com.valretro.juicer.view.JEachView;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the pager; its own fields only decide the title, the number of pages and which category
 * each page shows.
 */
public class DocDirListActivity extends BaseActivity {

    private JEasyViewPager pager;
    /**
     * The category ("document", "drawing" or "report"), or null when the activity was started to
     * pick a file.
     */
    private String type;
    private long orgId;
    private String orgType;
    /**
     * Set only when the Intent carries no type, which happens only through startActivity with a
     * listener.
     */
    private boolean isSelectMode = false;

    /**
     * Receives the file chosen in select mode: its id, name, URL and size in bytes as passed on by
     * DocFileListActivity.
     */
    public interface OnSelectedListener {
        public void onSelected(String fileId, String fileName,String fileUrl,
                               long fileSize);
    }

    /**
     * Static because the listener cannot travel in the Intent; startActivity stores it and
     * ViewPagerFrame.onItemClick calls it when a file is picked.
     */
    private static OnSelectedListener onSelectedListener;

    /**
     * Select-mode entry: the listener must be stored before the launch, since the fragments read
     * it later; the null type is what switches the activity into select mode.
     */
    public static void startActivity(Context context, String orgType, long orgId, OnSelectedListener listener) {
        onSelectedListener = listener;
        doStartActivity(context, orgType, orgId, null);
    }

    /**
     * Browse mode for one category; each of the three browse starters differs only in the type
     * string it passes.
     */
    public static void startDocActivity(Context context, String orgType, long orgId) {
        doStartActivity(context, orgType, orgId, "document");
    }

    public static void startDrawingActivity(Context context, String orgType, long orgId) {
        doStartActivity(context, orgType, orgId, "drawing");
    }

    public static void startDetectActivity(Context context, String orgType, long orgId) {
        doStartActivity(context, orgType, orgId, "report");
    }

    /**
     * Single launch path, so onCreate can rely on the same three extra keys from every starter.
     */
    private static void doStartActivity(Context context, String orgType, long orgId, String type) {
        Intent intent = new Intent(context, DocDirListActivity.class);
        intent.putExtra("orgType", orgType);
        intent.putExtra("orgId", orgId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_doc_list_dir);

        orgType = getIntent().getStringExtra("orgType");
        // orgId falls back to 0 when the extra is absent.
        orgId = getIntent().getLongExtra("orgId", 0);
        type = getIntent().getStringExtra("type");
        // A null type means select mode and keeps the layout's default title; a type outside the
        // three cases also keeps that title, since the switch has no default.
        if (type == null) {
            isSelectMode = true;
        }
        else {
            switch (type) {
                case "document":
                    getView(R.id.title, TextView.class).setText("文档");
                    break;
                case "drawing":
                    getView(R.id.title, TextView.class).setText("地勘图纸");
                    break;
                case "report":
                    getView(R.id.title, TextView.class).setText("检测报告");
                    break;
            }
        }

        // selecting within a project shows one page per type: drawing, document, report
        int pageMode;
        // Example: selecting with orgType "project" gives 3 pages; selecting with "company", or
        // any browse start, gives 1 page.
        if (isSelectMode && !"company".equals(orgType)) {
            pageMode = 3;
        }else {
            pageMode = 1;
        }

        // With a single page there is nothing to switch between, so the tab bar is removed from
        // the layout.
        if(pageMode == 1){
            getView(R.id.tabbar).setVisibility(View.GONE);
        }

        // pageMode is passed as the page count, so getFragment is asked for positions
        // 0..pageMode-1.
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), pageMode) {
            @Override
            public Fragment getFragment(int position) {
                // Example: select mode in a project maps position 0 to drawing, 1 to document and
                // 2 to report; a company always gets document; browse mode reuses the activity's
                // type for its single page.
                if (type == null) {
                    if ("company".equals(orgType)) {
                        return ViewPagerFrame.newInstance(orgType, orgId, "document", isSelectMode);
                    }
                    else {
                        String[] types = new String[] {"drawing", "document", "report"};
                        return ViewPagerFrame.newInstance(orgType, orgId, types[position], isSelectMode);
                    }
                }

                return ViewPagerFrame.newInstance(orgType, orgId, type, isSelectMode);
            }

            @Override
            public void onPageSelected(int index, Fragment fragment) {
                ViewPagerFrame pf = (ViewPagerFrame) fragment;
                if (pf.isEmpty()) {
                    pf.getData();
                }
            }
        };
        // The indicator is bound to the same ViewPager that the tab buttons drive.
        getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());
    }

    /**
     * Tab click handler. The tab's position among its LinearLayout siblings is used as the page
     * index, so tabs must be direct children laid out in page order. Example: the third child
     * gives index 2, the report page in project select mode. false jumps there without smooth
     * scrolling.
     */
    public void tab(View view) {
        LinearLayout ll = (LinearLayout) view.getParent();
        int index = ll.indexOfChild(view);
        pager.getPager().setCurrentItem(index, false);
    }

    /**
     * Opens the help page inside the app's WebActivity.
     */
    public void help(View view) {
        WebActivity.startActivity(this, "http://www.docs.example/tutorial/index-app-doc.html");
    }

    /**
     * One page of directories for one org and category. It shows a main list and a custom list,
     * and handles item taps and long presses on both.
     */
    public static class ViewPagerFrame extends Fragment implements
            JEachView.OnItemClickListener, JEachView.OnItemLongClickListener {

        /**
         * Holds the inflated page layout and the data bound to it; every view lookup and the full
         * response body go through it.
         */
        private ViewModel vm;
        private JEachView dirArray;
        private JEachView customDirArray;
        private String orgType;
        private String type;
        /**
         * The four endpoint paths and the request key for the org id are derived in onCreateView
         * from orgType and type, and reused by every request.
         */
        private String createDirApi;
        private String dirListApi;
        private String dirUpdateApi;
        private String dirDeleteApi;
        private String orgIdApi;
        private long orgId;
        private boolean isSelectMode;

        /**
         * Values travel in the arguments Bundle rather than constructor fields, so they are
         * available again whenever the fragment's view is created.
         */
        public static Fragment newInstance(String organizationType, long orgId, String type, boolean isSelectMode) {
            Fragment pf = new ViewPagerFrame();
            Bundle args = new Bundle();
            args.putBoolean("isSelectMode", isSelectMode);
            args.putString("orgType", organizationType);
            args.putLong("orgId", orgId);
            args.putString("type", type);
            pf.setArguments(args);
            return pf;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            isSelectMode = getArguments().getBoolean("isSelectMode", false);
            type = getArguments().getString("type");
            orgType = getArguments().getString("orgType");
            orgId = getArguments().getLong("orgId", 0);
            // "project" uses the projectId key with a path set per category. Any other orgType
            // uses companyId, and only "document" gets paths there, which matches the activity
            // giving companies only the document page.
            if ("project".equals(orgType)) {
                orgIdApi = "projectId";

                switch (type) {
                    case "document":
                        createDirApi = "/project/document/dir/add/v1";
                        dirListApi = "/project/document/dir/list/v1";
                        dirUpdateApi = "/project/document/dir/update/v1";
                        dirDeleteApi = "/project/document/dir/delete/v1";
                        break;
                    case "report":
                        createDirApi = "/project/report/dir/add/v1";
                        dirListApi = "/project/report/dir/list/v1";
                        dirUpdateApi = "/project/report/dir/update/v1";
                        dirDeleteApi = "/project/report/dir/delete/v1";
                        break;
                    case "drawing":
                        createDirApi = "/project/drawing/dir/add/v1";
                        dirListApi = "/project/drawing/dir/list/v1";
                        dirUpdateApi = "/project/drawing/dir/update/v1";
                        dirDeleteApi = "/project/drawing/dir/delete/v1";
                        break;
                }
            }
            else {
                orgIdApi = "companyId";

                switch (type) {
                    case "document":
                        createDirApi = "/company/document/dir/add/v1";
                        dirListApi = "/company/document/dir/list/v1";
                        dirUpdateApi = "/company/document/dir/update/v1";
                        dirDeleteApi = "/company/document/dir/delete/v1";
                        break;
                }
            }

            // Actions named in the layout arrive here as strings: create, collspanCustom and
            // collspan.
            vm = new ViewModel(inflater.getContext(), R.layout.p_doc_list_dir_frame);
            vm.setViewModelListener(new ViewModelAdapter() {
                @Override
                public void onClick(String action, JuicerView juicerView, View view) {
                    switch (action) {
                        case "create":
                            // Create asks for a name, posts the org id under orgIdApi with
                            // dirName, and reloads both lists only after the server reports
                            // success.
                            DialogUtil.input(getActivity(), "请输入目录名称", null, new DialogUtil.OnInputListener() {
                                @Override
                                public void onInput(String inputText) {
                                    JSONObject data = new JSONObject();
                                    data.put(orgIdApi, orgId);
                                    data.put("dirName", inputText);

                                    RequestConfig config = new RequestConfig();
                                    config.mask = true;

                                    Http.request(getActivity(), createDirApi, data, config, new Response() {
                                        @Override
                                        public void onSuccess(JSONObject body, String message) {
                                            getData();
                                        }
                                    });
                                }
                            });
                            break;
                        case "collspanCustom":
                            // Toggles the custom list and rotates its corner icon, using opposite
                            // angle orders for collapsing and expanding so the icon turns back on
                            // the next toggle.
                            ImageView customCorner = vm.getView(R.id.collspanCustomCorner, ImageView.class);
                            if(customDirArray.getVisibility() == View.VISIBLE){
                                customDirArray.setVisibility(View.GONE);
                                Rotate.rotate(customCorner, 0, 180, 200);
                            }else{
                                customDirArray.setVisibility(View.VISIBLE);
                                Rotate.rotate(customCorner, 180, 0, 200);
                            }
                            break;
                        case "collspan":
                            // Same toggle for the main list and its own corner icon.
                            ImageView corner = vm.getView(R.id.collspanCorner, ImageView.class);
                            if(dirArray.getVisibility() == View.VISIBLE){
                                dirArray.setVisibility(View.GONE);
                                Rotate.rotate(corner, 0, 180, 200);
                            }else{
                                dirArray.setVisibility(View.VISIBLE);
                                Rotate.rotate(corner, 180, 0, 200);
                            }
                            break;
                    }
                }
            });

            // Both lists report taps and long presses to this fragment, so one handler pair serves
            // either list.
            dirArray = vm.getView(R.id.dirArray, JEachView.class);
            customDirArray = vm.getView(R.id.customDirArray,JEachView.class);
            customDirArray.setOnItemClickListener(this);
            customDirArray.setOnItemLongClickListener(this);

            dirArray.setOnItemClickListener(this);
            dirArray.setOnItemLongClickListener(this);

            // Text loading stays visible until the first getData call replaces it.
            vm.getView(R.id.loading, LoadingLayout.class).showTextLoding();

            return vm.getRootView();
        }

        /**
         * Looks only at the main list, so a page with custom directories but no main ones still
         * counts as empty.
         */
        private boolean isEmpty() {
            return vm.getView(R.id.dirArray, JEachView.class).getChildCount() == 0;
        }

        /**
         * Loads both directory arrays with the org id under orgIdApi. It rewrites each entry for
         * display before binding, then hides the loading view.
         */
        private void getData() {
            final LoadingLayout loadingLayout = vm.getView(R.id.loading, LoadingLayout.class);
            loadingLayout.addAnimLoading();

            JSONObject requestBody = new JSONObject();
            requestBody.put(orgIdApi, orgId);

            RequestConfig config = new RequestConfig();
            // The list request sets cache, while the create, rename and delete requests set mask
            // instead.
            config.cache = true;
            Http.request(getActivity(), dirListApi, requestBody, config, new Response() {
                @Override
                public void onSuccess(JSONObject body, String message) {
                    // This local dirArray is the JSON array from the response; it shadows the
                    // JEachView field of the same name.
                    JSONArray dirArray =body.getJSONArray("dirArray");
                    for (int i=0;i<dirArray.size();i++) {
                        JSONObject dir = dirArray.getJSONObject(i);
                        // Turns the timestamp into display text. Example: a positive updateTime
                        // becomes the prefix plus a yyyy-MM-dd date. A missing or 0 value reads as
                        // 0 through getLongValue and leaves only the prefix.
                        if (dir.getLongValue("updateTime") > 0) {
                            dir.put("updateTime", "最近更新" + TimeUtil.format(dir.getLongValue("updateTime"), "yyyy-MM-dd"));
                        } else {
                            dir.put("updateTime", "最近更新");
                        }

                        // Adds a flag for showing the count: count 0 or missing gives false, and 3
                        // gives true.
                        dir.put("countVisible", dir.getIntValue("count") > 0);
                    }

                    // Same rewrite for the custom directories, so both lists get the same display
                    // fields.
                    JSONArray customArray = body.getJSONArray("customDirArray");
                    for (int i=0;i<customArray.size();i++) {
                        JSONObject dir = customArray.getJSONObject(i);
                        if (dir.getLongValue("updateTime") > 0) {
                            dir.put("updateTime", "最近更新" + TimeUtil.format(dir.getLongValue("updateTime"), "yyyy-MM-dd"));
                        } else {
                            dir.put("updateTime", "最近更新");
                        }

                        dir.put("countVisible", dir.getIntValue("count") > 0);
                    }

                    // Hands the rewritten body, with both arrays and acl, to the view model, so
                    // the list views read the rewritten fields.
                    vm.putAll(body);

                    loadingLayout.hideLoading();

                    // The create button follows acl.canAdd only when browsing. In select mode it
                    // keeps its layout visibility, because picking a file never needs a new
                    // folder.
                    if (!isSelectMode) {
                        JSONObject acl = body.getJSONObject("acl");
                        vm.getView(R.id.createDir).setVisibility(acl.getBooleanValue("canAdd") ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }

        @Override
        public void onItemClick(int position, JSONObject juicerRoot) {
            if (isSelectMode) {
                DocFileListActivity.startActivity(getActivity(), type, orgType, orgId,juicerRoot.getLongValue("dirId"),
                        juicerRoot.getString("dirName"), new DocFileListActivity.OnFileSelectedListener() {
                    @Override
                    public void onSelected(String fileId, String fileName, String fileUrl, long fileSize) {
                        onSelectedListener.onSelected(fileId, fileName, fileUrl, fileSize);
                        getActivity().finish();
                    }
                });
            }
            else {
                DocFileListActivity.startActivity(getActivity(), type, orgType, orgId,juicerRoot.getLongValue("dirId"),
                        juicerRoot.getString("dirName"), null);
            }
        }

        @Override
        public void onItemLongClick(int index, final JSONObject juicerRoot) {
            List<String> tempList = new ArrayList<>();
            JSONObject acl = juicerRoot.getJSONObject("acl");
            if (acl != null) {
                if (acl.getBooleanValue("canUpdate")) {
                    tempList.add("修改");
                }
                if (acl.getBooleanValue("canDelete")) {
                    tempList.add("删除");
                }
            }

            if (!tempList.isEmpty()) {
                DialogUtil.list(getActivity(), "选择操作", tempList.toArray(new String[tempList.size()]), new DialogUtil.OnListSelectListener() {
                    @Override
                    public void onSelect(int position, String value) {
                        // Dispatches on the option label itself, so these case strings must match
                        // the ones added above.
                        switch (value) {
                            case "修改":
                                // Rename pre-fills the current name and sends the org id, dirId
                                // and the new name. After the success toast it reloads the lists.
                                DialogUtil.input(getActivity(), "请输入名称", juicerRoot.getString("dirName"), new DialogUtil.OnInputListener() {
                                    @Override
                                    public void onInput(String inputText) {
                                        JSONObject data = new JSONObject();
                                        data.put(orgIdApi, orgId);
                                        data.put("dirId", juicerRoot.getLongValue("dirId"));
                                        data.put("dirName", inputText);

                                        RequestConfig config = new RequestConfig();
                                        config.mask = true;

                                        Http.request(getActivity(), dirUpdateApi, data, config, new Response() {
                                            @Override
                                            public void onSuccess(JSONObject body, String message) {
                                                Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
                                                getData();
                                            }
                                        });
                                    }
                                });
                                break;
                            case "删除":
                                // Delete runs only after the confirm dialog returns ok, since
                                // removing a folder also removes its files. Cancelling does
                                // nothing, and success shows a toast then reloads.
                                DialogUtil.confirm(getActivity(), "删除文件夹将删除文件夹内所有文件, 确定要删除吗?", new  DialogUtil.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(boolean ok) {
                                        if (ok) {
                                            JSONObject data = new JSONObject();
                                            data.put(orgIdApi, orgId);
                                            data.put("dirId", juicerRoot.getLongValue("dirId"));

                                            RequestConfig config = new RequestConfig();
                                            config.mask = true;

                                            Http.request(getActivity(), dirDeleteApi, data, config, new Response() {
                                                @Override
                                                public void onSuccess(JSONObject body, String message) {
                                                    Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                                                    getData();
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                        }
                    }
                });
            }
        }
    }
}
