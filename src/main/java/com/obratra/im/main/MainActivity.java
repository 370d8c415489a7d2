package com.obratra.im.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.hugo.android.scanner.CaptureActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.PopMenuView;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.Api;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.core.ObraTraApplication;
import com.obratra.app.core.ObratraMessageReceiver;
import com.obratra.app.entity.BroadcastMsg;
import com.obratra.app.util.ShareUtil;
import com.obratra.app.util.UserService;
import com.obratra.app.util.Util;
import com.obratra.company.CompanyCreateActivity;
import com.obratra.company.CompanyInfoActivity;
import com.obratra.company.CompanyJoinActivity;
import com.obratra.im.chat.BroadcastChatActivity;
import com.obratra.im.chat.ChatActivity;
import com.obratra.im.chat.ForwardActivity;
import com.obratra.im.chat.GroupCardActivity;
import com.obratra.im.chat.SearchActivity;
import com.obratra.im.setting.NightActivity;
import com.obratra.im.setting.SettingActivity;
import com.obratra.im.user.ContactActivity;
import com.obratra.im.user.ContactFriendListActivity;
import com.obratra.im.user.FeedbackActivity;
import com.obratra.im.user.NewFriendListActivity;
import com.obratra.im.user.ProfileActivity;
import com.obratra.im.user.QRCodeActivity;
import com.obratra.im.user.UserCardActivity;
import com.obratra.im.user.WelcomeActivity;
import com.obratra.project.ProjectCreateActivity;
import com.obratra.project.ProjectInfoActivity;
import com.obratra.project.ProjectJoinActivity;
import com.obratra.webapp.Webapp;
import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.anim.SlideDown;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.ui.ActionBar;
import com.valretro.common.util.ActivityUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.NetworkUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.VersionUtil;
import com.valretro.juicer.list.JEasyViewPager;
import com.valretro.push.PushClient;
import com.webapp.core.WebappViewPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 *
 * 主界面
 */
public class MainActivity extends BaseActivity {
    //通讯录导入提示的显示次数, -1为不再提示
    private final static String CacheKey_ImportContactCount = MainActivity.class.getName()+".ImportContactCount";
    protected final static String tag = MainActivity.class.getName();
    protected JEasyViewPager pager;
    private ActionBar actionBar;
    private DrawerLayout drawerLayout;
    private List<Tab> tabs = new ArrayList<>();
    private boolean notifyImported = false;
    private JSONObject count = new JSONObject();
    private volatile boolean ignoreFirstTime = true;

    public static void startActivity(Context context, String params) {
        Intent it = new Intent(context, MainActivity.class);
        it.putExtra("params", params);
        context.startActivity(it);
    }

    public static void goToMain(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.common_activity_fade_in, R.anim.common_activity_fade_out);
        // Any AppStatus other than 1 means the process was rebuilt without passing through the
        // welcome flow. The task is cleared and restarted from WelcomeActivity, and the rest of
        // onCreate is skipped.
        if(ObraTraApplication.AppStatus!=ObraTraApplication.AppStatus_Normal) {
            Log.d(tag, "应用已被系统强制销毁, 开始重载");
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        //处理消息启动参数
        ObratraMessageReceiver.handleStartParams(this);
        setContentView(R.layout.main);
        setSwipeBackEnable(false);

        //聊天标签
        tabs.add(new Tab(MainActivity.this, R.id.tab_chat, R.id.tab_chat_icon, R.id.tab_chat_txt, 0, true));
        //应用标签
        tabs.add(new Tab(MainActivity.this, R.id.tab_app, R.id.tab_app_icon, R.id.tab_app_txt, 1, false));

        // The drawer must come first, because onPageSelected uses actionBar, which initDrawer
        // assigns. The tabs must exist before the pager, because its selection callback walks the
        // tab list.
        initDrawer();
        initMenu();
        initPager();
        initEventHandler();
        updateCheck();

        PushClient.initPushClient(this);

        reportState();
    }

    //上报客户端状态
    public void reportState() {
        //设备token
        String deviceToken = null;
        // If the push token is not available, the report is still sent with a null deviceToken.
        try {
            deviceToken = PushClient.getDeviceToken();
        } catch (PushClient.DeviceTokenException e) {
            e.printStackTrace();
        }

        //手机imei
        String imei = ((TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE)).getDeviceId();

        JSONObject params = new JSONObject();
        params.put("deviceToken", deviceToken);
        params.put("imei", imei);
        params.put("clientType", "android");
        params.put("maker", Build.BRAND.toLowerCase());
        params.put("model", Build.MODEL.toLowerCase());
        params.put("os", Build.VERSION.RELEASE);
        params.put("version", "" + VersionUtil.getVersionCode(this));
        params.put("versionName", VersionUtil.getVersionName(this));
        int[] screenSize = ScreenUtil.getScreenSize(this);
        params.put("resolution", screenSize[0]+"x"+screenSize[1]);
        // The state report ignores the response. Its outcome does not affect the UI.
        Http.request(this, "/user/stateUpdate/v1", params, new Response() {
            @Override
            public void onSuccess(JSONObject response, String msg) {
            }
        });
    }

    private void initDrawer() {
        actionBar = getView(R.id.toolbar, ActionBar.class);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawLayout);
        // The drawer takes 85% of the screen width. For example, on a 1080px wide screen it is
        // 918px.
        getView(R.id.drawerMenu, ScrollView.class).getLayoutParams().width = (int) (ScreenUtil.getScreenSize(this)[0]*0.85);
        //状态栏透明沉浸导致的顶部偏移问题, 通过动态设置菜单面板的padding来规避
        LinearLayout menuPanel = getView(R.id.menuPanel, LinearLayout.class);
        // The status bar height is added to the top padding, plus 8dp, so the menu content starts
        // below the transparent status bar. Left, right and bottom padding keep their layout
        // values.
        int padding_top = ScreenUtil.getStatusBarHeight(this, false);
        int padding_top_add = PixUtil.dip2px(this,  8);
        int padding_right = menuPanel.getPaddingRight();
        int padding_bottom = menuPanel.getPaddingBottom();
        menuPanel.setPadding(menuPanel.getPaddingLeft(), padding_top+padding_top_add, padding_right, padding_bottom);
    }

    private void initPager() {
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 2) {
            @Override
            public Fragment getFragment(int index) {
                switch(index) {
                    case 0:
                        return ChatListActivity.newInstance();
                    case 1:
                        return AppActivity.newInstance();
                    default:
                        return null;
                }
            }

            @Override
            public void onPageSelected(int index, Fragment fragment) {
                //导航栏标题切换
                for(int i=0,size=actionBar.getChildCount(); i<size; i++) {
                    View child = actionBar.getChildAt(i);
                    child.setVisibility((i==index) ? View.VISIBLE : View.GONE);
                }

                //选中状态切换
                for(Tab tab : tabs) {
                    boolean isSelect = tab.index==index;
                    // Every fragment the pager holds is cast to MainTabListener, so both pages
                    // returned by getFragment must implement it.
                    MainTabListener listener = (MainTabListener)MainActivity.this.pager.getAdapter().getItem(tab.index);
                    tab.onSelectChange(isSelect);
                    //刷新
                    if(isSelect) {
                        // The first selection event fires while the pager is being set up, and the
                        // tab's fragment was just created, so its refresh is skipped once; every
                        // later selection of a tab refreshes that tab's fragment.
                        if(ignoreFirstTime) {
                            ignoreFirstTime = false;
                            continue;
                        }

                        listener.refresh(MainActivity.this);
                    }
                }

                //切换到聊天页时显示通讯录导入提示
                if(index==0 && !notifyImported) {
                    // The stored value counts how many times the import prompt has been shown. -1
                    // means the user chose not to be prompted again, and 0 means it has never been
                    // shown.
                    int importTimes = KeyValueUtil.getInt(CacheKey_ImportContactCount, 0);
                    //未设置不再提示
                    if(importTimes!=-1) {
                        final Dialog dialog = DialogUtil.createCenterDialog(MainActivity.this, R.layout.main_import_contact_dialog);
                        dialog.getWindow().getDecorView().getRootView().findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ContactFriendListActivity.startActivity(MainActivity.this, true);
                            }
                        });

                        dialog.getWindow().getDecorView().getRootView().findViewById(R.id.noNotify).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                KeyValueUtil.put(CacheKey_ImportContactCount, -1);
                            }
                        });

                        //第一次不显示不再提示按钮
                        if(importTimes==0) {
                            dialog.getWindow().getDecorView().getRootView().findViewById(R.id.noNotify).setVisibility(View.GONE);
                        }

                        //更新提示次数
                        importTimes++;
                        KeyValueUtil.put(CacheKey_ImportContactCount, importTimes);
                        dialog.show();
                    }

                    // The flag is set even when the prompt was switched off, so the stored count
                    // is read at most once per activity instance.
                    notifyImported = true;
                }
            }
        };
    }

    private void initMenu() {
        PopMenuView popMenuView = getView(R.id.plus, PopMenuView.class);
        popMenuView.addMenuItem("发起群聊", "群发消息", "添加朋友", "扫一扫");
        popMenuView.addMenuIcon(R.drawable.main_pop_groupchat, R.drawable.main_pop_mulsend, R.drawable.main_pop_addcontact, R.drawable.main_pop_qrcode);
        popMenuView.setOnMenuItemClickListener(new PopMenuView.OnMenuItemClickListener() {
            @Override
            public void onItemClick(String item) {
                switch(item) {
                    //发起群聊
                    case "发起群聊":
                        SelectPeopleActivity.startActivity(MainActivity.this, false, new SelectPeopleActivity.Listener() {
                            @Override
                            public void onSelected(List<SelectPeopleActivity.PeopleItem> people) {
                                // An empty selection sends no request. The ids are copied into a
                                // long array in the order they were chosen.
                                if(!people.isEmpty()) {
                                    long[] userIdArray = new long[people.size()];
                                    int i = 0;
                                    for(SelectPeopleActivity.PeopleItem item : people) {
                                        userIdArray[i++] = item.userId;
                                    }

                                    //创建群聊
                                    RequestConfig config = new RequestConfig();
                                    config.mask = true;
                                    JSONObject params = new JSONObject();
                                    params.put("userIdArray", userIdArray);
                                    Http.request(MainActivity.this, "/group/add/v1", params, config, new Response() {
                                        @Override
                                        public void onSuccess(JSONObject response, String msg) {
                                            response = response.getJSONObject("object");
                                            long groupId = response.getLongValue("groupId");
                                            String groupName = response.getString("name");
                                            //跳转至群聊交谈
                                            ChatActivity.startGroupActivity(MainActivity.this, groupId, groupName, false, 0, 0);
                                        }
                                    });
                                }
                            }
                        });
                    break;

                    //群发消息
                    case "群发消息":
                        ForwardActivity.startActivity(MainActivity.this, null, new ForwardActivity.Listener() {
                            @Override
                            public void onSelected(JSONArray toArray) {
                                // Group sending only starts when more than one target was chosen.
                                // A single target or an empty selection does nothing.
                                if(toArray.size()>1) {
                                    //开始群发
                                    BroadcastChatActivity.startActivity(MainActivity.this, toArray);
                                }
                            }
                        });
                    break;

                    //添加好友
                    case "添加朋友":
                        NewFriendListActivity.startActivity(MainActivity.this, false);
                    break;

                    //扫一扫
                    case "扫一扫":
                        needPermissions(new PermissionListener() {
                            @Override
                            public void onPermissionSuccess() {
                                // The result listener must be registered before the scan screen is
                                // started, so the scanned result reaches it. The code 100 passed
                                // below is the request code used for that screen.
                                prepareActivityResult(new ActivityResultListener() {
                                    @Override
                                    public void onActivityResult(Intent data) {
                                        final String result = CaptureActivity.getResultQRCode(data);
                                        final Uri uri = Uri.parse(result);
                                        final String scheme = uri.getScheme();
                                        final String host = uri.getHost();
                                        Log.d(tag, "scheme = "+scheme+", host = "+host);
                                        //是否是网页登录链接
                                        if(result.startsWith("http://www.product.example?sid=")) {
                                            DialogUtil.confirm(MainActivity.this, "是否允许网页登录?", new DialogUtil.OnConfirmListener() {
                                                @Override
                                                public void onConfirm(boolean confirm) {
                                                    if(confirm) {
                                                        JSONObject params = new JSONObject();
                                                        params.put("qrcode", uri.getQueryParameter("sid"));
                                                        RequestConfig config = new RequestConfig();
                                                        config.mask = true;
                                                        Http.request(MainActivity.this, "/token/check/v1", params, config, new Response() {
                                                            @Override
                                                            public void onSuccess(JSONObject response, String msg) {
                                                                Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                            return;

                                        //微项目应用链接
                                        } else if("obratra".equals(scheme)) {
                                            // A missing or non-numeric query parameter, a missing
                                            // host or an unknown host opens nothing.
                                            try { switch(host==null ? "" : host) {
                                                //群
                                                case "groupinfo": {
                                                    long groupId = Long.parseLong(uri.getQueryParameter("groupId"));
                                                    GroupCardActivity.startActivity(MainActivity.this, groupId);
                                                }
                                                break;

                                                //用户名片
                                                case "userinfo": {
                                                    long userId = Long.parseLong(uri.getQueryParameter("userId"));
                                                    UserCardActivity.startActivity(MainActivity.this, userId);
                                                }
                                                break;

                                                //加入项目
                                                case "projectinfo":{
                                                    long projectId = Long.parseLong(uri.getQueryParameter("projectId"));
                                                    ProjectJoinActivity.startActivity(MainActivity.this, projectId);
                                                }
                                                break;

                                                //加入公司
                                                case "companyinfo":{
                                                    long companyId = Long.parseLong(uri.getQueryParameter("companyId"));
                                                    CompanyJoinActivity.startActivity(MainActivity.this, companyId);
                                                }
                                                break;
                                            } } catch(NumberFormatException e) {
                                                Log.d(tag, "qrcode parameter is not valid: "+result);
                                            }
                                        }

                                        //http/https链接
                                        if("http".equals(scheme) || "https".equals(scheme)) {
                                            DialogUtil.confirm(MainActivity.this, "该连接是外部链接, 是否打开浏览器访问？", new DialogUtil.OnConfirmListener() {
                                                @Override
                                                public void onConfirm(boolean isConfirm) {
                                                    if(isConfirm) {
                                                        MobileUtil.openBrowser(MainActivity.this, result);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });

                                CaptureActivity.startActivityForResult(MainActivity.this, 100);
                            }
                        }, "android.permission.CAMERA");
                    break;
                }
            }
        });
    }

    //更新检测
    private void updateCheck() {
        JSONObject params = new JSONObject();
        params.put("client", "android");
        params.put("version", VersionUtil.getVersionCode(this));
        RequestConfig config = new RequestConfig();
        config.mask = false;
        Http.request(MainActivity.this, "/config/info/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String msg) {
                JSONObject configContent = response.getJSONObject("object");
                // The provider lists are cached for other screens. The dialogs below are mutually
                // exclusive, in this priority: update prompt, then notification prompt, then
                // guide, then the home dialog.
                if(configContent!=null) {
                    //微应用供应商
                    KeyValueUtil.put("main_module_provider", configContent.getJSONArray("providerArray").toJSONString());
                    KeyValueUtil.put("main_module_provider_third", configContent.getJSONArray("thirdProviderArray").toJSONString());
                    //app更新处理
                    JSONObject app = configContent.getJSONObject("app");
                    // A pending update takes priority, so the notification prompt, the guide and
                    // the home dialog are all skipped on that launch.
                    if(app.getBooleanValue("hasNew")) {
                        Util.update(MainActivity.this, app);
                    } else {
                        //检查推送通知是否打开
                        if(!NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()) {
                            DialogUtil.confirm(MainActivity.this, "开启推送通知才能第一时间接收消息， 是否立即前往打开通知?", new DialogUtil.OnConfirmListener() {
                                @Override
                                public void onConfirm(boolean confirm) {
                                    if(confirm) {
                                        MobileUtil.openNotificationSetting(MainActivity.this);
                                    }
                                }
                            });
                        } else {
                            //引导页面逻辑
                            if("on".equals(configContent.getString("guide"))) {
                                Util.showUserGuide(MainActivity.this, true);
                            } else {
                                //首页弹框
                                final JSONObject dialogActivity = configContent.getJSONObject("dialogActivity");
                                if(dialogActivity!=null) {
                                    int width = PixUtil.dip2px(MainActivity.this, 260);
                                    //取消标题和背景, 防止出现四个直角
                                    final Dialog dialog = DialogUtil.createCenterDialog(MainActivity.this, R.layout.dialog_activity, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    final ImageView image = (ImageView)dialog.getWindow().getDecorView().getRootView().findViewById(R.id.image);
                                    // A transparent decor background lets the layout's own rounded
                                    // shape show instead of the window's square corners.
                                    dialog.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#00000000"));
                                    // The dialog can only be closed with its close button or by
                                    // tapping the image.
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.getWindow().getDecorView().getRootView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    //点击图片跳转
                                    image.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Webapp.openWebapp(MainActivity.this, dialogActivity.getString("clickUrl"));
                                            dialog.dismiss();
                                        }
                                    });

                                    //下载图片显示
                                    final String url = dialogActivity.getString("url");
                                    final String localUrl = Constants.url2LocalImgUrl(MainActivity.this, url);
                                    // The image is downloaded only when no local copy exists. The
                                    // dialog is shown only once the image is available, and on a
                                    // failed download it is never shown.
                                    if(!new File(localUrl).exists()) {
                                        DownloadUtil.download(MainActivity.this, url, localUrl, new DownloadUtil.DownloadListener() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onProgress(int progress) {
                                            }

                                            @Override
                                            public void onComplete() {
                                                // The application context is used for loading the
                                                // image, so the load is not tied to this activity's
                                                // lifecycle.
                                                Glide.with(MainActivity.this.getApplicationContext()).load(localUrl).into(image);
                                                dialog.show();
                                            }

                                            @Override
                                            public void onFailed(int code, String msg) {
                                            }
                                        });
                                    } else {
                                        Glide.with(MainActivity.this.getApplicationContext()).load(localUrl).into(image);
                                        dialog.show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private boolean isTop() {
        return ActivityUtil.isTop(this, MainActivity.class);
    }

    private void initEventHandler() {
        //应用前后台变更通知
        addEventHandler(EventSystem.RunningStatusChange.class, new EventHandler() {
            @Override
            public void onEventPost(final Object event) {
                // Events can arrive before initPager has run, so a null pager is ignored. The
                // fragments are updated on the UI thread.
                if(pager!=null) {
                    HandlerUtil.updateUI(MainActivity.this, new HandlerUtil.Handle() {
                        @Override
                        public void updateUI(Object... params) {
                            EventSystem.RunningStatusChange e = (EventSystem.RunningStatusChange)event;
                            for(int i=0; i<pager.getAdapter().getCount(); i++) {
                                ((MainTabListener)pager.getAdapter().getItem(i)).onRunningStatusChange(e.isBackgroundRunning);
                            }
                        }
                    });
                }
            }
        });

        //会话超时
        addEventHandler(EventSystem.SessionTimeout.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                //执行登出操作
                UserService.signout(MainActivity.this, true, "登录信息过期请重新登录");
            }
        });

        //更新session
        addEventHandler(EventSystem.SessionUpdate.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                boolean validSession = ((EventSystem.SessionUpdate)event).valid;
                if(!validSession) {
                    UserService.signout(MainActivity.this, true, "登录信息过期请重新登录");
                } else {
                    Log.d(tag, "session更新成功, 有效session");
                }
            }
        });

        //强制登出
        addEventHandler(EventSystem.ForceSignout.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                //执行登出操作
                UserService.signout(MainActivity.this, true, "您的账号在其他移动设备登录请重新登录");
            }
        });

        //收到新朋友邀请, 刷新ui
        addEventHandler(EventSystem.FriendInvite.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                EventSystem.FriendInvite e = (EventSystem.FriendInvite)event;
                // The badge and current-page refreshes only happen while this activity is on top.
                // onResume calls getCountMsg again when the user returns here.
                if(isTop()) {
                    //刷新好友消息提示
                    getCountMsg();

                    //第二页打开状态, 刷新当前页
                    if (pager.getPager().getCurrentItem() == 1) {
                        ((MainTabListener) pager.getAdapter().getItem(pager.getPager().getCurrentItem())).refresh(MainActivity.this);
                    }
                }
            }
        });

        //收到新消息
        addEventHandler(EventSystem.ReceiveMsg.class, new EventHandler() {
            @Override
            public void onEventPost(final Object event) {
                Log.d(tag, "收到新消息");
                final EventSystem.ReceiveMsg e = (EventSystem.ReceiveMsg)event;
                //刷新消息
                showMsgCount(e.count);

                if(isTop()) {
                    //聊天列表打开状态, 刷新聊天记录列表
                    if (pager.getPager().getCurrentItem() == 0) {
                        ((MainTabListener) pager.getAdapter().getItem(pager.getPager().getCurrentItem())).refresh(MainActivity.this);
                    }
                }
            }
        });

        //收到APP消息
        addEventHandler(EventSystem.ReceiveAppMsg.class, new EventHandler() {
            @Override
            public void onEventPost(final Object event) {
                final EventSystem.ReceiveAppMsg e = (EventSystem.ReceiveAppMsg)event;
                //刷新消息
                showMsgCount(e.count);

                if(isTop()) {
                    //聊天窗口打开状态, 刷新聊天记录列表
                    if (pager.getPager().getCurrentItem() == 0 || pager.getPager().getCurrentItem() == 2) {
                        ((MainTabListener) pager.getAdapter().getItem(pager.getPager().getCurrentItem())).refresh(MainActivity.this);
                    }
                }
            }
        });

        //收到微应用待办反馈
        addEventHandler(EventSystem.ReceiveAppFeedback.class, new EventHandler() {
            @Override
            public void onEventPost(final Object event) {
                final EventSystem.ReceiveAppFeedback e = (EventSystem.ReceiveAppFeedback)event;
                //刷新消息
                showMsgCount(e.count);
                
                if(isTop()) {
                    //聊天窗口打开状态, 刷新聊天记录列表
                    if (pager.getPager().getCurrentItem() == 0) {
                        ((MainTabListener) pager.getAdapter().getItem(pager.getPager().getCurrentItem())).refresh(MainActivity.this);
                    }
                }
            }
        });

        //收到用户刷新事件
        addEventHandler(EventSystem.UserRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                //重新查询用户信息
                final JSONObject params = new JSONObject();
                // The request allows a cached answer. The result is written to the user store
                // before the views are redrawn from it.
                params.put("userId", UserService.getUid(MainActivity.this));
                RequestConfig config = new RequestConfig();
                config.cache = true;
                Http.request(MainActivity.this, "/user/info/v1", params, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject response, String msg) {
                        //更新缓存
                        JSONObject object = response.getJSONObject("object");
                        final String head = object.getString("smallHeadUrl");
                        final String nickname = object.getString("nickName");
                        UserService.setUserinfo(MainActivity.this, head, nickname);
                        //刷新界面
                        refreshUserInfo();
                    }
                });
            }
        });
    }

    public void search(View view) {
        SearchActivity.startChatActivity(this);
    }

    public void openBottomDialog(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The dialog is added to the back stack, so the system back action can also remove it. The
        // container is made visible after the commit.
        transaction.replace(R.id.fragmentContainer, MainBottomDialog.getInstance());
        transaction.addToBackStack(null);
        transaction.commit();
        getView(R.id.fragmentContainer).setVisibility(View.VISIBLE);
    }

    public void closeBottomDialog(View view) {
        // Only the first MainBottomDialog found is dismissed.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if(fragment instanceof MainBottomDialog) {
                MainBottomDialog dialog = (MainBottomDialog) fragment;
                dialog.dismiss();
                break;
            }
        }
    }

    public void openMyQRcode(View view) {
        QRCodeActivity.startActivity(this, Constants.getUserCardQRcode(UserService.getUid(this)), UserService.getHead(this), UserService.getNickname(this), UserService.getMobile(this), "扫一扫添加好友到通讯录", new QRCodeActivity.Listener() {
            @Override
            public void onShareAction() {
                ForwardActivity.startActivity(MainActivity.this, null, new ForwardActivity.Listener() {
                    @Override
                    public void onSelected(final JSONArray toArray) {
                        JSONObject params = new JSONObject();
                        params.put("cardId", UserService.getUid(MainActivity.this));
                        params.put("toArray", toArray);
                        RequestConfig config = new RequestConfig();
                        config.mask  = true;
                        Http.request(MainActivity.this, "/message/sendUserCard/v1", params, config, new Response() {
                            @Override
                            public void onSuccess(JSONObject response, String msg) {
                                //保存消息记录
                                JSONObject dataMsg = response.getJSONArray("msgArray").getJSONObject(0);
                                JSONObject card = dataMsg.getJSONObject("card");

                                BroadcastMsg m = new BroadcastMsg();
                                m.userId = UserService.getUid(MainActivity.this);
                                m.toArrayJson = toArray.toJSONString();
                                m.msgType = 7;
                                m.time = dataMsg.getLongValue("createTime");
                                //保存名片信息
                                m.friendUserId = card.getLongValue("userId");
                                m.friendHead = card.getString("smallHeadUrl");
                                m.friendMobile = card.getString("mobile");
                                m.friendNickname = card.getString("nickName");
                                m.save();
                                Toast.makeText(MainActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }

    //跳转到当前项目/公司信息
    public void openOrgInfo(View view) {
        // This assumes the current page is the AppActivity page. The cast fails if it is called
        // while the chat page is shown.
        JSONObject orgInfo = ((AppActivity)pager.getAdapter().getItem(pager.getPager().getCurrentItem())).getCurrOrgInfo();
        String orgType = orgInfo.getString("orgType");
        long orgId = orgInfo.getLongValue("orgId");
        if("project".equals(orgType)) {
            ProjectInfoActivity.startActivity(this, orgId);
        } else {
            CompanyInfoActivity.startActivity(this, orgId);
        }
    }

    //打开侧边栏
    public void openDrawerMenu(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    //创建项目/公司
    public void createOrg(View view) {
        DialogUtil.list(this, "创建", new String[]{"创建项目", "创建公司"}, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                switch(item) {
                    //创建项目
                    case "创建项目":
                        ProjectCreateActivity.startActivity(MainActivity.this);
                    break;

                    //创建公司
                    case "创建公司":
                        CompanyCreateActivity.startActivity(MainActivity.this);
                    break;
                }
            }
        });
    }

    //切换组织列表
    public void dropdownOrgList(View view) {
        Fragment fragment = pager.getAdapter().getItem(pager.getPager().getCurrentItem());
        if(fragment instanceof AppActivity) {
            ((AppActivity) fragment).toggleOrgDialog();
        }
    }

    @Override
    public void onBackPressed() {
        //返回时如果第二层对话框打开了, 关闭对话框
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if(fragment instanceof MainBottomDialog) {
                closeBottomDialog(null);
                return ;
            }
        }
                
        //返回时如果侧边栏打开了, 关闭侧边栏
        if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
            return ;
        }

        //企业列表显示时, 返回关闭企业列表
        if(pager.getPager().getCurrentItem()==1) {
            AppActivity app = (AppActivity)pager.getAdapter().getItem(1);
            if(SlideDown.isShow()) {
                app.toggleOrgDialog();
                return ;
            }
        }

        //点击Home键切换后台, 而不是关闭应用
        Intent intent=new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getCountMsg();

        // The web view cache is cleared every time this screen comes back to the foreground.
        WebappViewPool.clearWebviewCache();
    }

    //更新用户信息
    public void refreshUserInfo() {
        ImageView actionbarHead = getView(R.id.actionbarHead, ImageView.class);
        TextView  drawerMsgCount = getView(R.id.drawerMsgCount, TextView.class);
        //设置用户头像
        Glide.with(getApplicationContext()).load(UserService.getHead(MainActivity.this)).into(actionbarHead);
        //设置消息站点
        int contactCount = count.getIntValue("contactCount");
        Util.showMsgCount(drawerMsgCount, contactCount);

        ImageView orgLogo = getView(R.id.orgLogo, ImageView.class);
        TextView orgName = getView(R.id.orgName, TextView.class);
        // The organisation info always comes from page 1, whichever page is current.
        JSONObject orgInfo = ((AppActivity)pager.getAdapter().getItem(1)).getCurrOrgInfo();
        //设置企业信息
        if(StringUtil.isEmpty(orgInfo.getString("smallLogoUrl"))) {
            orgLogo.setVisibility(View.GONE);
        } else {
            Glide.with(getApplicationContext()).load(orgInfo.getString("smallLogoUrl")).into(orgLogo);
            orgLogo.setVisibility(View.VISIBLE);
        }
        orgName.setText(orgInfo.getString("orgName"));
        //设置企业更多按钮
        getView(R.id.orgMore).setVisibility(orgInfo.getBooleanValue("hasOtherOrg")?View.VISIBLE:View.GONE);
        getView(R.id.orgHasMsg).setVisibility(orgInfo.getBooleanValue("hasOtherOrgMsg")?View.VISIBLE:View.GONE);

        //侧边栏菜单信息更新
        ImageView drawer_head = getView(R.id.drawer_head, ImageView.class);
        TextView drawer_nickName = getView(R.id.drawer_nickName, TextView.class);
        TextView drawer_mobile = getView(R.id.drawer_mobile, TextView.class);
        TextView drawrContactMsgCount = getView(R.id.drawrContactMsgCount, TextView.class);
        Util.showMsgCount(drawrContactMsgCount, count.getIntValue("contactCount"));
        Glide.with(getApplicationContext()).load(UserService.getHead(MainActivity.this)).into(drawer_head);
        drawer_nickName.setText(UserService.getNickname(MainActivity.this));
        drawer_mobile.setText(UserService.getMobile(MainActivity.this));
    }

    //拉取未读消息
    public void getCountMsg() {
        RequestConfig config = new RequestConfig();
        config.cache = true;
        // The local config is built with cache set, but this call does not pass it, so the default
        // request settings apply.
        Http.request(this, Api.user_count_v1, null, new Response() {
            @Override
            public void onSuccess(JSONObject response, String msg) {
                // The whole response is kept so that refreshUserInfo can read contactCount from it
                // later.
                MainActivity.this.count = response;
                //更新用户头像和未读消息
                refreshUserInfo();

                int appCount = response.getIntValue("appCount");
                int msgCount = response.getIntValue("msgCount");
                TextView chatMsgCount = getView(R.id.chatMsgCount, TextView.class);
                TextView appMsgCount = getView(R.id.appMsgCount, TextView.class);
                Util.showMsgCount(chatMsgCount, msgCount);
                Util.showMsgCount(appMsgCount, appCount);
                //更新程序角标
                ShortcutBadger.applyCount(MainActivity.this, appCount+msgCount);
            }
        });
    }

    //设置消息站点
    public void showMsgCount(int count) {
        // A count of -1 or below means no value, so the badge and the launcher icon are left
        // unchanged.
        if(count>-1) {
            TextView chatMsgCount = getView(R.id.chatMsgCount, TextView.class);
            Util.showMsgCount(chatMsgCount, count);
            //更新程序角标
            ShortcutBadger.applyCount(this, count);
        }
    }

    public void openProfile(View view) {
        //打开个人资料页面
        ProfileActivity.startActivity(this);
    }

    public void openContact(View view) {
        ContactActivity.startActivity(this);
    }

    public void openSetting(View view) {
        SettingActivity.startActivity(this);
    }

    public void openHelp(View view) {
        MobileUtil.openBrowser(this, "http://www.product.example/tutorial/index.html");
    }

    public void openWallet(View view) {
        Webapp.openWallet(this);
    }

    public void openGuide(View view) {
        Util.showUserGuide(this, false);
    }

    public void openFeedback(View view) {
        FeedbackActivity.startActivity(this);
    }

    public void openPc(View view) {
        Webapp.openPc(this);
    }

    public void openShare(View view) {
        ShareUtil.share(MainActivity.this, "工程派", "连接工程的一切", "http://www.product.example");
    }

    public void openNight(View view) {
        NightActivity.startActivity(MainActivity.this);
    }

    public void openPromotion(View view) {
        // Off wifi, the user must confirm before the promotion video is opened.
        if(NetworkUtil.isWifi(this)) {
            Webapp.openPromotion(this);
        } else {
            DialogUtil.confirm(this, "您当前不在wifi环境，是否确认观看宣传片？", new DialogUtil.OnConfirmListener() {
                @Override
                public void onConfirm(boolean confirm) {
                    if(confirm) {
                        Webapp.openPromotion(MainActivity.this);
                    }
                }
            });
        }
    }

    public View getFragmentContainer() {
        return getView(R.id.fragmentContainer);
    }

    /**
     * A Tab binds one bottom-bar panel to one pager page. Clicking the panel jumps to that page
     * without animation, and the pager then reports the selection, which updates every tab's
     * state.
     */
    private static class Tab implements View.OnClickListener {
        ViewPager pager;
        Activity activity;
        View panel;
        ImageView icon;
        TextView text;
        int index;

        public Tab(Activity activity, int panel, int icon, int text, int index, boolean select) {
            this.activity = activity;
            this.pager = (ViewPager)activity.findViewById(R.id.pager);
            this.panel = activity.findViewById(panel);
            this.icon = (ImageView) activity.findViewById(icon);
            this.text = (TextView) activity.findViewById(text);
            this.index = index;

            //注册点击事件
            this.panel.setOnClickListener(this);
            //设置选中状态
            onSelectChange(select);
        }

        //状态变更
        public void onSelectChange(boolean selected) {
            icon.setSelected(selected);
            text.setSelected(selected);
        }

        //触发切换事件
        @Override
        public void onClick(View v) {
            pager.setCurrentItem(index, false);
        }
    }
}
