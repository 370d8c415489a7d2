/*
 * Shows another user's profile card, fetched from the server by the id passed in the launching
 * intent, and offers the actions on that person: copying text, viewing the avatar, editing the
 * remark, toggling notifications, calling, chatting, inviting, clearing chat history and deleting
 * the friend. The profile JSON is wrapped in a ViewModel bound to the loading layout. The click
 * handlers read their fields from that model, so they depend on getUserInfo having succeeded
 * first. Each server change goes through Http.request with a Response callback, and the two
 * destructive ones also drop local messages and return to the main screen.
 */
package com.obratra.im.user;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.ChatActivity;
import com.obratra.im.main.MainActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.core.ViewModelAdapter;
import com.valretro.juicer.view.JTextView;

public class UserCardActivity extends BaseActivity {

    /**
     * Opening a card for the signed-in user's own id goes to ProfileActivity instead, so this
     * screen only shows other users; the id travels as the long extra friendId.
     */
    public static void startActivity(Context from, long friendId) {
        if (friendId == UserService.getUid(from)) {
            ProfileActivity.startActivity(from);
            return;
        }

        Intent intent = new Intent(from, UserCardActivity.class);
        intent.putExtra("friendId", friendId);
        from.startActivity(intent);
    }

    /**
     * Bound model of the fetched profile; it is null until the first successful info request and
     * is replaced by a new ViewModel each time getUserInfo succeeds again.
     */
    private ViewModel vm;
    /**
     * Id of the user shown. It is read from the intent with 0 as the default when the extra is
     * absent, and is sent as userId, friendId or targetId in the requests below.
     */
    private long friendId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.usercard);
        friendId = getIntent().getLongExtra("friendId", 0);
        getUserInfo();
    }

    private void getUserInfo() {
        LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        // The loading state stays up until a non-null user arrives; the same layout is the root
        // the ViewModel binds to.
        loadingLayout.showLoading();

        JSONObject postData = new JSONObject();
        postData.put("userId", friendId);
        RequestConfig config = new RequestConfig();
        // This fetch is flagged for caching, whereas the change requests further down set mask or
        // use the plain overload.
        config.cache = true;
        Http.request(this, "/user/info/v1", postData, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONObject user = data.getJSONObject("object");
                if (user != null) {
                    vm = new ViewModel(loadingLayout, user);

                    // Server fields are inverted into view flags: friend true gives canAdd false,
                    // and notify true gives blockNotify false.
                    vm.put("canAdd", !user.getBooleanValue("friend"));
                    vm.put("blockNotify", !user.getBooleanValue("notify"));

                    vm.setViewModelListener(new ViewModelAdapter() {
                        @Override
                        public void onModelChanged(String field) {
                            // Only blockNotify is written back to the server; changes to other
                            // bound fields send nothing.
                            switch (field) {
                                case "blockNotify":
                                    boolean blockNotify = vm.getViewdata().getBooleanValue("blockNotify");
                                    JSONObject postData = new JSONObject();
                                    postData.put("friendId", friendId);
                                    // Inverted again for the server, so switching blockNotify to
                                    // true posts notify false; the empty success callback leaves
                                    // the model as the user set it.
                                    postData.put("notify", !blockNotify);
                                    Http.request(UserCardActivity.this, "/user/friend/update/v1", postData, new Response() {
                                        @Override
                                        public void onSuccess(JSONObject data, String message) {

                                        }
                                    });
                                    break;
                            }
                        }
                    });

                    // Loading is hidden only after the model and its listener are in place.
                    loadingLayout.hideLoading();

                } else {
                    // A null object means no such user, so a short toast is shown and the card
                    // closes.
                    Toast.makeText(UserCardActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }


    /**
     * After confirmation, asks the server to clear the conversation with this user as type user.
     * On success it removes the local ChatMsg records for the current uid and this friend, then
     * returns to the main screen.
     */
    public void clearRecord(View v) {
        DialogUtil.confirm(this, "是否确定要删除好友的聊天记录?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean ok) {
                if (ok) {
                    JSONObject postData = new JSONObject();
                    postData.put("targetId", friendId);
                    postData.put("type", "user");
                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(UserCardActivity.this, "/user/message/clear/v1", postData, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String message) {
                            ChatMsg.deleteMsg(UserService.getUid(UserCardActivity.this), friendId, 1);
                            Toast.makeText(UserCardActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            MainActivity.goToMain(UserCardActivity.this);
                        }
                    });
                }
            }
        });
    }

    public void head(View v) {
        ImageChooserActivity.ImageItem img = new ImageChooserActivity.ImageItem();
        // Shows the avatar full screen as a one-item image list starting at index 0, with the
        // tapped view passed along; needs vm to be loaded.
        img.imageUrl = vm.getViewdata().getString("headUrl");
        ImageViewActivity.startActivity(this, v, new ImageChooserActivity.ImageItem[]{img}, 0);
    }

    public void clickboard(View v) {
        // Copies the text of the first Juicer text view found under the tapped view; get(0)
        // expects at least one, and empty text copies nothing and shows no toast.
        JTextView jtxt = (JTextView) Juicer.selectJViews(v, false).get(0);
        String text = jtxt.getText().toString();
        if (!StringUtil.isEmpty(text)) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Label", text));
            Toast.makeText(this, "已复制到系统剪贴板", Toast.LENGTH_SHORT).show();
        }
    }

    public void comment(View v) {
        String nickName = vm.getViewdata().getString("nickName");
        String comment = vm.getViewdata().getString("comment");
        // The input is prefilled with the current remark, falling back to the nickname when no
        // remark is set.
        DialogUtil.input(this, "请输入好友备注", comment!=null ? comment : nickName, new DialogUtil.OnInputListener() {
            @Override
            public void onInput(String comment) {
                JSONObject postData = new JSONObject();
                postData.put("friendId", friendId);
                postData.put("comment", comment);
                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(UserCardActivity.this, "/user/friend/update/v1", postData, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String message) {
                        // Refetches the whole profile so the new remark appears; this builds a new
                        // ViewModel and listener over the same loading layout.
                        getUserInfo();
                        Toast.makeText(UserCardActivity.this, "添加备注成功", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public void call(View v) {
        String mobile = vm.getViewdata().getString("mobile");
        // Dials the mobile field of the loaded profile through MobileUtil.
        MobileUtil.openCall(this, mobile);
    }

    public void sendMsg(View v) {
        String nickName = vm.getViewdata().getString("nickName");
        // Opens the chat with this friend's id and nickname, then finishes, so going back from the
        // chat skips this card.
        ChatActivity.startFriendActivity(this, friendId, nickName, true, 0);
        finish();
    }

    public void addFriend(View v) {
        // The invite text is prefilled with a greeting containing the signed-in user's nickname
        // and can be edited before it is sent as checkInfo.
        DialogUtil.input(this, "说一句话让对方知道你", "你好， 我是"+UserService.getNickname(this), new DialogUtil.OnInputListener() {
            @Override
            public void onInput(String checkInfo) {
                JSONObject postData = new JSONObject();
                postData.put("friendId", friendId);
                postData.put("checkInfo", checkInfo);
                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(UserCardActivity.this, "/user/friend/invite/v1", postData, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String message) {
                        Toast.makeText(UserCardActivity.this, "好友请求已发出等待对方回复", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public void delete(View v) {
        DialogUtil.confirm(this, "确定要删除好友吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean ok) {
                if (ok) {
                    JSONObject postData = new JSONObject();
                    postData.put("friendId", friendId);
                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(UserCardActivity.this, "/user/friend/delete/v1", postData, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String message) {
                            // Same local cleanup as clearRecord: the stored messages between the
                            // current uid and this friend are dropped before the main screen is
                            // shown.
                            ChatMsg.deleteMsg(UserService.getUid(UserCardActivity.this), friendId, 1);
                            Toast.makeText(UserCardActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            MainActivity.goToMain(UserCardActivity.this);
                        }
                    });
                }
            }
        });
    }


}
