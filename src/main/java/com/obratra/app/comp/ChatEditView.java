/*
 * A chat input bar that switches among four modes: text with the soft keyboard, an emoji panel, an
 * "advanced" grid of attachment actions, and hold-to-record voice. A decor-view layout listener
 * measures the keyboard height and caches it. setAdditionPanelHeight gives the emoji and advanced
 * panels that same height. In group chats, typing '@' opens a member picker and inserts mentions
 * wrapped in control characters, and a backspace at the end of a mention removes the whole
 * mention. Each send path ends in a call on the Listener given to setListener, which must be set
 * before any content is sent.
 */
package com.obratra.app.comp;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.util.Util;
import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.ScreenUtil;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

public class ChatEditView extends LinearLayout implements View.OnClickListener {
    private static final String tag = "ChatEditView";
    /**
     * Key in KeyValueUtil under which the last measured keyboard height in pixels is kept; readers
     * fall back to 1000 when it is absent.
     */
    public static final String CacheKey_KeyboardHeight = ChatEditView.class.getName() + ".KeyboardHeight";
    /**
     * Maximum number of images passed to the image chooser; 9 unless setImageLimits changes it.
     */
    private int imageLimits = 9;

    private BaseActivity activity;

    //发言功能
    private View inputWrap;
    private EmojiconEditText input;
    private View plus, sendPanel, send;

    //高级功能
    private View advanced;

    //表情功能
    private View emoji;
    private View emoji2Keyboard;
    private EmojiView emojiView;

    //语音功能
    private View audio;
    private View keyboard;
    private View record;
    /**
     * The text as it stood before the current edit, captured in beforeTextChanged so onTextChanged
     * can tell whether a mention end marker was just removed.
     */
    private String oldText;

    private Listener listener;

    /**
     * Turns on the '@' mention handling; it stays false until setNotifyEnable is called.
     */
    private boolean canNotify = false;
    private long groupId = 0;

    public ChatEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.common_chat_edit_view, null);

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // In the layout editor preview only the inflated layout is shown, because the context is
        // not a BaseActivity there.
        if (!isInEditMode()) {
            activity = (BaseActivity) context;
            inputWrap = view.findViewById(R.id.inputWrap);
            input = view.findViewById(R.id.input);
            plus = view.findViewById(R.id.plus);
            emoji = view.findViewById(R.id.emoji);
            emoji2Keyboard = view.findViewById(R.id.emoji2Keyboard);
            emojiView = view.findViewById(R.id.emoji_view);
            advanced = view.findViewById(R.id.advanced);
            audio = view.findViewById(R.id.audio);
            keyboard = view.findViewById(R.id.keyboard);
            record = view.findViewById(R.id.record);
            send = view.findViewById(R.id.send);
            sendPanel = view.findViewById(R.id.sendPanel);

            view.findViewById(R.id.sendImage).setOnClickListener(this);
            view.findViewById(R.id.taskPhoto).setOnClickListener(this);
            view.findViewById(R.id.sendVideo).setOnClickListener(this);
            view.findViewById(R.id.sendDoc).setOnClickListener(this);
            view.findViewById(R.id.sendProjectCard).setOnClickListener(this);
            view.findViewById(R.id.sendFriendCard).setOnClickListener(this);
            view.findViewById(R.id.sendCompanyCard).setOnClickListener(this);
            view.findViewById(R.id.sendLocation).setOnClickListener(this);

            audio.setOnClickListener(this);
            send.setOnClickListener(this);
            keyboard.setOnClickListener(this);
            plus.setOnClickListener(this);
            emoji.setOnClickListener(this);
            emoji2Keyboard.setOnClickListener(this);
            input.setOnClickListener(this);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Runs before every change, including the ones caused by the input.setText
                    // calls below, so oldText always holds the text from just before the latest
                    // edit.
                    oldText = charSequence.toString();
                }

                @Override
                public void onTextChanged(final CharSequence charSequence, int i, int i1, final int i2) {
                    checkSendButton();
                    if (canNotify) {
                        //群聊，需要提示@谁
                        if (charSequence.length() > 0) {
                            // i2 is the count of characters just inserted, so this branch handles
                            // single-character typing. The test looks at the last character of the
                            // whole text, not at the insertion point.
                            if (i2 == 1) {
                                //有新增文字
                                char c = charSequence.charAt(charSequence.length() - 1);
                                if (c == '@') {
                                    JSONObject api = new JSONObject();
                                    api.put("groupId", groupId);
                                    // Opens the member picker for this group, with groupId sent as
                                    // the request parameter for the group member list.
                                    SelectPeopleActivity.startActivity(
                                            getContext(),
                                            "/group/user/list/v1",
                                            api,
                                            false, true,
                                            new SelectPeopleActivity.Listener() {
                                                @Override
                                                public void onSelected(List<SelectPeopleActivity.PeopleItem> peopleItems) {
                                                    StringBuilder sb = new StringBuilder();
                                                    for (SelectPeopleActivity.PeopleItem item : peopleItems) {
                                                        sb.append((char) 1);
                                                        sb.append("@").append(item.remindName).append(" ");
                                                        sb.append((char) 0);
                                                    }
                                                    input.setText(charSequence.subSequence(0, charSequence.length() - 1) + sb.toString());
                                                    input.setSelection(input.getText().toString().length());
                                                }
                                            }
                                    );
                                }
                            } else if (i2 == 0 && oldText != null && !oldText.isEmpty()) {
                                int position = -1;
                                //有删减文字
                                if (oldText.charAt(oldText.length() - 1) == 0) {
                                    //当oldText以{@}结尾时，说明删减的是这个标志
                                    for (int j = charSequence.length() - 1; j >= 0; j--) {
                                        if (charSequence.charAt(j) == 1) {
                                            position = j;
                                            break;
                                        }
                                    }
                                }
                                // If no start marker is found, or the old text did not end with an
                                // end marker, the deletion is left as the user made it.
                                if (position != -1) {
                                    input.setText(charSequence.subSequence(0, position));
                                    input.setSelection(input.getText().toString().length());
                                    return;
                                }
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // Gaining focus re-syncs the plus/send toggle, because the input may already hold
            // text.
            input.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        checkSendButton();
                    }
                }
            });

            //emoji控件与edittext关联
            emojiView.setTargetEditText(input);

            // Every layout pass of the window estimates the keyboard height as the usable screen
            // height minus the bottom of the visible frame.
            final View parentLayout = activity.getWindow().getDecorView();
            parentLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int statusBarHeight = ScreenUtil.getStatusBarHeight(activity, false);

                    //获取屏幕真实高度
                    Point realSize = new Point();
                    WindowManager wm = activity.getWindowManager();
                    wm.getDefaultDisplay().getRealSize(realSize);
                    // getRealSize includes system bars; getSize gives the usable area, which may
                    // leave out the navigation bar.
                    int screenHeightWithoutNavigationBar = realSize.y;

                    //获取屏幕可用高度
                    Point usableSize = new Point();
                    wm.getDefaultDisplay().getSize(usableSize);
                    int screenHeight = usableSize.y;

                    //真实高度与可用高度之差正好是状态栏高度时，把状态栏高度加回可用高度
                    if (screenHeightWithoutNavigationBar - screenHeight == statusBarHeight) {
                        // For example, real 2160, usable 2080 and status bar 80 differ by exactly
                        // 80, so 2160 is used as the reference height.
                        screenHeight += statusBarHeight;
                    }
                    Log.d("aa", "屏幕fullScreenHeight=" + screenHeightWithoutNavigationBar);
                    Log.d("aa", "屏幕statusBarHeight=" + statusBarHeight);
                    Log.d("aa", "屏幕screenHeightWithoutNavigationBar=" + screenHeight);

                    //获取当前可见区域
                    Rect visibleRect = new Rect();
                    parentLayout.getWindowVisibleDisplayFrame(visibleRect);
                    Log.d("aa", "屏幕 top=" + visibleRect.top + ", bottom=" + visibleRect.bottom);

                    // If the screen height is 2160 and the visible frame ends at 1360, the
                    // keyboard height is 800. That is over 200, so it is stored if it differs from
                    // the cached value and the panels are resized.
                    int keyboardHeight = screenHeight - visibleRect.bottom;
                    //高度超过200才视为键盘弹出
                    if (keyboardHeight > 200 && KeyValueUtil.getInt(CacheKey_KeyboardHeight, 1000) != keyboardHeight) {
                        KeyValueUtil.put(CacheKey_KeyboardHeight, keyboardHeight);
                        Log.d(tag, "键盘高度:" + keyboardHeight);
                        setAdditionPanelHeight();
                    }
                    Log.d("aa", "屏幕==============================================");
                }
            });
            // The panels are sized at once from the cached height, or 1000 px, before the keyboard
            // has ever been measured.
            setAdditionPanelHeight();
        }
    }

    /**
     * Sets the advanced grid and the emoji panel to the cached keyboard height and full width, so
     * either panel takes up the same space as the last measured keyboard.
     */
    private void setAdditionPanelHeight() {
        int height = KeyValueUtil.getInt(CacheKey_KeyboardHeight, 1000);

        {
            ViewGroup.LayoutParams params = advanced.getLayoutParams();
            params.height = height;
            params.width = LayoutParams.MATCH_PARENT;
            advanced.setLayoutParams(params);
        }

        {
            ViewGroup.LayoutParams params = emojiView.getLayoutParams();
            params.height = height;
            params.width = LayoutParams.MATCH_PARENT;
            emojiView.setLayoutParams(params);
        }
    }

    public void setText(String text) {
        input.setText(text);
    }

    public String getText() {
        return input.getText().toString();
    }

    public EditText getInput() {
        return input;
    }

    /**
     * Exactly one of plus and sendPanel is visible: the send panel while the input has text, plus
     * while it is empty.
     */
    private void checkSendButton() {
        if (!input.getText().toString().isEmpty()) {
            //有文字输入，显示发送按钮
            plus.setVisibility(GONE);
            sendPanel.setVisibility(VISIBLE);
        } else {
            //没有文字输入
            sendPanel.setVisibility(GONE);
            plus.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns to the default text mode: the record button, the keyboard toggle and the send panel
     * are hidden, and the input, plus, audio and emoji buttons are shown. The advanced and emoji
     * panels are not changed here; the callers hide them as needed.
     */
    public void resetInput() {
        record.setVisibility(GONE);
        keyboard.setVisibility(GONE);
        sendPanel.setVisibility(GONE);

        plus.setVisibility(VISIBLE);
        audio.setVisibility(VISIBLE);

        inputWrap.setVisibility(VISIBLE);
        emoji.setVisibility(VISIBLE);
        emoji2Keyboard.setVisibility(GONE);
    }

    public void sendText() {
        String text = input.getText().toString();
        // The input is cleared even when it held only empty text; the listener is called only for
        // non-empty text.
        input.setText("");

        if (!text.isEmpty()) {
            listener.onText(text);
        }
    }

    public void sendImage() {
        // The chooser is opened with imageLimits as the cap, and its selection is forwarded
        // unchanged to onImage.
        ImageChooserActivity.startActivity(activity, false, imageLimits, new ImageChooserActivity.Listener() {
            @Override
            public void onSelected(List<ImageChooserActivity.ImageItem> imageItems) {
                listener.onImage(imageItems);
            }
        });
    }

    public void takePhoto() {
        final BaseActivity activity = ((BaseActivity) getContext());
        activity.needPermissions(new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to this temporary file, and the result callback reads the
                // image back from the same path.
                final File tmpFile = new File(Constants.createTmpLocalUrl(activity));
                // Below Android N a file Uri is passed directly. From N on, a MediaStore row whose
                // DATA column points at the temporary file is inserted, and the returned content
                // Uri is given to the camera as its output.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
                } else {
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put(MediaStore.Images.Media.DATA, tmpFile.getAbsolutePath());
                    Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }
                //打开相机，作出相应的处理
                activity.prepareActivityResult(new ActivityResultListener() {
                    @Override
                    public void onActivityResult(Intent intent) {
                        // The result intent is not read; one ImageItem pointing at the temporary
                        // file is reported through the same onImage path as gallery picks.
                        List<ImageChooserActivity.ImageItem> imageItems = new LinkedList<>();
                        ImageChooserActivity.ImageItem imageItem = new ImageChooserActivity.ImageItem();
                        imageItem.imageUrl = tmpFile.getAbsolutePath();
                        imageItems.add(imageItem);
                        listener.onImage(imageItems);
                    }
                });
                // The result listener is registered with the activity just before the camera is
                // started with request code 1024.
                activity.startActivityForResult(camera, 1024);
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(activity, "拍照需要系统相机权限", Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.CAMERA);
    }

    public void sendVideo() {
        VideoChooserActivity.startActivity(activity, new VideoChooserActivity.Listener() {
            @Override
            public void onVideoFinish(String videoPath, String thumbnailPath, int thumbnailWidth, int thumbnailHeight) {
                listener.onVideo(thumbnailPath, thumbnailWidth, thumbnailHeight, videoPath);
            }
        });
    }

    public void sendFile() {
        FileChooserActivity.startActivity(activity, new FileChooserActivity.Listener() {
            @Override
            public void onSelected(String[] fileLocations) {
                // Each picked file is reported separately. Its display name is the URL-decoded
                // file name, or "" if decoding throws, and the local path is passed as the second
                // argument.
                for (String fileLocation : fileLocations) {
                    File file = new File(fileLocation);
                    String fileName;
                    try {
                        fileName = URLDecoder.decode(file.getName(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        fileName = "";
                    }
                    listener.onFile(fileName, fileLocation);
                }
            }
        });
    }

    public void sendAudio() {
        KeyboardUtil.hide(activity, new KeyboardUtil.OnHideListener() {
            @Override
            public void onStartHide(boolean softInputShowing) {
                // The permission request starts as soon as the keyboard begins to hide, not after
                // it has finished hiding.
                activity.needPermissions(new PermissionListener() {
                    @Override
                    public void onPermissionSuccess() {
                        // Switches to record mode: the text field and both panels are hidden, and
                        // the record button and keyboard toggle are shown.
                        resetInput();
                        inputWrap.setVisibility(GONE);
                        advanced.setVisibility(GONE);
                        emojiView.setVisibility(GONE);

                        record.setVisibility(VISIBLE);
                        audio.setVisibility(GONE);
                        keyboard.setVisibility(VISIBLE);

                        // Util.initRecord attaches recording to the record view; its background
                        // swaps between pressed and normal while a recording runs.
                        Util.initRecord(activity, record, new Util.RecordListener() {
                            @Override
                            public void onStart() {
                                record.setBackgroundResource(R.drawable.chat_record_press);
                            }

                            @Override
                            public void onFinish(String recordFile, int duration) {
                                record.setBackgroundResource(R.drawable.chat_record_normal);
                                if (recordFile != null) {
                                    //录音成功，返回本地语音文件
                                    listener.onAudio(recordFile, duration);
                                } else {
                                    //录音失败
                                }
                            }
                        });

                    }

                    @Override
                    public void onPermissionFail() {
                        Toast.makeText(activity, "录音需要系统录音权限", Toast.LENGTH_SHORT).show();
                    }
                }, Manifest.permission.RECORD_AUDIO);
            }

            @Override
            public void onHided() {

            }
        });
    }

    public void sendLocation() {
        MapActivity.startActivity(activity, 0, 0, false, new MapActivity.Listener() {
            @Override
            public void onPlaceSelected(PoiItem item, Bitmap capture) {
                String title = item.getTitle();
                // The address is the POI's province, city, district and snippet joined with no
                // separators.
                String path = item.getProvinceName() + item.getCityName() + item.getAdName() + item.getSnippet();
                double latitude = item.getLatLonPoint().getLatitude();
                double longitude = item.getLatLonPoint().getLongitude();

                listener.onLocation(title, path, latitude, longitude);
            }
        });
    }

    public void sendFriendCard() {
        SelectPeopleActivity.startActivity(activity, true, new SelectPeopleActivity.Listener() {
            @Override
            public void onSelected(List<SelectPeopleActivity.PeopleItem> persons) {
                // Only the first selected person is used, so the picker must return at least one.
                SelectPeopleActivity.PeopleItem person = persons.get(0);
                listener.onFriendCard(person.userId, person.head, person.name, person.mobile);
            }
        });
    }

    public void sendCompanyCard() {
        SelectCompanyActivity.startActivity(activity, new SelectCompanyActivity.Listener() {
            @Override
            public void onSelected(SelectCompanyActivity.Company company) {
                listener.onCompanyCard(company.companyId, company.icon, company.name, company.type);
            }
        });
    }

    public void sendProjectCard() {
        SelectProjectActivity.startActivity(activity, new SelectProjectActivity.Listener() {
            @Override
            public void onSelected(SelectProjectActivity.Project project) {
                listener.onProjectCard(project.projectId, project.icon, project.name, project.type);
            }
        });
    }

    /**
     * Can only be switched on; there is no setter that turns mention handling off again.
     */
    public void setNotifyEnable(long groupId) {
        this.groupId = groupId;
        this.canNotify = true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sendProjectCard:
                sendProjectCard();
                break;
            case R.id.sendFriendCard:
                sendFriendCard();
                break;
            case R.id.sendCompanyCard:
                sendCompanyCard();
                break;
            case R.id.sendLocation:
                sendLocation();
                break;
            case R.id.audio:
                sendAudio();
                break;
            case R.id.keyboard:
                // The window switches back to resize mode before the keyboard is shown, so the
                // layout shrinks above the keyboard again.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... objects) {
                        resetInput();
                        input.requestFocus();
                        KeyboardUtil.show(getContext(), input);
                        checkSendButton();
                    }
                });
                break;
            case R.id.taskPhoto:
                takePhoto();
                break;
            case R.id.input:
                checkSendButton();
                emoji.setVisibility(VISIBLE);
                emoji2Keyboard.setVisibility(GONE);
                break;
            case R.id.sendImage:
                sendImage();
                break;
            case R.id.plus:
                // Adjust-nothing mode keeps the window from resizing while the keyboard goes away
                // and the advanced panel takes its place.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... objects) {
                        KeyboardUtil.hide(activity, null);
                        resetInput();
                        input.clearFocus();
                        emojiView.setVisibility(GONE);
                        advanced.setVisibility(VISIBLE);
                    }
                });
                break;
            case R.id.emoji2Keyboard:
                resetInput();
                input.requestFocus();
                KeyboardUtil.show(getContext(), input);
                checkSendButton();
                break;
            case R.id.emoji:
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... objects) {
                        KeyboardUtil.hide(activity, null);
                        resetInput();
                        advanced.setVisibility(GONE);
                        // The emoji panel is initialised each time it is opened, before it becomes
                        // visible. The emoji button then swaps with the back-to-keyboard button.
                        emojiView.init();
                        emojiView.setVisibility(VISIBLE);
                        emoji.setVisibility(GONE);
                        emoji2Keyboard.setVisibility(VISIBLE);
                    }
                });
                break;
            case R.id.send:
                sendText();
                break;
            case R.id.sendVideo:
                sendVideo();
                break;
            case R.id.sendDoc:
                sendFile();
                break;
        }
    }

    //7个开关，控制图片、视频、文件、项目名片、好友名片、位置、公司名片
    public void setFunction(
            boolean image,
            boolean video,
            boolean file,
            boolean project,
            boolean friend,
            boolean location,
            boolean company
    ) {
        // The action buttons live in a GridLayout that is the first child of the advanced panel.
        // The image switch removes both the gallery and the camera buttons. Removed buttons are
        // not restored by a later call with true.
        LinearLayout layout = (LinearLayout) advanced;
        GridLayout grid = (GridLayout) layout.getChildAt(0);
        if (!image) {
            grid.removeView(findViewById(R.id.sendImage));
            grid.removeView(findViewById(R.id.taskPhoto));
        }
        if (!video) {
            grid.removeView(findViewById(R.id.sendVideo));
        }
        if (!file) {
            grid.removeView(findViewById(R.id.sendDoc));
        }
        if (!project) {
            grid.removeView(findViewById(R.id.sendProjectCard));
        }
        if (!friend) {
            grid.removeView(findViewById(R.id.sendFriendCard));
        }
        if (!location) {
            grid.removeView(findViewById(R.id.sendLocation));
        }
        if (!company) {
            grid.removeView(findViewById(R.id.sendCompanyCard));
        }
    }

    public void setImageLimits(int imageLimits) {
        this.imageLimits = imageLimits;
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * True while either extra panel is showing, whatever the soft keyboard is doing.
     */
    public boolean isExpanded() {
        if (emojiView.getVisibility() == VISIBLE) {
            return true;
        }

        if (advanced.getVisibility() == VISIBLE) {
            return true;
        }

        return false;
    }

    /**
     * Hides the keyboard and both panels and puts the window back in resize mode.
     */
    public void collapse() {
        KeyboardUtil.hide(activity, null);
        emojiView.setVisibility(GONE);
        advanced.setVisibility(GONE);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    //各种事件监听器
    public interface Listener {
        void onCompanyCard(long companyId, String company_icon, String company_name, String company_type);

        void onLocation(String place, String address, double latitude, double longitude);

        void onImage(List<ImageChooserActivity.ImageItem> imageItems);

        /**
         * sendVideo passes the chooser's thumbnail path as thumbnailPath and its local video path as
         * videoPath, in that order.
         */
        void onVideo(String thumbnailPath, int thumbnailWidth, int thumbnailHeight, String videoPath);

        /**
         * sendFile passes the decoded file name and the local path picked in the chooser.
         */
        void onFile(String fileName, String remoteFileUrl);

        void onProjectCard(long projectId, String image, String name, String profession);

        void onFriendCard(long userId, String image, String name, String phone);

        /**
         * The recorder reports an int duration, which is widened to long here.
         */
        void onAudio(String fileLocation, long duration);

        void onText(String text);
    }
}
