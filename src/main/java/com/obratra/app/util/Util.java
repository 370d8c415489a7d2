/*
 * Gathers static Android UI helpers shared across screens: file-type icons, unread badges, an
 * update dialog that downloads and installs a package, a guide dialog, bitmap loading with
 * downscaling and EXIF rotation, a delete button gated by an acl flag, choosing among installed
 * map apps, and hold-to-record voice input. Most helpers cast the given Context or a view's
 * context to Activity, so they must be called from an Activity. Server calls go through
 * Http.request with a Response callback, and the success result drives dismissal, navigation or
 * badge updates. The recording helper keeps its gesture state in static fields shared by every
 * view it is attached to, so only one recording can be tracked at a time.
 */
package com.obratra.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.ImageEditActivity;
import com.obratra.app.core.Api;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.im.user.UserGuideActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.RecordUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.juicer.view.JTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class Util {

	/**
	 * 根据文件扩展名返回对应的文件ICON
	 * @param file
	 * @return
	 */
	public static int getFileIcon(String file){
		// The extension is whatever follows the last dot, and a name with no dot yields the whole
		// name, so "README" falls to the default icon. Matching is case-sensitive, so "report.PDF"
		// also gets the generic icon.
		String[] arr = file.split("\\.");
		String ext = arr[arr.length-1];
		switch (ext) {
			case "doc":
			case "docx":
				return R.drawable.file_word;
			case "xls":
			case "xlsx":
				return R.drawable.file_xls;
			case "ppt":
			case "pptx":
				return R.drawable.file_ppt;
			case "pdf":
				return R.drawable.file_pdf;
			case "dwg":
				return R.drawable.file_cad;
			default:
				return R.drawable.file_other;
		}
	}

	public static void showMsgCount(TextView textView, int count){
		// A zero count hides the badge entirely; counts above 99 are capped, so 150 shows as "99".
		// Negative counts are not hidden and are displayed as they are.
		if(count == 0){
			textView.setVisibility(View.GONE);
		}else{
			int c = count > 99 ? 99: count;
			textView.setText(c+"");
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * app更新弹出提示
	 * @param updateDetail
	 */
	public static void update(final Context context, JSONObject updateDetail){
		// A missing "force" key reads as false, which leaves the cancel button visible and the
		// force notice hidden.
		boolean force = updateDetail.getBooleanValue("force");
		final String url = updateDetail.getString("url");
		int screen = ScreenUtil.getScreenSize(context)[0];
		// The dialog width is 85% of the first value from ScreenUtil.getScreenSize; for example
		// 1080 gives 918.
		int width = Float.valueOf(0.85f * screen).intValue();
		final Dialog dialog = DialogUtil.createCenterDialog((Activity) context, R.layout.common_dialog_update, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Back press does not close the dialog, so the cancel button is the only way out, and that
		// button is hidden when force is true.
		dialog.setCancelable(false);
		View view = dialog.getWindow().getDecorView();
		TextView updateInfo = view.findViewById(R.id.updateInfo);
		updateInfo.setText(updateDetail.getString("info"));
		final View progressPanel = view.findViewById(R.id.progressPanel);
		final ProgressBar progressBar = view.findViewById(R.id.progressbar);
		final TextView percent = view.findViewById(R.id.percent);
		final View operatePanel = view.findViewById(R.id.operatePanel);
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The package always goes to the same fixed name under the app's external "update"
				// folder.
				File file = new File(context.getExternalFilesDir("update") + "/obratra.apk");
				DownloadUtil.download(context, url, file.getAbsolutePath(), new DownloadUtil.DownloadListener() {
					@Override
					public void onStart() {
						// Starting a download hides the operate panel and resets the progress
						// display to 0% before any progress arrives.
						operatePanel.setVisibility(View.GONE);
						progressPanel.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(0);
						percent.setText("0%");
					}

					@Override
					public void onProgress(int percentage) {
						progressBar.setProgress(percentage);
						percent.setText(percentage + "%");
					}

					@Override
					public void onComplete() {
						// The dialog stays open after completion; the downloaded file is handed to
						// MobileUtil to start installation.
						MobileUtil.openInstallPackage(context, file);
					}

					@Override
					public void onFailed(int code, String error) {
						// On failure the operate panel returns so the user can try again, and the
						// progress panel is hidden until the next onStart resets it.
						operatePanel.setVisibility(View.VISIBLE);
						progressPanel.setVisibility(View.GONE);
						Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		// These visibility rules are applied before show, so a forced update shows the notice and
		// offers no cancel button.
		view.findViewById(R.id.force).setVisibility(force? View.VISIBLE: View.GONE);
		view.findViewById(R.id.cancel).setVisibility(force? View.GONE: View.VISIBLE);
		dialog.show();
	}

	public static void showUserGuide(final Context context, final boolean init){
		int screen = ScreenUtil.getScreenSize(context)[0];
		// The dialog width is 70% of the first screen dimension; for example 1080 gives 756.
		int width = Float.valueOf(0.7f * screen).intValue();
		final Dialog dialog = DialogUtil.createCenterDialog((Activity) context, R.layout.common_dialog_guide, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(false);
		View view = dialog.getWindow().getDecorView().getRootView();
		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing reports the dismissal to the server, but the result is ignored and the
				// dialog closes at once without waiting for the reply.
				RequestConfig config = new RequestConfig();
				config.mask = true;
				Http.request((Activity) context, Api.guide_cancel_v1, null, config, new Response() {
					@Override
					public void onSuccess(com.alibaba.fastjson.JSONObject result, String info) {

					}
				});
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.project).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When init is true the server is first asked to create a default project, and the
				// guide screen opens only if the reply carries a "project" object. In that path
				// dismissal happens only inside onSuccess.
				if(init){
					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request((Activity) context, Api.guide_project_init_v1, null, config, new Response() {
						@Override
						public void onSuccess(com.alibaba.fastjson.JSONObject result, String info) {
							JSONObject defaultProject = result.getJSONObject("project");
							if(defaultProject != null){
								UserGuideActivity.startActivity(context, "project");
							}
							dialog.dismiss();
						}
					});
				}else{
					UserGuideActivity.startActivity(context, "project");
					dialog.dismiss();
				}
			}
		});
		view.findViewById(R.id.company).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the project button, keyed on the "company" object and guide type.
				if(init){
					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request((Activity) context, Api.guide_company_init_v1, null, config, new Response() {
						@Override
						public void onSuccess(com.alibaba.fastjson.JSONObject result, String info) {
							JSONObject defaultCompany = result.getJSONObject("company");
							if(defaultCompany != null){
								UserGuideActivity.startActivity(context, "company");
							}
							dialog.dismiss();
						}
					});
				}else{
					UserGuideActivity.startActivity(context, "company");
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	public static Bitmap loadBitmap(String fileName, boolean isTake)  throws IOException{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass decodes only the bounds, so width and height are read without allocating
		// pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		int w = options.outWidth;
		int h = options.outHeight;
		Log.d(ImageEditActivity.tag, "图片: width=" + w + ", height=" + h);

		// The sample size is the longer side divided by 1280, rounded. For example 4000x3000 gives
		// round(3.125) = 3, and anything whose longer side is at most 1280 keeps a sample size of
		// 1.
		int maxPixels = 1280;
		int s = Math.max(w, h);
		int simpleSize = 1;
		if(s > maxPixels){
			simpleSize = Math.round(s / (float)maxPixels);
		}
		Log.d(ImageEditActivity.tag, "压缩比例"+simpleSize);
		options.inSampleSize = simpleSize;
		options.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel instead of four but has no alpha channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
		// Only when isTake is set is the EXIF orientation read and applied; otherwise the
		// downscaled bitmap is returned as decoded, which is null for a file that cannot be
		// decoded.
		if(!isTake){
			return bitmap;
		}
		try {
			ExifInterface mExifInterface = new ExifInterface(fileName);
			// A missing tag reads as 0, and any value other than the three rotations, including
			// mirrored ones, leaves degree at 0 and the bitmap unrotated.
			int orientation = mExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			Log.d(ImageEditActivity.tag, "图片角度: " + orientation);
			int degree = 0;
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}

			if(degree != 0) {
				Log.d(ImageEditActivity.tag, "开始旋转图片, digree = "+degree);
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				// The matrix rotation produces a new bitmap, with width and height swapped for 90
				// and 270, and the source is recycled because only the rotated copy is returned.
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				bitmap = null;
				System.gc();
				return rotatedBitmap;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return bitmap;
	}

	public static void initDelete(View view, JSONObject data, final String api, final JSONObject params){
		final Activity context = (Activity) view.getContext();
		// The view starts hidden and becomes visible only when data has an "acl" object whose
		// canDelete is true; a missing acl or a false flag leaves it hidden.
		view.setVisibility(View.GONE);
		JSONObject acl = data.getJSONObject("acl");
		if(acl == null){
			return;
		}
		if(acl.getBooleanValue("canDelete")){
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion requires confirmation. On success a ListRefresh event is posted on
					// the default EventBus for its subscribers, a toast is shown, and the hosting
					// Activity is finished.
					DialogUtil.confirm(context, "确定要删除吗?", new DialogUtil.OnConfirmListener() {
						@Override
						public void onConfirm(boolean confirm) {
							if(confirm){
								RequestConfig config = new RequestConfig();
								config.mask = true;
								Http.request(context, api, params, config, new Response() {
									@Override
									public void onSuccess(com.alibaba.fastjson.JSONObject result, String info) {
										EventBus.getDefault().post(new EventSystem.ListRefresh());
										Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
										context.finish();
									}
								});
							}
						}
					});
				}
			});
		}
	}

	public static void openNativeMap(final Activity context, String address, double latitude, double longitude) {
		List<JSONObject> maps = new LinkedList<>();

		// Each candidate pairs a display name, a package name checked by isInstalled, and a
		// prebuilt view intent carrying the address and coordinates.
		JSONObject google = new JSONObject();
		google.put("name", "谷歌地图");
		google.put("package", "com.google.android.apps.maps");
		google.put("intent", new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:0,0?q="+latitude+","+longitude+"("+address+")")));

		JSONObject baidu = new JSONObject();
		baidu.put("name", "百度地图");
		baidu.put("package", "com.baidu.BaiduMap");
		Intent intentBaidu = new Intent();
		intentBaidu.setData(Uri.parse("baidumap://map/marker?location="+latitude+","+longitude+
				"&title="+ address+"&content=&traffic=on"));
		baidu.put("intent", intentBaidu);

		JSONObject gaode = new JSONObject();
		gaode.put("name", "高德地图");
		gaode.put("package", "com.autonavi.minimap");
		Intent intentGaode = new Intent();
		intentGaode.setData(Uri.parse("androidamap://viewMap?sourceApplication=工程派&poiname="+
				address+"&lat="+latitude+"&lon="+longitude+"&dev=0"));
		gaode.put("intent", intentGaode);

		// The order added here sets the order of names in the chooser.
		maps.add(google);
		maps.add(baidu);
		maps.add(gaode);

		final List<JSONObject> localMaps = new LinkedList<>();
		for(JSONObject mapItem: maps){
			if(isInstalled(context, mapItem.getString("package"))) {
				localMaps.add(mapItem);
			}
		}

		// With no matching app installed only a toast is shown. Exactly one installed app is
		// launched directly, and several open a chooser. Launching an app also finishes the
		// calling Activity.
		if(localMaps.isEmpty()){
			Toast.makeText(context, "请安装地图软件", Toast.LENGTH_SHORT).show();
		}else if(localMaps.size() == 1){
			context.startActivity(localMaps.get(0).getObject("intent", Intent.class));
			context.finish();
		}else{
			String[] mapNames = new String[localMaps.size()];
			for(int i=0;i < mapNames.length;i++){
				mapNames[i] = localMaps.get(i).getString("name");
			}
			Log.d(ImageEditActivity.tag, "本地地图"+Arrays.toString(mapNames));
			DialogUtil.list(context, "选择地图", mapNames, new DialogUtil.OnListSelectListener() {
				@Override
				public void onSelect(int position, String text) {
					// The choice is matched back by display name rather than by position. The
					// names are distinct, so the first match is the chosen app.
					for(JSONObject mapItem: localMaps){
						if(mapItem.getString("name").equals(text)){
							context.startActivity(mapItem.getObject("intent", Intent.class));
							context.finish();
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * 判断指定包名的应用是否安装
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isInstalled(Context context, String packageName){
		// Collects every installed package name and tests membership. Each call queries the
		// package manager again, so openNativeMap performs three full queries.
		PackageManager packageManager= context.getPackageManager();
		List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
		List<String> packageNameList = new ArrayList<>();
		if(packageInfoList != null){
			for(int i = 0; i < packageInfoList.size(); i++){
				packageNameList.add(packageInfoList.get(i).packageName);
			}
		}
		return packageNameList.contains(packageName);
	}

	public static void showGuide(Activity context, final String key, int layout) {
		// The stored flag defaults to true, so the guide for a given key shows until it is
		// dismissed once, when the dismiss listener stores false.
		if (KeyValueUtil.getBoolean(key, true)) {
			int[] screenSize = ScreenUtil.getScreenSize(context);
			// Passing -1 for both sizes equals ViewGroup.LayoutParams.MATCH_PARENT.
			final Dialog dialog = DialogUtil.createCenterDialog(context, layout, -1, -1);

			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.getWindow().setWindowAnimations(R.anim.common_dialog_null);
			dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
			// Elevation is set only when MobileUtil does not report an old OS version, since
			// Window.setElevation is unavailable before API 21.
			if (!MobileUtil.isOldOSVersion()) {
				dialog.getWindow().setElevation(0f);
			}
			dialog.setCancelable(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					KeyValueUtil.put(key, false);
				}
			});

			ViewGroup rootView = (ViewGroup) dialog.getWindow().getDecorView().getRootView();
			// A tap on the root view's first child dismisses the dialog, which also persists the
			// flag through the dismiss listener.
			rootView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}

	}

	public static void showAppMsgCount(final Activity context, long orgId, String type, final int... ids){
		JSONObject params = new JSONObject();
		params.put("appName", type);
		params.put("orgId", orgId);
		Http.request(context, Api.user_app_countByAppName_v1, params, new Response() {
			@Override
			public void onSuccess(JSONObject result, String info) {
				// The reply's countArray is flattened into a type-to-count map; for example
				// [{type:"a",count:3}] becomes {a:3}, and a repeated type keeps the last count.
				JSONObject countGroupByType = new JSONObject();
				JSONArray countArray = result.getJSONArray("countArray");
				for(int i = 0; i < countArray.size(); i++){
					JSONObject countItem = countArray.getJSONObject(i);
					countGroupByType.put(countItem.getString("type"), countItem.getIntValue("count"));
				}
				// Each id must resolve to a JTextView in the Activity. Its jbind config value
				// selects the count, and a type absent from the reply reads as 0, which hides the
				// badge.
				for(int id: ids){
					JTextView textView = context.findViewById(id);
					if(textView != null){
						int count = countGroupByType.getIntValue(textView.getConfig().jbind);
						Util.showMsgCount(textView, count);
					}
				}
			}
		});
	}

	/**
	 * This is static gesture state for initRecord. lastY is the reference Y for swipe detection,
	 * canceled marks a swipe-up or system cancel, and recordFile is the current recording path,
	 * all shared by every view passed to initRecord.
	 */
	private static float lastY = -1;
	private static boolean canceled;
	private static String recordFile;
	public static void initRecord(final Activity context, View view, final RecordListener listener){
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// On press the listener is notified first, the state is reset, and a fresh
						// temporary path is taken before the dialog is built.
						listener.onStart();
						lastY = event.getY();
						canceled = false;
						recordFile = Constants.createTmpLocalUrl(context);
						int width = PixUtil.dip2px(context, 160f);
						final Dialog dialog = DialogUtil.createCenterDialog(context, R.layout.common_chat_edit_view_recording, width, width);
						dialog.setCancelable(false);
						dialog.getWindow().setWindowAnimations(R.anim.common_dialog_null);
						dialog.getWindow().setDimAmount(0);
						if (!MobileUtil.isOldOSVersion()) {
							dialog.getWindow().setElevation(0f);
						}
						WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
						lp.alpha = 0.8f;
						dialog.getWindow().setAttributes(lp);
						// The dialog is kept in the view's tag, which is how the later move and
						// release events find it.
						v.setTag(dialog);
						dialog.show();
						View view = dialog.getWindow().getDecorView();
						//播放动画
						ImageView imageView=view.findViewById(R.id.wave);
						AnimationDrawable animationDrawable=(AnimationDrawable)imageView.getDrawable();
						animationDrawable.start();
						Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						// A 50 ms vibration acknowledges the press before recording starts.
						vibrator.vibrate(50);
						RecordUtil.startRecord(context, recordFile);
						break;
					case MotionEvent.ACTION_MOVE:
						float currentY = event.getY();
						Dialog currentDialog = (Dialog) v.getTag();
						View currentView = currentDialog.getWindow().getDecorView();
						View tvSwipeUp = currentView.findViewById(R.id.swipeUp);
						View tvTouchUp = currentView.findViewById(R.id.touchUp);
						View micro = currentView.findViewById(R.id.micro);
						View wave = currentView.findViewById(R.id.wave);
						View cancel = currentView.findViewById(R.id.cancel);
						// Moves within 200 pixels of the reference are ignored. Past that, moving
						// up switches to the cancel state and moving down restores it. lastY
						// updates only after such a switch, so from 800 a move to 590 cancels, and
						// undoing it needs a move back past 790.
						if(Math.abs(currentY - lastY) > 200){
							if(currentY < lastY){
								micro.setVisibility(View.GONE);
								wave.setVisibility(View.GONE);
								cancel.setVisibility(View.VISIBLE);
								tvSwipeUp.setVisibility(View.GONE);
								tvTouchUp.setVisibility(View.VISIBLE);
								canceled = true;
							}else{
								micro.setVisibility(View.VISIBLE);
								wave.setVisibility(View.VISIBLE);
								cancel.setVisibility(View.GONE);
								tvSwipeUp.setVisibility(View.VISIBLE);
								tvTouchUp.setVisibility(View.GONE);
								canceled = false;
							}
							lastY = currentY;
						}
						break;
					// A system cancel forces the canceled state and then falls through to the
					// release handling.
					case MotionEvent.ACTION_CANCEL:
						canceled = true;
					case MotionEvent.ACTION_UP:
						// The wave animation is stopped and the dialog dismissed before the tag is
						// cleared.
						Dialog dialog1 = (Dialog) v.getTag();
						if(dialog1 != null){
							//dismiss动画
							View view2 = dialog1.getWindow().getDecorView();
							ImageView imageView1=view2.findViewById(R.id.wave);
							AnimationDrawable animationDrawable1=(AnimationDrawable)imageView1.getDrawable();
							animationDrawable1.stop();
							dialog1.dismiss();
						}
						v.setTag(null);
						// Recording is finished before the file is examined or deleted.
						RecordUtil.finishRecord();
						// A canceled recording's file is deleted, and the listener receives null
						// with length -1.
						if(canceled){
							new File(recordFile).delete();
							listener.onFinish(null, -1);
						}else {
							// If no file was produced, the listener is not called at all.
							if(recordFile == null || !new File(recordFile).exists()){
								return true;
							}
							// The duration in milliseconds is measured by preparing a MediaPlayer
							// on the file, which is released right after.
							MediaPlayer mediaPlayer = new MediaPlayer();
							try {
								mediaPlayer.setDataSource(recordFile);
								mediaPlayer.prepare();
							} catch (IOException e) {
								e.printStackTrace();
							}
							int length = mediaPlayer.getDuration();
							mediaPlayer.release();
							// Recordings of 500 ms or less, such as a 400 ms tap, are reported as
							// null with -1. Longer ones deliver the path and duration.
							if(length > 500){
								listener.onFinish(recordFile, length);
							}else{
								listener.onFinish(null, -1);
							}
							// After a delivered or too-short recording, the path and the reference
							// Y are reset.
							recordFile = null;
							lastY = -1;
						}
						break;
				}
				return true;
			}
		});
	}

	/**
	 * onStart fires on press. onFinish receives the file path and duration in milliseconds, or
	 * null and -1 when the recording was canceled or too short.
	 */
	public interface RecordListener {
		void onStart();
		void onFinish(String recordFile, int length);
	}
}
