// Part of the stand-in for obratra-server: the hosted web apps, their version list and one small page of its own.
package com.obratra.server;

import com.alibaba.fastjson.JSONObject;

public class WebappApi implements StandInServer.Module {

    /** The web apps the client opens at /<app>/index.html#/<route>. */
    static final String[] Apps = {"obratra", "obratra-ask", "obratra-wallet", "obratra-sign", "obratra-show"};

    /** Every app's page: it shows its route and greets the user, whom it asks the app for through the bridge. */
    public static final String Page = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"></head>
            <body><h3 id="route"></h3><p id="user"></p><script>
            window.plus = {event: {_onBackPressed: function () { return false; }, _onResume: function () {}},
                broadcast: {_onBroadcastReceive: function () {}}, http: {}, dialog: {}, obratra: {},
                _onUserInfo: function (data) { var u = JSON.parse(decodeURIComponent(data));
                    document.getElementById('user').textContent = '你好, ' + u.userName; }};
            window._renderPage = function (route) { document.getElementById('route').textContent = route; };
            PlusNative.execute(JSON.stringify({method: 'getUserInfo', param: {}, callback: "window.plus._onUserInfo('${data}')"}));
            </script></body></html>
            """;

    @Override
    public void register(StandInServer s) {
        // The page's version follows its content, so a changed page is fetched again; the dev
        // profile asks for the page at the client's dev path.
        for (String app : Apps) {
            s.page("/" + app + "/index.html", host -> Page);
            s.page(("/" + app + "/index.html").replace("obratra/", "obratra-app/").replace("index.html", "src/index.html"), host -> Page);
        }
        for (String list : new String[]{"/package.json", "/package_dev.json", "/package_test.json"}) {
            s.page(list, host -> {
                JSONObject versions = new JSONObject();
                for (String app : Apps) {
                    versions.put("http://" + host + "/" + app + "/index.html", Page.hashCode() & Integer.MAX_VALUE);
                }
                return versions.toJSONString();
            });
        }
    }
}
