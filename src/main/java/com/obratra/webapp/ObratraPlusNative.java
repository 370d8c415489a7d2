/*
 * Extends the PlusNative bridge with app-specific commands that page JavaScript can call. Each
 * public method builds a JsInvoker whose run method receives the WebappView, the call's options as
 * a fastjson JSONObject, and a callbackId. Most invokers read a few option keys, start a native
 * screen and send nothing back. getUserInfo answers at once through returnData with the
 * callbackId. The location, QR scan and image upload invokers answer later: when the native screen
 * or background task finishes, they build a script that calls a window.plus.obratra._on… function
 * and run it with evaluateJavascript.
 */
package com.obratra.webapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import cn.hugo.android.scanner.CaptureActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.obratra.active.ActiveShowActivity;
import com.obratra.active.ActiveShowCreateActivity;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.LocationActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.util.OssService;
import com.obratra.app.util.ShareUtil;
import com.obratra.app.util.UserService;
import com.obratra.company.CompanyCreateActivity;
import com.obratra.project.ProjectCreateActivity;
import com.obratra.project.ledger.LedgerListActivity;
import com.obratra.project.sign.SignCreateActivity;
import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.TaskUtil;
import com.gallevia.activity.QR285Activity;
import com.webapp.bridge.JsInvoker;
import com.webapp.bridge.PlusNative;
import com.webapp.core.WebappView;

import java.util.List;

/**
 * The invoker methods take no arguments and build a fresh anonymous JsInvoker on each call, so
 * they keep no state between bridge calls. Everything an invoker needs comes from the options
 * object or from the WebappView passed to run.
 */
public class ObratraPlusNative extends PlusNative {

    /*
     ***********************************************************************************************
     * 分享
     ***********************************************************************************************
     */
    public JsInvoker share() {

        // Forwards the five share fields unchanged. fastjson's getString returns null for an
        // absent key, so a missing field reaches ShareUtil as null rather than failing here.
        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                String title = options.getString("title");
                String descr = options.getString("descr");
                String url = options.getString("url");
                String icon = options.getString("icon");
                String channel = options.getString("channel");
                // The share runs against the hosting activity of the WebappView, and no result is
                // reported back to the page through the callbackId.
                ShareUtil.share(mWebappView.getActivity(), title, descr, url, icon, channel);
            }
        };
    }

    /*
     ***********************************************************************************************
     * openWebpage
     ***********************************************************************************************
     */
    public JsInvoker openWebpage() {

        // Hands the page-supplied url straight to MobileUtil.openBrowser, with no check or rewrite
        // done here.
        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                String url = options.getString("url");
                MobileUtil.openBrowser(mWebappView.getActivity(), url);
            }
        };
    }

    /*
     ***********************************************************************************************
     * openGallery
     ***********************************************************************************************
     */
    public JsInvoker openGallery() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                // imageArray is expected as a JSON-encoded string inside options, not as a nested
                // array, for example "[\"a.jpg\",\"b.jpg\"]", so it is parsed a second time here.
                JSONArray imageArray = JSON.parseArray(options.getString("imageArray"));
                // getIntValue yields 0 when startIndex is absent, so the viewer then opens on the
                // first image.
                int startIndex = options.getIntValue("startIndex");

                // Each URL string is wrapped in an ImageItem because ImageViewActivity takes
                // ImageItem objects. With two URLs the array holds two items, in page order.
                ImageChooserActivity.ImageItem[] items = new ImageChooserActivity.ImageItem[imageArray.size()];
                for (int i = 0; i < items.length; i++) {

                    ImageChooserActivity.ImageItem item = new ImageChooserActivity.ImageItem();
                    item.imageUrl = imageArray.getString(i);

                    items[i] = item;
                }

                ImageViewActivity.startActivity(mWebappView.getActivity(), items, startIndex);
            }
        };
    }

    /*
     ***********************************************************************************************
     * 创建地方
     ***********************************************************************************************
     */
    public JsInvoker createProject() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                // Opens the create screen with no options read and no reply sent, so the page
                // learns nothing about the outcome through this bridge.
                ProjectCreateActivity.startActivity(mWebappView.getActivity());
            }
        };
    }

    /*
     ***********************************************************************************************
     * 创建公司
     ***********************************************************************************************
     */
    public JsInvoker createCompany() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                CompanyCreateActivity.startActivity(mWebappView.getActivity());
            }
        };
    }

    /*
     ***********************************************************************************************
     * 打开项目记账
     ***********************************************************************************************
     */
    public JsInvoker openProjectAccount() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                // getLongValue yields 0 when projectId is missing, so the ledger screen is then
                // started with id 0.
                long projectId = options.getLongValue("projectId");
                LedgerListActivity.startActivity(mWebappView.getActivity(), projectId);
            }
        };
    }

    /*
     ***********************************************************************************************
     * 获取用户信息
     ***********************************************************************************************
     */
    public JsInvoker getUserInfo() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                Context context = mWebappView.getContext();

                // Collects the stored session fields into one JSON object. The page reads them
                // under the keys userId, sid, userName and mobile.
                JSONObject result = new JSONObject();
                result.put("userId", UserService.getUid(context));
                result.put("sid", UserService.getSid(context));
                result.put("userName", UserService.getNickname(context));
                result.put("mobile", UserService.getMobile(context));

                // This is the only invoker in this class that replies through the callbackId. The
                // object is serialized to a JSON string before returnData receives it.
                returnData(mWebappView, callbackId, result.toJSONString());
            }
        };
    }

    /*
     ***********************************************************************************************
     * 更新项目进度
     ***********************************************************************************************
     */
    public JsInvoker updateSign() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                long projectId = options.getLongValue("projectId");
                // projectId defaults to 0 when absent, as in openProjectAccount. The true argument
                // is passed through to SignCreateActivity as given.
                SignCreateActivity.startActivity(mWebappView.getActivity(), projectId, true);
            }
        };
    }

    /*
     ***********************************************************************************************
     * 获取当前地址
     ***********************************************************************************************
     */
    public JsInvoker getCurrLocation() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                // The page-supplied title is passed to the location picker. The result comes back
                // through the listener, not through the callbackId.
                String title = options.getString("title");

                LocationActivity.startActivity(mWebappView.getActivity(), title, false, new LocationActivity.Listener() {
                    @Override
                    public void onPlaceSelected(PoiItem item, Bitmap snapshot) {

                        // The template is filled by plain string replacement, so each placeholder
                        // is replaced with text that must already be a valid JavaScript
                        // expression.
                        String script = "window.plus.obratra._onLocationFinish(${title}, ${lat}, ${longt});";

                        String returnTitle = item.getTitle();
                        double returnLat = item.getLatLonPoint().getLatitude();
                        double returnLongt = item.getLatLonPoint().getLongitude();

                        // 标题作为JS字符串字面量转义后传入
                        script = script.replace("${title}", JSON.toJSONString(returnTitle));
                        // Latitude and longitude are doubles turned into text by string
                        // concatenation, so a latitude of 30.5 is inserted as 30.5, a bare numeric
                        // literal.
                        script = script.replace("${lat}", returnLat + "");
                        script = script.replace("${longt}", returnLongt + "");

                        // A null result callback means any value the script returns is ignored.
                        mWebappView.evaluateJavascript(script, null);
                    }
                });
            }
        };
    }

    /*
     ***********************************************************************************************
     * 获取当前地址 信息
     ***********************************************************************************************
     */
    public JsInvoker getCurrLocationInfo() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                String title = options.getString("title");

                LocationActivity.startActivity(mWebappView.getActivity(), title, false, new LocationActivity.Listener() {
                    @Override
                    public void onPlaceSelected(PoiItem item, Bitmap snapshot) {

                        // The whole place is sent as one object literal argument instead of
                        // separate parameters.
                        String script = "window.plus.obratra._onLocationInfoFinish(${locationInfo});";

                        // The object gathers coordinates and address parts from the picked
                        // PoiItem. The key names title, lat, longt, province, city, county and
                        // address are what the page-side handler reads.
                        JSONObject returnLocation = new JSONObject();
                        returnLocation.put("title", item.getTitle());
                        returnLocation.put("lat", item.getLatLonPoint().getLatitude());
                        returnLocation.put("longt", item.getLatLonPoint().getLongitude());
                        returnLocation.put("province", item.getProvinceName());
                        returnLocation.put("city", item.getCityName());
                        returnLocation.put("county", item.getAdName());
                        returnLocation.put("address", item.getSnippet());

                        // toJSONString escapes and quotes each string field, so the resulting
                        // object literal can be dropped into the script as-is. An example result
                        // is {"title":"A","lat":30.5,…}.
                        script = script.replace("${locationInfo}", returnLocation.toJSONString());

                        mWebappView.evaluateJavascript(script, null);
                    }
                });
            }
        };
    }

    /*
     ***********************************************************************************************
     * 扫描二维码
     ***********************************************************************************************
     */
    public JsInvoker scanQRCode() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                CommonBaseActivity activity = mWebappView.getActivity();
                // The scan starts only from onPermissionSuccess, so it runs only after the CAMERA
                // permission is granted. No script is run when the permission is not granted.
                activity.needPermissions(new PermissionListener() {
                    @Override
                    public void onPermissionSuccess() {

                        // The result listener is registered on the activity before CaptureActivity
                        // is started. This order lets the scan result, which arrives in
                        // onActivityResult, be routed to this listener.
                        activity.prepareActivityResult(new ActivityResultListener() {
                            @Override
                            public void onActivityResult(Intent intent) {

                                String url = CaptureActivity.getResultQRCode(intent);
                                // 扫码内容作为JS字符串字面量转义后传入
                                String script = "window.plus.obratra._onQRCodeCaptured(${url})";
                                // JSON.toJSONString turns the scanned text into a quoted and
                                // escaped JavaScript string literal. A value such as a"b becomes
                                // "a\"b", and a null result becomes the literal null.
                                script = script.replace("${url}", JSON.toJSONString(url));
                                mWebappView.evaluateJavascript(script, null);
                            }
                        });

                        // Launches the scanner with request code 100 on the same activity that
                        // holds the listener registered above.
                        CaptureActivity.startActivityForResult(activity, 100);
                    }
                }, Manifest.permission.CAMERA);

            }
        };
    }

    /*
    ***********************************************************************************************
    * 打开项目宣传主页
    ***********************************************************************************************
    */
    public JsInvoker openProjectShow() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                ActiveShowActivity.startActivity(mWebappView.getActivity());
            }
        };
    }

    /*
     ***********************************************************************************************
     * 创建项目宣传
     ***********************************************************************************************
     */
    public JsInvoker createProjectShow() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                ActiveShowCreateActivity.startActivity(mWebappView.getActivity());
            }
        };
    }

    /*
     ***********************************************************************************************
     * 播放视频
     ***********************************************************************************************
     */
    public JsInvoker openVideo() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                String videoThumbnail = options.getString("videoThumbnail");
                String videoUrl = options.getString("videoUrl");
                VideoPlayerActivity.startActivity(mWebappView.getActivity(), videoThumbnail, videoUrl);
            }
        };
    }

    /*
     ***********************************************************************************************
     * select to oss
     ***********************************************************************************************
     */
    public JsInvoker selectImageToOss() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                // The upload settings are read once, before the picker opens, and kept in final
                // locals so the nested listener and background task can use them.
                final String accessKeyId = options.getString("accessKeyId");
                final String accessKeySecret = options.getString("accessKeySecret");
                final String endpoint = options.getString("endpoint");
                final String bucketName = options.getString("bucketName");

                // Only the first selected item is read in onSelected, so any further selected
                // items are ignored.
                ImageChooserActivity.startActivity(mWebappView.getActivity(), true, 1, new ImageChooserActivity.Listener() {
                    @Override
                    public void onSelected(List<ImageChooserActivity.ImageItem> imageItemList) {

                        final String localFilePath = imageItemList.get(0).imageUrl;
                        // The extension passed to getOssPathKey is fixed to png, whatever the
                        // picked file's actual format.
                        final String ext = "png";

                        TaskUtil.Config taskConfig = new TaskUtil.Config();
                        taskConfig.mask = true;

                        TaskUtil.execute(mWebappView.getActivity(), taskConfig, new TaskUtil.TaskListener() {
                            @Override
                            public Object doInBackground(TaskUtil.CommonTask task) {

                                // The object key is generated inside doInBackground, and the same
                                // key is returned below, so onPostExecute can build the
                                // page-facing path from it.
                                String ossPathKey = OssService.getOssPathKey(ext);
                                boolean flag = OssService.upload(mWebappView.getContext(), accessKeyId, accessKeySecret, endpoint, bucketName,
                                        localFilePath, ossPathKey, new OssService.UploadProgressListener() {
                                            @Override
                                            public void onProgress(int progress) {

                                                task.setLoadText("上传　" + progress + "%");
                                            }
                                        });
                                // Returning null on a failed upload is what sends onPostExecute to
                                // the failure toast instead of the script.
                                return flag ? ossPathKey : null;
                            }

                            @Override
                            public void onPostExecute(Object result) {

                                if (result != null) {

                                    // Here the value is wrapped in single quotes by the template
                                    // itself, unlike the location and scan handlers, which escape
                                    // their values with JSON.toJSONString.
                                    String script = "window.plus.obratra._onSelectImageToOss('${fileId}')";

                                    // The key is turned into its stored path by
                                    // OssService.getOssPath before it reaches the page.
                                    String fileId = OssService.getOssPath((String) result);
                                    script = script.replace("${fileId}", fileId);
                                    mWebappView.evaluateJavascript(script, null);

                                } else {

                                    // On failure only a toast is shown, and no page callback runs,
                                    // so the page gets no reply for this upload attempt.
                                    Toast.makeText(mWebappView.getContext(), "上传失败请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        };
    }

    /*
     ***********************************************************************************************
     * 打印物料码
     ***********************************************************************************************
     */
    public JsInvoker printMaterialQRCode() {

        return new JsInvoker() {
            @Override
            public void run(WebappView mWebappView, JSONObject options, String callbackId) {

                String imageUrl = options.getString("imageUrl");
                String imagePreviewUrl = options.getString("imagePreviewUrl");
                // Both URLs from options are handed to the print screen as given. Either is null
                // if its key is absent.
                QR285Activity.startActivity(mWebappView.getActivity(), imageUrl, imagePreviewUrl);
            }
        };
    }
}
