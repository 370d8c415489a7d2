/*
 * Keeps a static table of named JsInvoker actions that JsBridge dispatches. initInvoker fills it
 * by reflection: it calls every no-argument method returning JsInvoker on a given instance and
 * stores the result under the method's name, so a subclass adds actions simply by declaring such
 * methods. Actions either send results through returnData with the caller's callback template or
 * call fixed window.plus.* functions. The table is shared by every instance and every view, and it
 * must be filled before the first bridge call.
 */
package com.webapp.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valretro.common.socket.RestfulHttp;
import com.valretro.common.util.ActivityUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.ScreenUtil;
import com.webapp.activity.WebappActivity;
import com.webapp.core.BroadcastEvent;
import com.webapp.core.WebappCache;
import com.webapp.core.WebappView;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PlusNative{
    private static final String tag = PlusNative.class.getSimpleName();

    /**
     * Maps action name to invoker. Registering the same name again replaces the earlier entry.
     */
    protected static Map<String, JsInvoker> InvokerMap = new HashMap<>();

    /**
     * Returns null for unknown names, which JsBridge treats as a call to drop.
     */
    public static JsInvoker getInvoker(String methodName){
        return InvokerMap.get(methodName);
    }

    /**
     * Scans clazz and then each superclass in turn. Every method with an exact JsInvoker return
     * type must take no arguments, because it is invoked with none.
     */
    public static void initInvoker(PlusNative plusNative, Class<?> clazz){
        // Ends the recursion, since Object declares no actions.
        if(clazz == Object.class) return;

        Method[] methods = clazz.getDeclaredMethods();
        for(Method method : methods){
            // Skipped because this static lookup also returns JsInvoker but needs an argument, so
            // invoking it with none would throw.
            if(method.getName().equals("getInvoker")) continue;

            // Only an exact type match counts, so a method declared to return a JsInvoker subclass
            // is not registered.
            if(method.getReturnType() == JsInvoker.class){
                String methodName = method.getName();
                try{
                    // Invoked on the instance, so an overriding method in a subclass runs even
                    // when it is found during the superclass pass.
                    JsInvoker invoker = (JsInvoker)method.invoke(plusNative);
                    InvokerMap.put(methodName, invoker);
                    Log.d(PlusNative.class.getSimpleName(), "注入JS桥接: " + methodName);
                }catch(Exception e){
                    // Aborts registration with an unchecked exception. Entries already added stay
                    // in the map.
                    throw new RuntimeException(e);
                }
            }
        }

        // A name met again in a superclass maps back to the same overriding implementation through
        // virtual dispatch, so the final entry is still the subclass's.
        initInvoker(plusNative, clazz.getSuperclass());
    }

    /**
     * Ignores param and callback and sets swipe mode 1 on the activity's SwipeBackLayout.
     */
    public JsInvoker setFullscreenSwipeback(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                webappView.getActivity().getSwipeBackLayout().setSwipeMode(webappView.getActivity(), 1);
            }
        };
    }

    /**
     * Finishes the hosting activity. No reply is sent.
     */
    public JsInvoker close(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                webappView.getActivity().finish();
            }
        };
    }

    /**
     * Only "landscape-primary" gives landscape. Any other string, such as "portrait", locks
     * portrait.
     */
    public JsInvoker lock(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                String orientation = param.getString("orientation");

                // param and its orientation must be present, because a switch on a null String
                // throws NullPointerException.
                switch(orientation){
                    case "landscape-primary": // 锁定屏幕横向
                        webappView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    default: // 锁定竖屏
                        webappView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            }
        };
    }

    /**
     * Stores the pair through WebappCache under the view's context and sends no reply.
     */
    public JsInvoker setCacheItem(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                String key = param.getString("key");
                String value = param.getString("value");
                WebappCache.put(webappView.getContext(), key, value);
            }
        };
    }

    /**
     * Sends the cached value back through the callback template. A null value fills ${data} with
     * nothing.
     */
    public JsInvoker getCacheItem(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                String key = param.getString("key");
                String data = WebappCache.get(webappView.getContext(), key);
                returnData(webappView, scriptCallback, data);
            }
        };
    }

    /**
     * Uses the text-only android.text.ClipboardManager API, replacing the current clipboard text.
     */
    public JsInvoker copy2Clickboard(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                String text = param.getString("text");
                ClipboardManager mClipboardManager = (ClipboardManager)webappView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                mClipboardManager.setText(text);
            }
        };
    }

    /**
     * Always answers the callback. An empty clipboard yields "" instead of skipping the reply.
     */
    public JsInvoker getClickboard(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                String text = null;
                ClipboardManager mClipboardManager = (ClipboardManager)webappView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence content = mClipboardManager.getText();
                if(content != null){
                    text = content.toString();
                    returnData(webappView, scriptCallback, text);
                }else{
                    returnData(webappView, scriptCallback, "");
                }

            }
        };
    }

    /**
     * Sends a form-encoded POST and reports back by requestId through window.plus.http instead of
     * scriptCallback, so several requests can be in flight at once.
     */
    public JsInvoker httpRequest(){
        return new JsInvoker(){
            @Override
            public void run(final WebappView webappView, JSONObject param, String scriptCallback){
                final String requestId = param.getString("requestId");
                // protocol arrives as a JSON string inside param and is parsed a second time.
                JSONObject protocol = JSON.parseObject(param.getString("protocol"));
                Log.d(tag, "发送请求" + JSON.toJSONString(protocol, true));

                // Surrounding whitespace is removed before the url is used.
                final String url = protocol.getString("url").trim();
                JSONObject protocolParam = protocol.getJSONObject("param");

                Map<String, String> requestParam = new HashMap<>();
                // Every value is flattened to text, so {"page":1,"q":"x"} posts page=1 and q=x.
                for(String key : protocolParam.keySet()){
                    requestParam.put(key, protocolParam.getString(key));
                }

                // Uses the shared RestfulHttp client with the application context rather than the
                // activity.
                RestfulHttp.httpClient.post(webappView.getContext().getApplicationContext(), url, new RequestParams(requestParam), new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                        // The body is decoded as UTF-8 whatever the response headers say.
                        String json = new String(responseBody, Charset.forName("utf-8"));
                        Log.d(tag, "接收响应: " + json);

                        Object data;
                        try{
                            // JSON.parse accepts any JSON value, such as an object, array, number
                            // or string.
                            data = JSON.parse(json);
                        }catch(Exception e){
                            // A body that is not JSON reports an error with an empty message.
                            webappView.evaluateJavascript("window.plus.http._onError(\"" + requestId + "\", \"\");", null);
                            return;
                        }

                        // Re-serializing embeds the value as a JavaScript literal. A body {"a":1}
                        // for request "7" gives window.plus.http._onResponse("7", {"a":1});.
                        String script = "window.plus.http._onResponse(\"" + requestId + "\", " + JSON.toJSONString(data) + ");";
                        webappView.evaluateJavascript(script, null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                        error.printStackTrace();

                        // A null error message becomes "". URL-encoding keeps quotes in the
                        // message from ending the script string.
                        String msg = "";
                        try{
                            msg = URLEncoder.encode(error.getMessage() == null ? "" : error.getMessage(), "utf-8");
                        }catch(UnsupportedEncodingException e){
                            e.printStackTrace();
                        }

                        String script = "window.plus.http._onError(\"" + requestId + "\", \"" + msg + "\");";
                        webappView.evaluateJavascript(script, null);
                    }

                });
            }
        };
    }


    /**
     * closeSelf defaults to false when absent. The new page is opened before this activity
     * finishes.
     */
    public JsInvoker open(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                String url = param.getString("url");
                boolean closeSelf = param.getBooleanValue("closeSelf");

                WebappActivity.openUrl(webappView.getActivity(), url);
                if(closeSelf){
                    webappView.getActivity().finish();
                }
            }
        };
    }

    /**
     * Lets the page report its own render failure so the view can show its reload state.
     */
    public JsInvoker onRenderFail(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                webappView.showReload();
            }
        };
    }

    /**
     * Shows msg as a short toast and sends no reply.
     */
    public JsInvoker toast(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                String msg = param.getString("msg");
                Toast.makeText(webappView.getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * msg arrives as a JSON string and is parsed into an object, then posted on the default
     * EventBus as a BroadcastEvent for whatever subscribers are registered.
     */
    public JsInvoker broadcast(){
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                JSONObject msg = JSON.parseObject(param.getString("msg"));

                BroadcastEvent event = new BroadcastEvent();
                event.msg = msg;
                EventBus.getDefault().post(event);
            }
        };
    }

    /**
     * Reports dismissal through the fixed window.plus.dialog._onAlertDismiss() call rather than
     * scriptCallback.
     */
    public JsInvoker alert(){
        return new JsInvoker(){
            @Override
            public void run(final WebappView webappView, JSONObject param, String scriptCallback){
                String msg = param.getString("msg");
                String button = param.getString("button");

                DialogUtil.alert(webappView.getActivity(), msg, button, new DialogUtil.OnAlertListener(){
                    @Override
                    public void onDismiss(){
                        String script = "window.plus.dialog._onAlertDismiss();";
                        webappView.evaluateJavascript(script, null);
                    }
                });
            }
        };
    }

    /**
     * The boolean is concatenated as the literal true or false, for example
     * _onConfirmDismiss(false);.
     */
    public JsInvoker confirm(){
        return new JsInvoker(){
            @Override
            public void run(final WebappView webappView, JSONObject param, String scriptCallback){
                String msg = param.getString("msg");
                String leftButton = param.getString("leftButton");
                String rightButton = param.getString("rightButton");

                DialogUtil.confirm(webappView.getActivity(), msg, leftButton, rightButton, new DialogUtil.OnConfirmListener(){
                    @Override
                    public void onConfirm(boolean yes){
                        String script = "window.plus.dialog._onConfirmDismiss(" + yes + ");";
                        webappView.evaluateJavascript(script, null);
                    }
                });
            }
        };
    }

    /**
     * The dialog starts with no preset value. The entered text goes back to _onInputDismiss as a
     * single-quoted string.
     */
    public JsInvoker input(){
        return new JsInvoker(){
            @Override
            public void run(final WebappView webappView, JSONObject param, String scriptCallback){
                String msg = param.getString("msg");
                String value = null;
                String type = param.getString("type");
                String button = param.getString("button");

                DialogUtil.input(webappView.getActivity(), msg, value, type, button, new DialogUtil.OnInputListener(){
                    @Override
                    public void onInput(String value){
                        // 转义后放入单引号字符串, 避免输入内容破坏脚本
                        String escaped = value.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r");
                        // Backslashes are doubled first so the escapes added afterwards are not
                        // doubled again. For example, a'b becomes _onInputDismiss('a\'b').
                        String script = "window.plus.dialog._onInputDismiss('${value}')".replace("${value}", escaped);
                        webappView.evaluateJavascript(script, null);
                    }
                });

            }
        };
    }

    /**
     * Options are turned into strings one by one, so numeric entries show as text.
     */
    public JsInvoker list(){
        return new JsInvoker(){
            @Override
            public void run(final WebappView webappView, JSONObject param, String scriptCallback){
                String msg = param.getString("msg");
                JSONArray options = param.getJSONArray("options");

                String[] arrays = new String[options.size()];
                for(int i = 0; i < arrays.length; i++){
                    arrays[i] = options.getString(i);
                }

                DialogUtil.list(webappView.getActivity(), msg, arrays, new DialogUtil.OnListSelectListener(){
                    @Override
                    public void onSelect(int position, String value){
                        // Only the chosen index is returned. The value text is ignored.
                        String script = "window.plus.dialog._onListItemSelected(" + position + ");";
                        webappView.evaluateJavascript(script, null);
                    }
                });
            }
        };
    }

    /**
     * Only "month" and "date" show a picker, passing mode 3 or 7 with the caller's format and 0L.
     * Any other type shows nothing.
     */
    public JsInvoker datepicker(){
        return new JsInvoker(){
            @Override
            public void run(final WebappView webappView, JSONObject param, String scriptCallback){
                String type = param.getString("type");
                String format = param.getString("format");

                // type must be present, because a switch on a null String throws.
                switch(type){
                    case "month":
                        DialogUtil.datepicker(webappView.getActivity(), 3, format, 0L, new DialogUtil.OnDateSelectedListener(){
                            @Override
                            public void onSelected(String formatedDate, long timestamp){
                                // The formatted date goes back as a single-quoted argument. The
                                // timestamp is not used.
                                String script = "window.plus.dialog._onDateSelect('${date}')".replace("${date}", formatedDate);
                                webappView.evaluateJavascript(script, null);
                            }
                        });
                        break;
                    case "date":
                        DialogUtil.datepicker(webappView.getActivity(), 7, format, 0L, new DialogUtil.OnDateSelectedListener(){
                            @Override
                            public void onSelected(String formatedDate, long timestamp){
                                String script = "window.plus.dialog._onDateSelect('${date}')".replace("${date}", formatedDate);
                                webappView.evaluateJavascript(script, null);
                            }
                        });
                        break;
                }
            }
        };
    }


    /*-----------------------------------------------------  标签页 -----------------------------------------------------------------------*/
    public JsInvoker setScrollbarStyle(){
        // Absent fields default to false and 0 through getBooleanValue and getIntValue.
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                boolean visible = param.getBooleanValue("visible");
                int paddingTop = param.getIntValue("paddingTop");
                int paddingBottom = param.getIntValue("paddingBottom");
                webappView.setScrollbarStyle(visible, paddingTop, paddingBottom);
            }
        };
    }

    /*-----------------------------------------------------  应用 -----------------------------------------------------------------------*/
    public JsInvoker broadcastSystemUrl(){
        // Opens url with any app that handles ACTION_VIEW. If none resolves, a toast naming app
        // asks the user to install or update it.
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                String url = param.getString("url");
                String app = param.getString("app");

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if(ActivityUtil.isIntentAvailable(webappView.getActivity(), intent)){
                    webappView.getActivity().startActivity(intent);
                }else{
                    Toast.makeText(webappView.getActivity(), "请安装" + app + "或升级到最新版" + app, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }



    /*-----------------------------------------------------  区域对象 -----------------------------------------------------------------------*/
    public JsInvoker getStatusbarHeight(){
        // The height is sent back as decimal text through returnData, for example "72", which
        // URL-encoding leaves unchanged.
        return new JsInvoker(){
            @Override
            public void run(WebappView webappView, JSONObject param, String scriptCallback){
                String msg = "" + ScreenUtil.getStatusBarHeight(webappView.getContext(), true);
                returnData(webappView, scriptCallback, msg);
            }
        };
    }
}
