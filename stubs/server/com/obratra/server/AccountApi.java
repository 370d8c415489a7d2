// Part of the stand-in for obratra-server: the account endpoints (SMS code, sign-in or registration, sign-out).
package com.obratra.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Random;

public class AccountApi implements StandInServer.Module {
    private final Random random = new Random();

    @Override
    public void register(StandInServer s) {
        // The code is logged (and kept for server.lastCode) instead of being sent by SMS.
        s.route("/code/login/v1", c -> {
            String mobile = c.json.getString("account");
            if (mobile == null || mobile.trim().isEmpty()) {
                throw Fail.business("请输入手机号码");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            s.codes.put(mobile, code);
            StandInServer.log("SMS code for " + mobile + ": " + code);
            return null;
        });

        // Sign-in form fields: account, checkCode (+ clientType). A new mobile makes a new user.
        s.route("/account/registerAndLogin/v1", c -> {
            String mobile = c.json.getString("account");
            String code = c.json.getString("checkCode");
            if (code == null || !code.equals(s.codes.get(mobile))) {
                throw Fail.business("验证码错误");
            }
            s.codes.remove(mobile);
            JSONObject user = c.store.first("user", u -> mobile.equals(u.getString("mobile")));
            if (user == null) {
                user = new JSONObject();
                user.put("mobile", mobile);
                user.put("completed", false);
                c.store.add("user", "userId", user);
            }
            String clientType = c.json.getString("clientType");
            String sid = s.login(user.getLongValue("userId"), clientType == null ? "android" : clientType);
            JSONObject object = c.person(user.getLongValue("userId"));
            object.put("newSid", sid);
            object.put("completed", user.getBooleanValue("completed"));
            return Call.wrap("object", object);
        });

        s.route("/account/session/logout/v1", c -> {
            c.user();
            s.logout(c.sid);
            return null;
        });

        // A web page's sign-in code (the sid= of its QR code), confirmed on the phone: the code is bound to the user.
        s.route("/token/check/v1", c -> {
            String qrcode = c.json.getString("qrcode");
            if (qrcode == null || qrcode.isEmpty()) {
                throw Fail.invalid();
            }
            JSONObject token = new JSONObject();
            token.put("qrcode", qrcode);
            token.put("userId", c.uid());
            c.store.add("token", "tokenId", token);
            return null;
        });
    }
}
