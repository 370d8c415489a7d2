/*
 * Lets the user fill in a company form, pick the company's place on a map and submit both. A map
 * selection stores the place fields in location and writes the map snapshot to a temporary PNG
 * whose path goes in locationImagePath. Submit hides the keyboard, reads the form and merges the
 * place fields into it. It then runs a masked background task that uploads the snapshot, and from
 * the task's result either posts the form to the server or shows a toast. On a successful post it
 * opens the success screen with the returned company id. The two fields are shared between the map
 * callback and the submit chain, so submit always works with whatever the latest selection left
 * there.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.valretro.common.util.ImageUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.view.JFormView;

import java.io.IOException;

public class CompanyCreateActivity extends BaseActivity {

	/**
	 * Place fields from the latest map selection; null until a place is picked, and merged into
	 * the form data on submit.
	 */
	private JSONObject location;
	/**
	 * Local PNG path of the latest snapshot; set back to null when a selection arrives without
	 * one.
	 */
	private String locationImagePath;
	
	
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, CompanyCreateActivity.class);
		context.startActivity(intent);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
		setContentView(R.layout.company_create);
		
		// Prefills the nickname field with the signed-in user's nickname.
		getView(R.id.nickname, JLabelEditView2.class).setText(UserService.getNickname(this));
		// The company type choices come from static data rather than from a request made here.
		getView(R.id.type, JSelectView2.class).setItems(StaticDataUtil.getCompanyTypes(this));
	}
	
	
	public void updateLocation(View view) {
		MapActivity.startActivity(this, 0, 0, true, new MapActivity.Listener() {
			
			@Override
			public void onPlaceSelected(PoiItem item, Bitmap locationSnapshot) {
				
				JSONObject location = new JSONObject();
				location.put("latitude", item.getLatLonPoint().getLatitude());
				location.put("longitude", item.getLatLonPoint().getLongitude());
				location.put("province", item.getProvinceName());
				location.put("city", item.getCityName());
				location.put("county", item.getAdName());
				// Snippet and title are joined with no separator, so a snippet "Road 5" and a
				// title "Tower" give "Road 5Tower".
				location.put("location", item.getSnippet() + item.getTitle());
				
				CompanyCreateActivity.this.location = location;
				CompanyCreateActivity.this.getView(R.id.locationName, TextView.class).setText(CompanyCreateActivity.this.location.getString("location"));
				
				ImageView locationImage = CompanyCreateActivity.this.getView(R.id.locationImage, ImageView.class);
				if (locationSnapshot != null) {
					locationImagePath = Constants.createTmpLocalUrl(CompanyCreateActivity.this);
					// A failed write is only logged, so the path is still kept and the image is
					// still shown, and the later upload reads whatever file exists at that path.
					try {
						ImageUtil.writeBitmapToFile(locationImagePath, locationSnapshot, Bitmap.CompressFormat.PNG);
					} catch (IOException e) {
						e.printStackTrace();
					}
					locationImage.setImageBitmap(locationSnapshot);
					locationImage.setVisibility(View.VISIBLE);
				} else {
					// Clearing the path stops an older snapshot from being uploaded for a newer
					// place.
					locationImagePath = null;
					locationImage.setVisibility(View.GONE);
				}
				
			}
		});
	}
	
	
	public void submit(View view) {
		// The form is read only in the hide callback, after the keyboard is gone.
		KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
			
			@Override
			public void onHided() {
				
				JSONObject formdata = getView(R.id.form, JFormView.class).getFormData();
				// A null form result ends the submit without any task or request.
				if (formdata != null) {
					if (location != null) {
						// putAll overwrites any form field whose key matches a place key, such as
						// "city".
						formdata.putAll(location);
					}
					
					TaskUtil.Config config = new TaskUtil.Config();
					config.mask = true;
					TaskUtil.execute(CompanyCreateActivity.this, config, new TaskUtil.TaskListener() {
						
						@Override
						public Object doInBackground(TaskUtil.CommonTask task) {
							// Runs off the UI thread. The snapshot is uploaded under a fresh "png"
							// key, and only a successful upload yields a path; a failed upload
							// returns null. A place typed as an address has no snapshot: the company
							// is sent without one.
							if (location != null && locationImagePath == null) {
								return "";
							}
							String fileName = OssService.getOssPathKey("png");
							return OssService.upload(CompanyCreateActivity.this, locationImagePath, fileName) ? OssService.getOssPath(fileName) : null;
						}
						
						public void onPostExecute(Object ossPath) {
							// The company is created only after a snapshot's upload succeeds, so a
							// failed upload shows the toast and sends nothing to the server.
							if (ossPath != null) {
								// The empty string means no snapshot, so the key is left out and
								// the form is posted without it.
								if (!"".equals(ossPath)) {
									formdata.put("locationSnapshot", (String)ossPath);
								}
								
								RequestConfig requestConfig = new RequestConfig();
								requestConfig.mask = true;
								Http.request(CompanyCreateActivity.this, "/company/add/v1", formdata, requestConfig, new Response() {
									public void onSuccess(JSONObject response, String source) {
										// fastjson's getLongValue yields 0 when "companyId" is
										// absent from the response.
										long companyId = response.getLongValue("companyId");
										CompanyCreateSuccessActivity.startActivity(CompanyCreateActivity.this, companyId);
										// Closing this screen means Back from the success screen
										// does not return to the filled form.
										finish();
									}
								});
							} else {
								Toast.makeText(CompanyCreateActivity.this, "上传公司地点图片失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				
			}
		});
	}

}
