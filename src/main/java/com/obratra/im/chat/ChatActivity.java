/*
 * Shows one conversation, either with a friend or in a group, and sends the user's new messages
 * into it. Static starters put the conversation id, name, kind and an optional message to jump to
 * into the Intent. onCreate reads them back, wires the list and the input bar, loads stored
 * history, restores the unsent draft, reports the conversation as read and records it as the
 * current chat. Each outgoing message is built as a ChatMsg, wrapped in RenderData, appended with
 * a time label when needed and then handed to its RenderSender. Incoming and recalled messages
 * arrive through EventSystem handlers and change the adapter inside HandlerUtil.updateUI, and a
 * quick-send strip offers a photo modified within the last minute.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImagePreviewActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.core.ObratraMessageReceiver;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.bubble.RenderData;
import com.obratra.im.bubble.RenderSender;
import com.obratra.im.main.MainActivity;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.ImageUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Shared state: adapter.getData() is the ordered list of rows on screen, oldest first. History
 * pages are inserted at index 0 and new messages are added at the end.
 */
public class ChatActivity extends BaseActivity {

    private final static String tag = ChatActivity.class.getSimpleName();

    /**
     * Prefix of the per-chat draft key. The full key adds chatId and isGroup, so chatId 42 in a
     * group gives the prefix followed by "_42_true".
     */
    public final static String CacheKey_ChatText = ChatActivity.class.getName() + ".CacheKey_ChatText";
    /**
     * Holds "<chatId>_<itemType>" for the screen opened last. onCreate writes it and isChatting
     * reads it.
     */
    public final static String CacheKey_CurrChat = ChatActivity.class.getName() + ".CacheKey_CurrChat";

    /**
     * The extra names must match the ones read in onCreate. A goToMsgId of 0 or less loads the
     * newest page instead of jumping. With isTop, NEW_TASK and CLEAR_TOP are set, and NEW_TASK is
     * what allows a start from a context that is not an Activity.
     */
    public static void startFriendActivity(Context context, long friendUserId, String friendNickname, boolean isTop, long goToMsgId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chatId", friendUserId);
        intent.putExtra("chatName", friendNickname);
        intent.putExtra("isGroup", false);
        intent.putExtra("goToMsgId", goToMsgId);
        if (isTop) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    /**
     * Group version of startFriendActivity. It also passes unreadMsgCount, which controls the
     * unread button, and with isTop it sets only FLAG_ACTIVITY_NEW_TASK, without CLEAR_TOP.
     */
    public static void startGroupActivity(Context context, long groupId, String groupName, boolean isTop, long goToMsgId, int unreadMsgCount) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chatId", groupId);
        intent.putExtra("chatName", groupName);
        intent.putExtra("isGroup", true);
        intent.putExtra("goToMsgId", goToMsgId);
        intent.putExtra("unReadCount", unreadMsgCount);
        if (isTop) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Compares with the value stored in onCreate, where itemType is 1 for a friend chat and 2 for
     * a group. Group 42 is stored as "42_2", so only isChatting(42, 2) matches it. Returns false
     * when nothing is stored.
     */
    public static boolean isChatting(long itemId, int itemType) {
        String currChat = KeyValueUtil.getString(ChatActivity.CacheKey_CurrChat, null);
        return currChat == null ? false : currChat.equals(itemId + "_" + itemType);
    }

    /**
     * Holds a friend's user id or a group id, depending on isGroup. It is also the server target
     * in clearMessagestatus and part of the draft key.
     */
    private long chatId;
    private String chatName;
    private boolean isGroup;
    private ListView list;
    private ChatActivityAdapter adapter;
    private TextView unReadButton;
    private ChatEditView chatEdit;

    /**
     * The signed-in user's id from UserService. It is passed first to every ChatMsg.createMsg and
     * ChatMsg.getList call here.
     */
    private long userId;
    /**
     * Message to scroll to on the first history load, with 0 meaning none. It is only checked
     * while the adapter is still empty.
     */
    private long goToMsgId;

    /**
     * Unread count passed by the group starter; friend chats read the default 0. Above 10 it shows
     * unReadButton, and quickRead resets it to 0.
     */
    private int unReadCount;

    /**
     * Formats label rows as month-day hour:minute, both in getChatList and in appendMessage.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));

        setContentView(R.layout.chat);

        // These extras use the same keys as the static starters. A missing one falls back to 0 or
        // false, so an Intent without chatId opens chat 0 as a friend chat.
        chatId = getIntent().getLongExtra("chatId", 0);
        chatName = getIntent().getStringExtra("chatName");
        isGroup = getIntent().getBooleanExtra("isGroup", false);
        goToMsgId = getIntent().getLongExtra("goToMsgId", 0);
        unReadCount = getIntent().getIntExtra("unReadCount", 0);
        userId = UserService.getUid(this);

        final TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setText(chatName);

        unReadButton = getView(R.id.quickUnRead, TextView.class);
        list = (ListView) findViewById(R.id.list);
        adapter = new ChatActivityAdapter(this);
        list.setAdapter(adapter);
        // Scrolling drives paging and the keyboard. When scrolling stops with the first row
        // visible, an older page is loaded, and a finger drag collapses the input panel.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case ListView.OnScrollListener.SCROLL_STATE_FLING:
                        // 手指轻柔滑动
                        break;
                    case ListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 滑动到顶部并静止
                        // 加载更多
                        if (list.getFirstVisiblePosition() == 0) {
                            // Passing false keeps the previously top row in view instead of
                            // jumping to the bottom; getChatList's onPostExecute does the
                            // repositioning.
                            getChatList(false);
                        }
                        break;
                    case ListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // 手指用力拖动滑动
                        // 收缩键盘
                        chatEdit.collapse();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        chatEdit = (ChatEditView) findViewById(R.id.chatEdit);
        // Every callback follows the same steps. It creates a ChatMsg of the matching message
        // type, with the friend or group item type chosen by isGroup, fills that type's fields,
        // wraps it in RenderData, appends it and then sends it. Appending first puts the bubble on
        // screen before sending starts. The cast requires the renderer built for an outgoing
        // message to implement RenderSender.
        chatEdit.setListener(new ChatEditView.Listener() {
            @Override
            public void onText(final String text) {
                ChatMsg chatMsg;
                if (!isGroup) {
                    //好友聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Text);
                } else {
                    //群聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_Text);
                }
                chatMsg.text = text;
                RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                appendMessage(renderData);
                ((RenderSender) renderData.render).send(renderData);
            }

            @Override
            public void onImage(final List<ImageChooserActivity.ImageItem> imageItems) {
                // Scaling and size reads run in doInBackground under a mask with a message. The
                // adapter is changed only in onPostExecute, from the returned list.
                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在生成缩略图";
                TaskUtil.execute(ChatActivity.this, config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(TaskUtil.CommonTask commonTask) {
                        List<ChatMsg> chatMsgs = new LinkedList<>();
                        for (ImageChooserActivity.ImageItem imageItem : imageItems) {
                            try {
                                // Each picked image gets its own temporary file for the scaled
                                // copy. That copy becomes imageThumbnail, while imageUrl keeps the
                                // original path.
                                String localUrl = Constants.createTmpLocalUrl(ChatActivity.this);
                                ImageUtil.scaleImage(ChatActivity.this, imageItem.imageUrl, localUrl);

                                ChatMsg chatMsg;
                                if (!isGroup) {
                                    //好友聊天
                                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Image);
                                } else {
                                    //群聊天
                                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_Image);
                                }
                                chatMsg.imageUrl = imageItem.imageUrl;
                                chatMsg.imageThumbnail = localUrl;
                                // inJustDecodeBounds reads only the width and height, without
                                // decoding pixels. A fresh Options object is used for the
                                // thumbnail so the original's sizes are not carried over.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(imageItem.imageUrl, options);
                                chatMsg.imageWidth = options.outWidth;
                                chatMsg.imageHeight = options.outHeight;
                                options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(localUrl, options);
                                chatMsg.imageThumbnailWidth = options.outWidth;
                                chatMsg.imageThumbnailHeight = options.outHeight;
                                // The audio fields copy whatever audio was attached to this image
                                // in the chooser.
                                chatMsg.imageAudioOssKey = imageItem.audioOssKey;
                                chatMsg.imageAudioUrl = imageItem.audioUrl;
                                chatMsg.imageAudioTimeMillis = imageItem.audioMillisecond;

                                chatMsgs.add(chatMsg);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return chatMsgs;
                    }

                    @Override
                    public void onPostExecute(Object o) {
                        // Messages are appended and sent in the order the images were chosen.
                        for (ChatMsg chatMsg : (List<ChatMsg>) o) {
                            RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                            appendMessage(renderData);
                            ((RenderSender) renderData.render).send(renderData);
                        }
                    }
                });
            }

            @Override
            public void onVideo(final String videoThumbnail, final int videoThumbnailWidth, final int videoThumbnailHeight, final String videoUrl) {
                ChatMsg chatMsg;
                if (!isGroup) {
                    //好友聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Video);
                } else {
                    //群聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_Video);
                }
                chatMsg.videoThumbnail = videoThumbnail;
                chatMsg.videoThumbnailWidth = videoThumbnailWidth;
                chatMsg.videoThumbnailHeight = videoThumbnailHeight;
                chatMsg.videoUrl = videoUrl;
                RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                appendMessage(renderData);
                ((RenderSender) renderData.render).send(renderData);
            }

            @Override
            public void onFile(final String fileName, final String fileUrl) {
                ChatMsg chatMsg;
                if (!isGroup) {
                    //好友聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_File);
                } else {
                    //群聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_File);
                }
                chatMsg.fileUrl = fileUrl;
                // fileName comes from the last path segment of fileUrl, URL-decoded, so
                // ".../a%20b.pdf" becomes "a b.pdf". If decoding throws
                // UnsupportedEncodingException, fileName stays unset and the message is still
                // sent.
                try {
                    chatMsg.fileName = URLDecoder.decode(new File(chatMsg.fileUrl).getName(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                appendMessage(renderData);
                ((RenderSender) renderData.render).send(renderData);
            }

            @Override
            public void onAudio(final String audioUrl, final long audioTimeMillis) {
                ChatMsg chatMsg;
                if (!isGroup) {
                    //好友聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Audio);
                } else {
                    //群聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_Audio);
                }
                chatMsg.audioUrl = audioUrl;
                chatMsg.audioTimeMillis = audioTimeMillis;
                RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                appendMessage(renderData);
                ((RenderSender) renderData.render).send(renderData);
            }

            @Override
            public void onLocation(String locationName, String locationAddress, double locationLatitude, double locationLongitude) {
                ChatMsg chatMsg;
                if (!isGroup) {
                    //好友聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Location);
                } else {
                    //群聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_Location);
                }
                chatMsg.locationName = locationName;
                chatMsg.locationAddress = locationAddress;
                chatMsg.locationLatitude = locationLatitude;
                chatMsg.locationLongitude = locationLongitude;
                RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                appendMessage(renderData);
                ((RenderSender) renderData.render).send(renderData);
            }

            @Override
            public void onFriendCard(final long friendUserId, final String friendHead, final String friendNickname, final String friendMobile) {
                ChatMsg chatMsg;
                if (!isGroup) {
                    //好友聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Friend);
                } else {
                    //群聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_Friend);
                }
                chatMsg.friendUserId = friendUserId;
                chatMsg.friendHead = friendHead;
                chatMsg.friendNickname = friendNickname;
                chatMsg.friendMobile = friendMobile;
                RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                appendMessage(renderData);
                ((RenderSender) renderData.render).send(renderData);
            }

            @Override
            public void onProjectCard(long projectId, String projectLogo, String projectName, String projectType) {
                ChatMsg chatMsg;
                if (!isGroup) {
                    //好友聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Project);
                } else {
                    //群聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_Project);
                }
                chatMsg.projectId = projectId;
                chatMsg.projectLogo = projectLogo;
                chatMsg.projectName = projectName;
                chatMsg.projectType = projectType;
                RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                appendMessage(renderData);
                ((RenderSender) renderData.render).send(renderData);
            }

            @Override
            public void onCompanyCard(long companyId, String companyLogo, String companyName, String companyType) {
                ChatMsg chatMsg;
                if (!isGroup) {
                    //好友聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Company);
                } else {
                    //群聊天
                    chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_Company);
                }
                chatMsg.companyId = companyId;
                chatMsg.companyLogo = companyLogo;
                chatMsg.companyName = companyName;
                chatMsg.companyType = companyType;
                RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                appendMessage(renderData);
                ((RenderSender) renderData.render).send(renderData);
            }
        });
        if (isGroup) {
            chatEdit.setNotifyEnable(chatId);
        }

        // Handlers for received and recalled messages are registered here. getChatList(true) then
        // loads either the newest page or the page around goToMsgId.
        initEventHandler();
        getChatList(true);

        // Restores the draft that onPause saved for this exact chat id and kind. An empty or
        // missing draft leaves the input as it is.
        String chatText = KeyValueUtil.getString(CacheKey_ChatText + "_" + chatId + "_" + isGroup, null);
        if (!StringUtil.isEmpty(chatText)) {
            chatEdit.setText(chatText);
        }

        // Reports the conversation as read as soon as it opens; each received-message event
        // reports it again.
        clearMessagestatus();

        // 1 for a friend chat and 2 for a group, the same codes getChatList passes to
        // ChatMsg.getList. The stored value, such as "42_2", is what isChatting compares against.
        int itemType = 1;
        if (isGroup) {
            itemType = 2;
        }
        KeyValueUtil.put(CacheKey_CurrChat, chatId + "_" + itemType);

        // Runs after everything else is set up; the strip only appears once storage permission is
        // granted.
        showQuickSendImage();
    }

    /**
     * Asks for external storage access, then queries MediaStore for the most recently added image
     * and shows a strip offering to send it if it is new enough. Any exception while starting the
     * loader is only printed.
     */
    private void showQuickSendImage() {
        PermissionUtil.requestExternalStorage(this, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                try {
                    // restartLoader with id 0 throws away any earlier query under that id, so each
                    // call runs the query again.
                    getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                        @Override
                        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                            String[] projection = {MediaStore.Images.Media.DATA,
                                    MediaStore.Images.Media.DISPLAY_NAME,
                                    MediaStore.Images.Media.DATE_ADDED,
                                    MediaStore.Images.ImageColumns.MIME_TYPE,
                                    MediaStore.Images.ImageColumns.SIZE,
                                    MediaStore.Images.Thumbnails._ID};

                            // Keeps rows with SIZE above 0 and a DISPLAY_NAME not ending in .gif,
                            // sorted by DATE_ADDED descending. The first row is therefore the most
                            // recently added image that is not a gif.
                            String selection = projection[4] + ">0";
                            // 去除 gif格式的图片
                            selection = selection + " and " + projection[1] + " not like '%.gif'";
                            String sortOrder = projection[2] + " desc";
                            return new CursorLoader(ChatActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
                        }

                        @Override
                        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                            // Only the first row is read, and only when the cursor is open and has
                            // at least one row.
                            if (null != cursor && !cursor.isClosed() && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                try {

                                    String key = ChatActivity.class.getSimpleName() + "_lastQuickImage";
                                    final String firstImagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                                    // The image is offered only if its path differs from the one
                                    // stored under the _lastQuickImage key.
                                    if (!firstImagePath.equals(KeyValueUtil.getString(key, null))) {
                                        // The file must also have been modified no more than 60000
                                        // ms ago. A photo modified 45 s ago qualifies; one
                                        // modified 61 s ago does not.
                                        File file = new File(firstImagePath);
                                        // 只提示一分钟内的新图片
                                        if (System.currentTimeMillis() - file.lastModified() <= 1000 * 60) {
                                            // The path is stored before the strip is shown, so the
                                            // same image is offered at most once even if the user
                                            // ignores it.
                                            KeyValueUtil.put(key, firstImagePath);

                                            final View sendImage = getView(R.id.quickSendImage);
                                            sendImage.setVisibility(View.VISIBLE);
                                            // Tapping opens a one-image preview. Only a selection
                                            // of exactly one image becomes a message, built as in
                                            // onImage but without audio fields. If scaling fails,
                                            // a toast is shown instead.
                                            sendImage.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    List<String> paths = new LinkedList<>();
                                                    paths.add(firstImagePath);
                                                    List<Integer> positions = new LinkedList<>();
                                                    positions.add(0);
                                                    ImagePreviewActivity.startActivity(ChatActivity.this, paths, positions, 0, new ImageChooserActivity.Listener() {
                                                        @Override
                                                        public void onSelected(List<ImageChooserActivity.ImageItem> imgList) {
                                                            if (imgList.size() == 1) {
                                                                final String imagePath = imgList.get(0).imageUrl;
                                                                TaskUtil.Config config = new TaskUtil.Config();
                                                                config.mask = true;
                                                                config.maskMessage = "正在生成缩略图";
                                                                TaskUtil.execute(ChatActivity.this, config, new TaskUtil.TaskListener() {
                                                                    @Override
                                                                    public Object doInBackground(TaskUtil.CommonTask commonTask) {
                                                                        try {
                                                                            String localUrl = Constants.createTmpLocalUrl(ChatActivity.this);
                                                                            ImageUtil.scaleImage(ChatActivity.this, imagePath, localUrl);

                                                                            ChatMsg chatMsg;
                                                                            if (!isGroup) {
                                                                                //好友聊天
                                                                                chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Image);
                                                                            } else {
                                                                                //群聊天
                                                                                chatMsg = ChatMsg.createMsg(userId, chatId, ChatMsg.ItemType_GroupMsg, ChatMsg.MsgType_Image);
                                                                            }
                                                                            chatMsg.imageUrl = imagePath;
                                                                            chatMsg.imageThumbnail = localUrl;
                                                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                                                            options.inJustDecodeBounds = true;
                                                                            BitmapFactory.decodeFile(imagePath, options);
                                                                            chatMsg.imageWidth = options.outWidth;
                                                                            chatMsg.imageHeight = options.outHeight;
                                                                            options = new BitmapFactory.Options();
                                                                            options.inJustDecodeBounds = true;
                                                                            BitmapFactory.decodeFile(localUrl, options);
                                                                            chatMsg.imageThumbnailWidth = options.outWidth;
                                                                            chatMsg.imageThumbnailHeight = options.outHeight;

                                                                            return chatMsg;
                                                                        } catch (IOException e) {
                                                                            e.printStackTrace();
                                                                            // null tells onPostExecute that scaling failed.
                                                                            return null;
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onPostExecute(Object o) {
                                                                        if (o != null) {
                                                                            ChatMsg chatMsg = (ChatMsg) o;
                                                                            RenderData renderData = RenderData.createRenderData(list, chatEdit, chatMsg);
                                                                            appendMessage(renderData);
                                                                            ((RenderSender) renderData.render).send(renderData);

                                                                        } else {
                                                                            Toast.makeText(ChatActivity.this, "处理图片失败", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                });

                                                            }
                                                        }
                                                    });
                                                    // The strip is hidden as soon as the preview opens,
                                                    // whatever the user picks there.
                                                    sendImage.setVisibility(View.GONE);
                                                }
                                            });
                                            // Glide gets the application context, so this load is
                                            // not tied to the activity's lifecycle.
                                            Glide.with(ChatActivity.this.getApplicationContext()).load(firstImagePath).into(getView(R.id.quickImage, ImageView.class));

                                            // 10秒后消失
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A separate thread waits 10000 ms and then hides
                                                    // the strip through HandlerUtil.updateUI. An
                                                    // interruption only cuts the wait short.
                                                    try {
                                                        Thread.sleep(10000);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    HandlerUtil.updateUI(ChatActivity.this, new HandlerUtil.Handle() {
                                                        @Override
                                                        public void updateUI(Object... args) {
                                                            sendImage.setVisibility(View.GONE);
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure while reading the row, such as
                                    // getColumnIndexOrThrow finding no DATA column, is printed.
                                    // The cursor is still closed below.
                                    e.printStackTrace();
                                }
                                cursor.close();
                            }
                        }

                        @Override
                        public void onLoaderReset(Loader<Cursor> loader) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionFail() {
                // Without permission only a toast is shown; the rest of the screen still works.
                Toast.makeText(ChatActivity.this, "读取相册需要系统权限", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reports this conversation as read, with targetId set to chatId and type set to "group" or
     * "user". The request runs with mask off, and the success reply is ignored.
     */
    private void clearMessagestatus() {
        JSONObject ipData = new JSONObject();
        ipData.put("targetId", chatId);
        ipData.put("type", isGroup ? "group" : "user");
        RequestConfig cfg = new RequestConfig();
        cfg.mask = false;
        Http.request(ChatActivity.this, "/user/message/read/v1", ipData, cfg, new Response() {
            @Override
            public void onSuccess(JSONObject opData, String msg) {
            }
        });
    }

    private void initEventHandler() {
        //刷新列表
        addEventHandler(EventSystem.ReceiveMsg.class, new EventHandler() {
            @Override
            public void onEventPost(Object o) {
                // The message is loaded by id. If no stored message has that id, nothing is shown,
                // but the read report below is still sent.
                EventSystem.ReceiveMsg eventData = (EventSystem.ReceiveMsg) o;
                final ChatMsg msg = ChatMsg.getMsg(eventData.msgId);
                if (null != msg) {
                    boolean isCurrentChat = false;
                    // Both the message's itemId and itemType are compared, so a friend chat and a
                    // group chat with the same id each show only their own messages.
                    if (msg.itemId == chatId && msg.itemType == (isGroup ? ChatMsg.ItemType_GroupMsg : ChatMsg.ItemType_FriendMsg)) {
                        isCurrentChat = true;
                    }
                    if (isCurrentChat) {
                        // RenderData is built where the event is handled, then passed as the extra
                        // argument to updateUI, which the handle reads back as objects[0].
                        final RenderData chatAdapterModel = RenderData.createRenderData(list, chatEdit, msg);
                        HandlerUtil.updateUI(ChatActivity.this, new HandlerUtil.Handle() {
                            @Override
                            public void updateUI(Object... objects) {
                                RenderData chatAdapterModel = (RenderData) objects[0];
                                appendMessage(chatAdapterModel);
                            }
                        }, chatAdapterModel);
                    }
                }
                // Runs on every received-message event, even when the message belongs to a
                // different chat.
                clearMessagestatus();
            }
        });

        //RecallMsg
        addEventHandler(EventSystem.RecallMsg.class, new EventHandler() {
            @Override
            public void onEventPost(Object o) {
                final EventSystem.RecallMsg eventData = (EventSystem.RecallMsg) o;
                // The search and the removal run inside updateUI. Only the first row whose msgid
                // equals the recalled id is removed; if none matches, nothing changes.
                HandlerUtil.updateUI(ChatActivity.this, new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... objects) {
                        for (RenderData chatAdapterModel : adapter.getData()) {
                            if (chatAdapterModel.chatMsg.msgid.equals(eventData.msgid)) {
                                // Removing inside the for-each is safe only because of the break right
                                // after it. Without the break, the next step would throw
                                // ConcurrentModificationException. The removal and the refresh both
                                // run on the UI thread.
                                adapter.getData().remove(chatAdapterModel);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads one page of stored history and inserts it at the top. bottom is true only for the
     * first load from onCreate; the scroll listener passes false.
     */
    private void getChatList(final boolean bottom) {
        TaskUtil.Config taskConfig = new TaskUtil.Config();
        taskConfig.mask = false;
        TaskUtil.execute(this, taskConfig, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask commonTask) {
                // minMsgId is the id of the top row, or 0 when nothing is shown. It is passed to
                // ChatMsg.getList with a page size of 20.
                long minMsgId = 0;
                if (!adapter.getData().isEmpty()) {
                    minMsgId = adapter.getData().get(0).chatMsg.getId();
                }
                List<ChatMsg> chatMsgs;
                // On the first load with a target message, the getList overload that takes
                // goToMsgId is used instead of paging. 2 and 1 are the group and friend codes.
                if (goToMsgId > 0 && adapter.getData().isEmpty()) {
                    if (isGroup) {
                        chatMsgs = ChatMsg.getList(userId, chatId, 2, goToMsgId);
                    } else {
                        //好友聊天
                        chatMsgs = ChatMsg.getList(userId, chatId, 1, goToMsgId);
                    }
                } else {
                    if (isGroup) {
                        chatMsgs = ChatMsg.getList(userId, chatId, 2, minMsgId, 20);
                    } else {
                        //好友聊天
                        chatMsgs = ChatMsg.getList(userId, chatId, 1, minMsgId, 20);
                    }
                }

                // minMsgTime starts at the top row's time, or 0 when the list is empty, and then
                // follows the previous message in chatMsgs. Each message goes in at index 0, so
                // the result is chatMsgs reversed. When the previous message is more than 300000
                // ms later, a type-6 row labelled with that later time goes in first and ends up
                // between the two. For example, with the previous message at 10:20 and this one at
                // 10:10, the result is [10:10 message, "10:20" label, 10:20 message].
                long minMsgTime = 0;
                if (!adapter.getData().isEmpty()) {
                    minMsgTime = adapter.getData().get(0).chatMsg.time;
                }
                List<RenderData> chatAdapterModels = new LinkedList<>();
                for (int j = 0; j < chatMsgs.size(); j++) {
                    ChatMsg msg = chatMsgs.get(j);
                    // When the adapter is empty, minMsgTime is 0 for the first message, so 0 -
                    // msg.time is not above the limit and that message gets no label here.
                    if (minMsgTime - msg.time > 5 * 60 * 1000) {
                        //大于五分钟,显示时间
                        ChatMsg chatMsg = ChatMsg.createMsg(userId, msg.itemId, msg.itemType, 6);
                        chatMsg.tip = sdf.format(new Date(minMsgTime));
                        chatMsg.time = minMsgTime;
                        chatAdapterModels.add(0, RenderData.createRenderData(list, chatEdit, chatMsg));
                    }
                    minMsgTime = msg.time;

                    //增加消息，位置在前面
                    chatAdapterModels.add(0, RenderData.createRenderData(list, chatEdit, msg));
                }
                return chatAdapterModels;
            }

            @Override
            public void onPostExecute(Object o) {
                // goTo must be computed before addAll. Afterwards the adapter is no longer empty,
                // so the check would always be false.
                boolean goTo = goToMsgId > 0 && adapter.getData().isEmpty();

                List<RenderData> chatAdapterModels = (List<RenderData>) o;
                adapter.getData().addAll(0, chatAdapterModels);
                adapter.notifyDataSetChanged();

                if (goTo) {
                    // Scans for the row whose id equals goToMsgId and selects it. If no row
                    // matches, or a row throws, the selection stays where addAll left it.
                    for (int i = 0; i < adapter.getData().size(); i++) {
                        try {
                            RenderData cm = adapter.getData().get(i);
                            if (cm.chatMsg.getId() == goToMsgId) {
                                list.setSelection(i);
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (bottom) {
                    // First load: select the last row.
                    list.setSelection(adapter.getCount() - 1);
                } else {
                    // Paging: the old top row is now at index chatAdapterModels.size(), so
                    // selecting that index keeps the view in place. For example, 25 inserted rows
                    // (20 messages and 5 labels) select index 25.
                    list.setSelection(chatAdapterModels.size());
                }

                // The button is shown after every load while unReadCount is above 10, until
                // quickRead sets it to 0. A count of 15 gives "有15条未读消息".
                if (unReadCount > 10) {
                    unReadButton.setText("有" + unReadCount + "条未读消息");
                    unReadButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen comes back to the foreground, with this chat's id and kind.
        ObratraMessageReceiver.cancelChatMsg(this, chatId, isGroup);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the current input under the same key onCreate reads, so the draft is still there
        // when this chat is opened again.
        KeyValueUtil.put(CacheKey_ChatText + "_" + chatId + "_" + isGroup, chatEdit.getText());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void back(View view) {
        // The title-bar back action calls MainActivity.goToMain and does not finish this activity
        // here.
        MainActivity.goToMain(this);
    }

    /**
     * 追加消息
     */
    private void appendMessage(RenderData renderData) {
        // Adds one row at the bottom. A type-6 label row carrying the message's own time comes
        // first when the list is empty or the gap to the last row is more than 300000 ms. For
        // example, a last row at 10:00 and a new message at 10:06 is 360000 ms apart, so a label
        // is added. The cast requires adapter.getData() to be a LinkedList. The last row is then
        // selected.
        ChatMsg chatMsg = renderData.chatMsg;
        long lastTime = 0;
        if (!adapter.getData().isEmpty()) {
            lastTime = ((LinkedList<RenderData>) adapter.getData()).getLast().chatMsg.time;
        }
        if (lastTime == 0 || chatMsg.time - lastTime > 5 * 60 * 1000) {
            //大于五分钟,显示时间
            ChatMsg chatMsgTime = ChatMsg.createMsg(userId, chatMsg.itemId, chatMsg.itemType, 6);
            chatMsgTime.tip = sdf.format(new Date(chatMsg.time));
            chatMsgTime.time = chatMsg.time;
            RenderData chatAdapterModel = RenderData.createRenderData(list, chatEdit, chatMsgTime);
            adapter.addItem(chatAdapterModel, false);
        }
        adapter.addItem(renderData, true);
        list.setSelection(adapter.getCount() - 1);
    }

    /**
     * Selects the row unReadCount positions above the last one, counting label rows too; with 50
     * rows and 12 unread it selects index 37. It then clears the count and hides the button so
     * later loads do not show it again.
     */
    public void quickRead(View view) {
        //快速定位到第一条未读消息
        list.setSelection(list.getAdapter().getCount() - unReadCount - 1);
        unReadCount = 0;
        unReadButton.setVisibility(View.GONE);
    }

    /**
     * Opens the group card or the user card for chatId, depending on isGroup.
     */
    public void openInfo(View view) {
        if (isGroup) {
            GroupCardActivity.startActivity(this, chatId);
        } else {
            UserCardActivity.startActivity(this, chatId);
        }
    }

    @Override
    public void onBackPressed() {
        // While the input panel is expanded, back only collapses it; a second back goes through
        // the normal handling.
        if (chatEdit.isExpanded()) {
            chatEdit.collapse();
        } else {
            super.onBackPressed();
        }
    }
}
