/*
 * Builds and submits the create-project form. The form covers the nickname, project type, the
 * user's company and its type, a position list that follows that type, an optional map place with
 * a snapshot image, and a row of company tags. On start it loads the user's companies, selects the
 * first one and puts it as the single fixed tag at the head of the tag row. Tags added through the
 * company-add screen go after it and are removed by tapping them. On submit it gathers the form
 * data, the place, the chosen company id and every tag, uploads the snapshot in the background
 * when one exists, then posts the project and opens the success screen with the new id.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.obratra.R;
import com.obratra.app.comp.MapActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JLabelEditView2;
import com.obratra.app.jview.JSelectView2;
import com.obratra.app.util.OssService;
import com.obratra.app.util.StaticDataUtil;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.ui.FlowLayout;
import com.valretro.common.util.ImageUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.view.JFormView;

import java.io.IOException;

public class ProjectCreateActivity extends BaseActivity {

    /**
     * Path of the PNG written from the map snapshot; submit uploads it when set.
     */
    private String     locationImagePath;
    /**
     * Place fields from the map picker, merged as they are into the form data on submit.
     */
    private JSONObject location;
    /**
     * Companies from the server, in the same order as the company picker's items, so a picker
     * index is also an index into this array.
     */
    private JSONArray  companyList;

    private JSelectView2 company;
    private JSelectView2 position;
    private JSelectView2 companyType;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ProjectCreateActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.project_create);

        company = getView(R.id.companyName, JSelectView2.class);
        position = getView(R.id.position, JSelectView2.class);
        companyType = getView(R.id.companyType, JSelectView2.class);


        // 昵称与项目类型
        getView(R.id.nickname, JLabelEditView2.class).setText(UserService.getNickname(this));
        getView(R.id.type, JSelectView2.class).setItems(StaticDataUtil.getProjectTypes(this));

        companyType.setItems(StaticDataUtil.getCompanyTypeInCreateProject(this));
        companyType.setOnChangeListener(new JSelectView2.OnChangeListener() {
            @Override
            public void onChanged(int position, String data) {
                setPositionList(data);
            }
        });

        // Fills the position list for the default type before any company loads, so positions can
        // be picked even if the company request fails or returns none.
        setPositionList("总包");

        // 获取我的公司列表
        RequestConfig config = new RequestConfig();
        config.cache = true;
        config.mask = true;

        // The company picker's change listener is attached only inside this success callback,
        // because it indexes into companyList.
        Http.request(this, "/user/company/list/v1", null, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String cacheTime) {
                companyList = response.getJSONArray("companyArray");
                // With no companies, the picker gets no items and no fixed tag is added. The
                // company view's tag also stays null, so submit sends no companyId.
                if (!companyList.isEmpty()) {
                    String[] items = new String[companyList.size()];
                    for (int i = 0; i < items.length; ++i) {
                        items[i] = companyList.getJSONObject(i).getString("name");
                    }

                    company.setItems(items);

                    JSONObject companyObject = companyList.getJSONObject(0);
                    // The view tag holds the chosen company's index as an Integer; submit casts it
                    // back to look up companyId.
                    company.setTag(0);

                    String companyTypeString = companyObject.getString("type");
                    autoSetCompanyType(companyTypeString);

                    // false makes this the fixed, non-deletable tag at the head of the row.
                    addCompanyItem(company.getText(), companyType.getText(), false);
                }

                company.setOnChangeListener(new JSelectView2.OnChangeListener() {
                    @Override
                    public void onChanged(int position, String data) {
                        // A negative position means no company entry is chosen. The earlier index
                        // and type are then kept, but the fixed tag is still rebuilt from the
                        // picker's current text.
                        if (position >= 0) {
                            JSONObject companyObject = companyList.getJSONObject(position);
                            company.setTag(position);

                            String companyTypeString = companyObject.getString("type");
                            autoSetCompanyType(companyTypeString);
                        }

                        // 添加公司标签
                        addCompanyItem(company.getText(), companyType.getText(), false);
                    }
                });
            }
        });
    }

    /**
     * Uses the server's type only if it exactly matches one of the type picker's items. Otherwise
     * it falls back to "总包"; for example, a type missing from the list shows "总包" and that type's
     * positions. In both cases the position list is reloaded to match the type that was set.
     */
    private void autoSetCompanyType(String companyTypeString) {
        boolean contain = false;
        for (String string : companyType.getItems()) {
            if (string.equals(companyTypeString)) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            companyTypeString = "总包";
        }

        companyType.setText(companyTypeString);
        setPositionList(companyTypeString);
    }

    private void setPositionList(String data) {
        // Positions come from a fixed table keyed by the company type string.
        String[] arr = StaticDataUtil.getProjectPosition(this, data);
        position.setItems(arr);
    }

    public void updateLocation(View view) {
        MapActivity.startActivity(this, 0, 0, true, new MapActivity.Listener() {
            @Override
            public void onPlaceSelected(PoiItem poiItem, Bitmap bitmap) {
                JSONObject location = new JSONObject();

                location.put("latitude", poiItem.getLatLonPoint().getLatitude());
                location.put("longitude", poiItem.getLatLonPoint().getLongitude());
                location.put("province", poiItem.getProvinceName());
                location.put("city", poiItem.getCityName());
                location.put("county", poiItem.getAdName());
                // The display text joins snippet and title with no separator, so "X Road" and "Y
                // Park" give "X RoadY Park".
                location.put("location", poiItem.getSnippet() + poiItem.getTitle());

                ProjectCreateActivity.this.location = location;

                getView(R.id.locationName, TextView.class).setText(ProjectCreateActivity.this.location.getString("location"));

                ImageView iv = getView(R.id.locationImage, ImageView.class);

                if (bitmap != null) {
                    // Each picked snapshot gets a new temporary path. If writing the file fails,
                    // the error is only printed and the path is still kept, so submit will try to
                    // upload that file.
                    locationImagePath = Constants.createTmpLocalUrl(ProjectCreateActivity.this);
                    try {
                        ImageUtil.writeBitmapToFile(locationImagePath, bitmap, Bitmap.CompressFormat.PNG);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    iv.setImageBitmap(bitmap);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    // A place picked without a bitmap clears any earlier snapshot path, so an
                    // older image is not uploaded with the new place.
                    locationImagePath = null;
                    iv.setVisibility(View.GONE);
                }
            }
        });
    }

    public void addCompany(View view) {
        ProjectCompanyAddActivity.startActivity(this, new ProjectCompanyAddActivity.Listener() {
            @Override
            public void onSubmit(String companyName, String companyType) {
                // true appends the tag at the end of the row with its delete control shown, and
                // leaves the fixed tag untouched.
                addCompanyItem(companyName, companyType, true);
            }
        });
    }

    private void addCompanyItem(String name, String type, boolean isAddCompany) {
        FlowLayout list = getView(R.id.companyList, FlowLayout.class);

        // 如果是从我的公司中选择，且已有该类标签，则先删除原标签
        if (!isAddCompany) {
            // Keeps at most one fixed tag: the first child whose tag object has deletable false is
            // removed, and the new one then goes in at index 0. Every child gets a JSONObject tag
            // below, so the cast holds for rows built here.
            for (int i = 0; i < list.getChildCount(); ++i) {
                View item = list.getChildAt(i);
                if (!((JSONObject) item.getTag()).getBooleanValue("deletable")) {
                    list.removeViewAt(i);
                    break;
                }
            }
        }

        View view = LayoutInflater.from(this).inflate(R.layout.project_company_item, null);
        ((TextView) view.findViewById(R.id.name)).setText(name);

        if (isAddCompany) {
            list.addView(view);
        } else {
            view.findViewById(R.id.delete).setVisibility(View.GONE);
            list.addView(view, 0);
        }

        // This object serves two uses: it is the marker the removal loop reads, and it is the
        // entry sent in companyArray on submit.
        JSONObject object = new JSONObject();
        object.put("companyName", name);
        object.put("companyType", type);
        object.put("deletable", isAddCompany);
        view.setTag(object);

        // 点击删除
        if (isAddCompany) {
            // The whole tag view is the click target; it is removed only if it is still a child of
            // the row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlowLayout list = getView(R.id.companyList, FlowLayout.class);
                    for (int i = 0; i < list.getChildCount(); ++i) {
                        View item = list.getChildAt(i);
                        if (item == v) {
                            list.removeView(v);
                            return;
                        }
                    }
                }
            });
        }
    }

    public void submit(final View view) {
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject formdata = getView(R.id.form, JFormView.class).getFormData();
                // Nothing is submitted unless getFormData returns non-null once the keyboard has
                // hidden.
                if (formdata != null) {
                    if (location != null) {
                        formdata.putAll(location);
                    }

                    // The tag is set only after the list loads with at least one company, so
                    // companyList is not null when it is read here.
                    if (company.getTag() != null) {
                        formdata.put("companyId", companyList.getJSONObject((int) company.getTag()).getLongValue("companyId"));
                    }

                    // 解析公司标签列表
                    JSONArray companyArray = new JSONArray();

                    FlowLayout list = getView(R.id.companyList, FlowLayout.class);
                    // Tags are sent in row order: the fixed company tag first, then the added ones
                    // in the order they were added.
                    for (int i = 0; i < list.getChildCount(); ++i) {
                        View item = list.getChildAt(i);
                        companyArray.add(item.getTag());
                    }

                    formdata.put("companyArray", companyArray);

                    // 将项目地点截图上传到oss
                    TaskUtil.Config config = new TaskUtil.Config();
                    config.mask = true;

                    // The upload runs in the background behind a mask. Its result chooses the
                    // branch in onPostExecute: an empty string means no snapshot, a remote path
                    // means success, and null means failure.
                    TaskUtil.execute(ProjectCreateActivity.this, config, new TaskUtil.TaskListener() {

                        @Override
                        public Object doInBackground(TaskUtil.CommonTask task) {
                            // With no map point picked, or a place typed as an address, there is
                            // no snapshot: the upload is skipped and the project is sent without one.
                            if (locationImagePath == null) {
                                return "";
                            }
                            // A fresh object key with a png extension is made for each upload, and
                            // getOssPath turns it into the stored path sent with the project.
                            String key = OssService.getOssPathKey("png");
                            if (OssService.upload(ProjectCreateActivity.this, locationImagePath, key)) {
                                return OssService.getOssPath(key);
                            } else {
                                return null;
                            }
                        }

                        @Override
                        public void onPostExecute(Object data) {
                            // The project is created only after a snapshot upload succeeds, so a
                            // snapshot that was taken always goes with the request.
                            if (data != null) {
                                if (!"".equals(data)) {
                                    formdata.put("locationSnapshot", (String) data);
                                }
                            } else {
                                // On upload failure the user sees a message and no project is
                                // created; submitting again repeats the whole upload and request.
                                Toast.makeText(ProjectCreateActivity.this, "上传项目地点图片失败", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // 提交创建项目
                            RequestConfig config = new RequestConfig();
                            config.mask = true;

                            Http.request(ProjectCreateActivity.this, "/project/add/v1", formdata, config, new Response() {
                                @Override
                                public void onSuccess(JSONObject response, String cacheTime) {
                                    // The new id is read from the response's object field. This
                                    // screen then closes, so going back from the success screen
                                    // does not return to the filled form.
                                    long projectId = response.getJSONObject("object").getLongValue("projectId");

                                    ProjectCreateSuccessActivity.startActivity(ProjectCreateActivity.this, projectId);
                                    finish();
                                }
                            });

                        }
                    });
                }
            }
        });
    }
}
