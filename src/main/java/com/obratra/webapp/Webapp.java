/*
 * Builds URLs for the hash-routed web pages and hands them to WebappActivity. Each URL is
 * rewritten according to the build profile, so pages load from the host address that Profile
 * reports. Every other open… method joins one of the Host_ bases with a route and query string and
 * goes through openWebapp, the only place where that rewrite happens. getWebappPackageUrl picks
 * the package descriptor file by profile in the same way. No state is kept between calls, and each
 * call asks Profile again.
 */
package com.obratra.webapp;

import android.app.Activity;
import android.content.Context;

import com.obratra.app.core.Profile;
import com.webapp.activity.WebappActivity;

/**
 * All members are static, so callers use the class directly without an instance.
 */
public class Webapp {

    /**
     * A public string constant that holds the key name webapp_version_list.
     */
    public static final String WebappVersionListKey = "webapp_version_list";

    /* ************************************************************************************************
     * 打开
     * ************************************************************************************************/
    private static final String Host_Obratra_App = "https://c.sitehub.example/obratra/index.html#/";
    /**
     * Each base ends in the hash root #/, so the route and query that callers append are read by
     * the page's client-side router, not sent to the server.
     */
    private static final String Host_Obratra_Ask = "https://c.sitehub.example/obratra-ask/index.html#/";
    private static final String Host_Obratra_Wallet = "https://c.sitehub.example/obratra-wallet/index.html#/";
    private static final String Host_Obratra_Sign= "https://c.sitehub.example/obratra-sign/index.html#/";
    private static final String Host_Obratra_Show = "https://c.sitehub.example/obratra-show/index.html#/";

    /* ************************************************************************************************
     * 一行打开网页
     * ************************************************************************************************/
    public static void openWebapp(Activity activity, String url) {

        if (Profile.isDev(activity)) {

            // 开发环境改为访问局域网内的调试服务器
            String devUrl = url.replace("c.sitehub.example", Profile.getIp(activity))
                    .replace("https://", "http://")
                    .replace("obratra/", "obratra-app/")
                    .replace("index.html", "src/index.html");
            // Opens the rewritten dev address. The original url is not opened in this branch.
            WebappActivity.openUrl(activity, devUrl);

        } else {

            WebappActivity.openUrl(activity, url.replace("https://c.sitehub.example", "http://" + Profile.getIp(activity)));
        }
    }

    /* ************************************************************************************************
     * 获取Webapp的包地址
     * ************************************************************************************************/
    public static String getWebappPackageUrl(Context context) {

        // isDev is checked before isTest, so a context that reports both gets the dev descriptor.
        if (Profile.isDev(context)) {

            // Dev builds fetch package_dev.json from the Profile IP over plain http.
            return "http://" + Profile.getIp(context) + "/package_dev.json";

        } else if (Profile.isTest(context)) {

            // Test builds fetch package_test.json from the same IP.
            return "http://" + Profile.getIp(context) + "/package_test.json";

        } else {

            // Any profile that is neither dev nor test falls back to package.json.
            return "http://" + Profile.getIp(context) + "/package.json";
        }
    }

    /* ************************************************************************************************
     * 打开钱包
     * ************************************************************************************************/
    public static void openWallet(Activity activity) {

        // The statusbarStyle=dark query is appended to the route, so it travels inside the hash,
        // where the web page reads it.
        openWebapp(activity, Host_Obratra_Wallet + "home?statusbarStyle=dark");
    }

    /* ************************************************************************************************
     * 打开电脑版
     * ************************************************************************************************/
    public static void openPc(Activity activity) {

        // Routes to the signin_pc page of the main app, with no query parameters.
        openWebapp(activity, Host_Obratra_App + "signin_pc");
    }

    /* ************************************************************************************************
     * 打开新闻页面
     * ************************************************************************************************/
    public static void openNews(Activity activity, String newsId) {

        // newsId is joined by plain string concatenation, so it reaches the page with no URL
        // encoding applied here.
        openWebapp(activity, Host_Obratra_App + "news?id=" + newsId);
    }

    /* ************************************************************************************************
     * 打开新闻的作者页面
     * ************************************************************************************************/
    public static void openNewsAuthor(Activity activity, String accountId) {

        // The accountId string is appended to the route as given.
        openWebapp(activity, Host_Obratra_App + "news_author?accountId=" + accountId);
    }

    /* ************************************************************************************************
     * 打开我平时关心的作者列表页面
     * ************************************************************************************************/
    public static void openNewsAuthorList(Activity activity) {

        // The news list pages each map to one fixed route with no parameters.
        openWebapp(activity, Host_Obratra_App + "news_author_list");
    }

    /* ************************************************************************************************
     * 打开我平时的收藏
     * ************************************************************************************************/
    public static void openNewsFavorite(Activity activity) {

        openWebapp(activity, Host_Obratra_App + "news_favorite");
    }

    /* ************************************************************************************************
     * 打开我的阅读历史页面
     * ************************************************************************************************/
    public static void openNewsHistory(Activity activity) {

        openWebapp(activity, Host_Obratra_App + "news_history");
    }

    /* ************************************************************************************************
     * 我的关注
     * ************************************************************************************************/
    public static void openNewsSubscript(Activity activity) {

        openWebapp(activity, Host_Obratra_App + "news_subscript");
    }

    /* ************************************************************************************************
     * 打开推广主页
     * ************************************************************************************************/
    public static void openPromotion(Activity activity) {

        // Like openWallet, this route carries statusbarStyle=dark in its query.
        openWebapp(activity, Host_Obratra_App + "promotion?statusbarStyle=dark");
    }

    /* ************************************************************************************************
     * 打开地方公司添加项目
     * ************************************************************************************************/
    public static void openCompanyAddProject(Activity activity, long companyId, long projectId) {

        // Both ids are longs, so the query is purely numeric. For example, companyId 3 and
        // projectId 8 give company_project_add?companyId=3&projectId=8.
        openWebapp(activity, Host_Obratra_App + "company_project_add?companyId=" + companyId + "&projectId=" + projectId);
    }

    /* ************************************************************************************************
     * 打开地方公司添加项目 列表
     * ************************************************************************************************/
    public static void openCompanyAddProjectList(Activity activity, long companyId) {

        // Only the company id is needed for the search route.
        openWebapp(activity, Host_Obratra_App + "company_project_search?companyId=" + companyId);
    }

    /* ************************************************************************************************
     * 公司项目详情
     * ************************************************************************************************/
    public static void openCompanyProjectInfo(Activity activity, long companyId, long projectId) {

        // Uses the same companyId and projectId pair as openCompanyAddProject, but on the info
        // route.
        openWebapp(activity, Host_Obratra_App + "company_project_info?companyId=" + companyId + "&projectId=" + projectId);
    }

    /* ************************************************************************************************
     * 进度
     * ************************************************************************************************/
    public static void openSign(Activity activity, long projectId) {

        // The progress page lives under its own base, so openWebapp rewrites it with the
        // obratra-sign path kept.
        openWebapp(activity, Host_Obratra_Sign + "home?projectId=" + projectId);
    }

    /* ************************************************************************************************
     * 宣传主页
     * ************************************************************************************************/
    public static void openProjectShow(Activity activity) {

        // The show pages use the Host_Obratra_Show base, and this home route also requests the
        // dark status bar style.
        openWebapp(activity, Host_Obratra_Show + "home?statusbarStyle=dark");
    }

    /* ************************************************************************************************
     * 项目宣传审核
     * ************************************************************************************************/
    public static void openProjectShowChecking(Activity activity) {

        openWebapp(activity, Host_Obratra_Show + "checking");
    }

    /* ************************************************************************************************
     * 视频播放详情页
     * ************************************************************************************************/
    public static void openProjectShowInfo(Activity activity, String showId, int index) {

        // showId is a String and index an int, joined as is. For example, showId abc with index 2
        // gives info?showId=abc&index=2.
        openWebapp(activity, Host_Obratra_Show + "info?showId=" + showId + "&index=" + index);
    }

    /* ************************************************************************************************
     * 用户的项目宣传视频列表
     * ************************************************************************************************/
    public static void openProjectShowVideoList(Activity activity, long userId) {

        // The long userId is appended to the user_video route.
        openWebapp(activity, Host_Obratra_Show + "user_video?userId=" + userId);
    }

}
