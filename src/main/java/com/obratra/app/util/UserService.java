/*
 * Keeps the signed-in user's sid, uid, head, nickname and mobile as five KeyValueUtil entries.
 * signin or setUserinfo writes them, and signoutSlient removes all five together. The getters
 * return null or 0 when an entry is missing, so a null sid or a uid of 0 marks a signed-out state.
 * signout does the silent clear, then also stops the push service and opens the sign-in screen.
 */
package com.obratra.app.util;

import android.content.Context;

import com.obratra.im.main.MainActivity;
import com.obratra.im.user.SigninActivity;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.push.PushService;

/**
 * The signed-in user's session, kept in KeyValueUtil. Everything reads empty or 0 once signed
 * out.
 */
public class UserService {

    /**
     * Each key is prefixed with the full class name, which keeps these entries apart from other
     * KeyValueUtil keys.
     */
    private static final String CacheKey_Sid = UserService.class.getName() + ".Sid";
    private static final String CacheKey_Uid = UserService.class.getName() + ".Uid";
    private static final String CacheKey_Head = UserService.class.getName() + ".Head";
    private static final String CacheKey_Nickname = UserService.class.getName() + ".Nickname";
    private static final String CacheKey_Mobile = UserService.class.getName() + ".Mobile";

    /**
     * Stores the session, then opens the main screen; the caller closes its own screen.
     */
    public static void signin(Context context, String sid, long uid, String headUrl, String nickname, String mobile) {
        // The session is stored before the main screen starts, so anything that screen reads
        // through the getters is already in place.
        setUserinfo(context, sid, uid, headUrl, nickname, mobile);
        MainActivity.startActivity(context, null);
    }

    public static void setUserinfo(Context context, String sid, long uid, String head, String nickname, String mobile) {
        KeyValueUtil.put(CacheKey_Sid, sid);
        KeyValueUtil.put(CacheKey_Uid, uid);
        KeyValueUtil.put(CacheKey_Mobile, mobile);
        // The head and nickname are shared with the two-argument overload. Calling that overload
        // alone updates only those two and leaves sid, uid and mobile as they were.
        setUserinfo(context, head, nickname);
    }

    public static void setUserinfo(Context context, String head, String nickname) {
        KeyValueUtil.put(CacheKey_Head, head);
        KeyValueUtil.put(CacheKey_Nickname, nickname);
    }

    /**
     * Clears the session, stops the push connection and leaves the sign-in screen as the only one;
     * with forceSignout the sign-in screen shows the message.
     */
    public static void signout(Context context, boolean forceSignout, String message) {
        // The stored session is gone before the sign-in screen opens, so nothing started from
        // there can read the old sid or uid.
        signoutSlient(context);
        PushService.stopService(context);
        SigninActivity.startActivity(context, true, forceSignout, message);
    }

    public static void signoutSlient(Context context) {
        KeyValueUtil.remove(CacheKey_Sid);
        KeyValueUtil.remove(CacheKey_Uid);
        KeyValueUtil.remove(CacheKey_Head);
        KeyValueUtil.remove(CacheKey_Nickname);
        KeyValueUtil.remove(CacheKey_Mobile);
    }

    public static String getSid(Context context) {
        // Returns null once signed out or before any signin.
        return KeyValueUtil.getString(CacheKey_Sid, null);
    }

    public static long getUid(Context context) {
        // Returns 0 when no uid is stored, so 0 stands for "no user" here.
        return KeyValueUtil.getLong(CacheKey_Uid, 0);
    }

    public static String getHead(Context context) {
        return KeyValueUtil.getString(CacheKey_Head, null);
    }

    public static String getNickname(Context context) {
        return KeyValueUtil.getString(CacheKey_Nickname, null);
    }

    public static String getMobile(Context context) {
        return KeyValueUtil.getString(CacheKey_Mobile, null);
    }
}
