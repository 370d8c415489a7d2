/*
 * Signs a user in with a phone number and an SMS code. sendcode asks the server for a code, then
 * runs a one-second timer that counts the button label down from 60 and puts the request text back
 * at zero, so the label text itself holds the countdown state. signin posts the form fields to the
 * combined register-and-login endpoint. On success it either stores the session through
 * UserService or passes the new session id to UserInfoCompleteActivity. In both cases the entered
 * number is cached so onCreate can prefill it on the next visit.
 */
package com.obratra.im.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.view.JFormView;

import java.util.Timer;
import java.util.TimerTask;

public class SigninActivity extends BaseActivity {

	private static final String tag = SigninActivity.class.getName();

	/**
	 * Preference key for the last number that signed in successfully; read in onCreate and written
	 * in signin's success callback.
	 */
	private static final String CacheKey_Mobile = SigninActivity.class.getName() + ".Mobile";

	private EditText account;

	private Button secondsButton;

	private EditText checkCode;

	/**
	 * Countdown timer created after a code is sent; it cancels itself and is set back to null when
	 * the count reaches zero.
	 */
	private Timer timer;
	
	/**
	 * With newtask, the flags clear the existing task, so earlier activities are discarded. When
	 * forceSignout is true, the passed message is shown in an alert when the screen opens.
	 */
	public static void startActivity(Context context, boolean newtask, boolean forceSignout, String message) {
		Intent intent = new Intent(context, SigninActivity.class);
		if (newtask) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		intent.putExtra("forceSignout", forceSignout);
		intent.putExtra("message", message);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signin);
		setSwipeBackEnable(false);
		initUI();

		// Only a forced sign-out shows the message; a normal launch ignores the extra.
		boolean forcesignout = getIntent().getBooleanExtra("forceSignout", false);
		if (forcesignout) {
			String message = getIntent().getStringExtra("message");
			DialogUtil.alert(this, message, null);
		}

		String m = KeyValueUtil.getString(CacheKey_Mobile, null);
		if (!StringUtil.isEmpty(m)) {
			account.setText(m);
		}
	}
	
	private void initUI() {
		// ADJUST_NOTHING keeps the layout from resizing or panning when the soft keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		account = getView(R.id.account, EditText.class);
		checkCode = getView(R.id.checkCode, EditText.class);
		secondsButton = getView(R.id.seconds, Button.class);

		TextView yinsi=getView(R.id.yinsi,TextView.class);
		yinsi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// The divider under each input turns dark while its field has focus and light again when
		// focus leaves.
		account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					getView(R.id.line1).setBackgroundColor(Color.parseColor("#333333"));
				}else{
					getView(R.id.line1).setBackgroundColor(Color.parseColor("#eeeeee"));
				}
			}
		});

		checkCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					getView(R.id.line2).setBackgroundColor(Color.parseColor("#333333"));
				}else{
					getView(R.id.line2).setBackgroundColor(Color.parseColor("#eeeeee"));
				}
			}
		});

	}

	public void sendcode(View view) {
		KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
			@Override
			public void onHided() {
				// The click only acts while the label shows the idle request text, so clicks
				// during the countdown, when the label is a number, do nothing.
				if ("获取验证码".equals(secondsButton.getText().toString())) {
					final String account = SigninActivity.this.account.getText().toString();
					// Only the length is checked: fewer than 11 characters is rejected, and
					// anything longer is sent unchanged.
					if (account.length() < 11) {
						Toast.makeText(SigninActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
						return;
					}

					RequestConfig config = new RequestConfig();
					config.mask = true;
					JSONObject params = new JSONObject();
					params.put("account", account);
					params.put("shortCode", true);
					Http.request(SigninActivity.this, "/code/login/v1", params, config, new Response() {
						@Override
						public void onSuccess(JSONObject json, String message) {
							Toast.makeText(SigninActivity.this, "短信已发送", Toast.LENGTH_SHORT).show();
							// Setting the label to "60" seeds the countdown, because each timer
							// tick reads this text back.
							secondsButton.setText("60");
							secondsButton.setEnabled(false);
							checkCode.requestFocus();

							timer = new Timer();
							// Runs every 1000 ms after a 1000 ms delay on the timer thread. Each
							// tick parses the label and subtracts one, so "60" becomes 59. When
							// the label is "1", sec is 0, so the timer is cancelled and the
							// request text returns.
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									final String s = secondsButton.getText().toString();
									final int sec = Integer.parseInt(s) - 1;
									final String seconds;
									if (sec <= 0) {
										timer.cancel();
										timer = null;
										seconds = "获取验证码";
									} else {
										seconds = "" + sec;
									}
									// Views may only be changed on the UI thread, so the new text
									// is posted through HandlerUtil.
									HandlerUtil.updateUI(SigninActivity.this, new HandlerUtil.Handle() {
										@Override
										public void updateUI(Object... p) {
											secondsButton.setText(seconds);
											// Re-enabling the button only at the end lets the user
											// request another code.
											if (seconds.equals("获取验证码")){
												secondsButton.setEnabled(true);
											}
										}
									});
								}
							}, 1000, 1000);
						}
					});
				}
			}
		});
	}

	public void signin(View view) {
		KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
			@Override
			public void onHided() {
				// 获取登录信息
				JFormView form = getView(R.id.form, JFormView.class);
				JSONObject obj = form.getFormData();
				// A null form result means no request is sent.
				if (obj != null) {
					obj.put("clientType", "android");

					JSONObject params = new JSONObject();
					// Each value is copied as its string form into a new object, so non-string
					// form values reach the server as strings.
					for (String key : obj.keySet()) {
						params.put(key, obj.getString(key));
					}

					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request(SigninActivity.this, "/account/registerAndLogin/v1", params, config, new Response() {
						@Override
						public void onSuccess(JSONObject json, String message) {
							JSONObject data = json.getJSONObject("object");
							boolean completed = data.getBooleanValue("completed");
							KeyValueUtil.put(CacheKey_Mobile, account.getText().toString());
							String sid = data.getString("newSid");
							// A completed profile signs in directly; otherwise the user finishes
							// their profile with the new sid. Either way this screen closes.
							if (completed) {
								long uid = data.getLongValue("userId");
								String headUrl = data.getString("smallHeadUrl");
								String nickname = data.getString("nickName");
								String mobile = data.getString("mobile");
								UserService.signin(SigninActivity.this, sid, uid, headUrl, nickname, mobile);
								finish();
							} else {
								UserInfoCompleteActivity.startActivity(SigninActivity.this, sid);
								finish();
							}
						}
					});
				}
			}
		});
	}

	public void privacy(View view){
		MobileUtil.openBrowser(this,"http://www.vendor.example/policy.html");
	}
}
