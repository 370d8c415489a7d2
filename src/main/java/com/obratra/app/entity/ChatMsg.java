/*
 * Persists chat messages in the t_chat_msg table through ActiveAndroid and holds the static
 * queries that page, search, update and delete them per conversation. A conversation is the triple
 * of owner userId, itemId and itemType. Incoming server JSON enters through parse, which builds an
 * unsaved row. Outgoing messages start in createMsg, are stored by prepareMsg, and later have
 * their status written by setMsgStatus or their non-empty fields by update. update relies on the
 * columns array, which the static block fills once by reflection, and recall notices delete the
 * recalled row during parsing and announce it on the EventBus.
 */
package com.obratra.app.entity;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson.JSONObject;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.ImageEditActivity;
import com.obratra.app.core.Constants;
import com.valretro.common.util.DownloadUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

@Table(name = "t_chat_msg")
public class ChatMsg extends Model implements Serializable {

    /**
     * Item types name the conversation kind stored in itemType; parse only ever produces the
     * friend and group kinds.
     */
    public static final int ItemType_FriendMsg = 1;

    public static final int ItemType_GroupMsg = 2;

    public static final int ItemType_AppMsg = 3;

    public static final int ItemType_Broadcast = 4;

    /**
     * 时间消息
     */
    public static final int MsgType_Time = 0;

    /**
     * 文本消息
     */
    public static final int MsgType_Text = 1;

    /**
     * 语音
     */
    public static final int MsgType_Audio = 2;

    /**
     * 图片
     */
    public static final int MsgType_Image = 3;

    /**
     * 视频
     */
    public static final int MsgType_Video = 4;

    /**
     * 文件
     */
    public static final int MsgType_File = 5;

    /**
     * tips
     */
    public static final int MsgType_Tip = 6;

    /**
     * 好友名片
     */
    public static final int MsgType_Friend = 7;

    /**
     * 位置
     */
    public static final int MsgType_Location = 8;

    /**
     * 项目名片
     */
    public static final int MsgType_Project = 9;

    /**
     * 公司名片
     */
    public static final int MsgType_Company = 10;


    /**
     * Send states kept in sendStatus; createMsg and parse start at Success, while prepareMsg
     * forces Failed before the first save.
     */
    public static final int SendStatus_Sending = 1;

    public static final int SendStatus_Success = 2;

    public static final int SendStatus_Failed = 3;


    /**
     * Locally generated id of 32 hex characters (a UUID with its dashes removed), used by
     * deleteMsg, getMsg and setAudioIsRead; it is separate from serverMsgId.
     */
    @Column(name = "msgid", index = true)
    public String msgid;

    /**
     * userId, itemId and itemType share the composite index index1, which matches the conversation
     * filter used by deleteMsg, getList and getImageMsg.
     */
    @Column(name = "userId", indexGroups = "index1")
    public long userId;

    @Column(name = "itemId", indexGroups = "index1")
    public long itemId;

    @Column(name = "itemType", indexGroups = "index1")
    public int itemType;

    /**
     * Volatile so a status written on one thread is visible to readers on another without locking.
     */
    @Column(name = "sendStatus")
    public volatile int sendStatus;

    @Column(name = "msgType")
    public int msgType;

    @Column(name = "sysTitle")
    public String sysTitle;

    @Column(name = "sysContent")
    public String sysContent;

    @Column(name = "sysUrl")
    public String sysUrl;

    @Column(name = "sender")
    public long sender;

    @Column(name = "nickname")
    public String nickname;

    @Column(name = "headUrl")
    public String headUrl;

    @Column(name = "time")
    public long time;

    @Column(name = "text")
    public String text;

    @Column(name = "tip")
    public String tip;

    @Column(name = "videoUrl")
    public String videoUrl;

    @Column(name = "videoThumbnail")
    public String videoThumbnail;

    @Column(name = "videoThumbnailWidth")
    public int videoThumbnailWidth;

    @Column(name = "videoThumbnailHeight")
    public int videoThumbnailHeight;

    @Column(name = "audioTimeMillis")
    public long audioTimeMillis;

    @Column(name = "audioUrl")
    public String audioUrl;

    @Column(name = "fileUrl")
    public String fileUrl;

    @Column(name = "fileName")
    public String fileName;

    @Column(name = "imageUrl")
    public String imageUrl;
    @Column(name = "imageHeight")
    public int imageHeight;
    @Column(name = "imageWidth")
    public int imageWidth;
    @Column(name = "imageThumbnail")
    public String imageThumbnail;

    @Column(name = "imageThumbnailWidth")
    public int imageThumbnailWidth;

    @Column(name = "imageThumbnailHeight")
    public int imageThumbnailHeight;

    @Column(name = "locationName")
    public String locationName;

    @Column(name = "locationAddress")
    public String locationAddress;

    @Column(name = "locationLongitude")
    public double locationLongitude;

    @Column(name = "locationLatitude")
    public double locationLatitude;

    @Column(name = "friendUserId")
    public long friendUserId;

    @Column(name = "friendHead")
    public String friendHead;

    @Column(name = "friendMobile")
    public String friendMobile;

    @Column(name = "friendNickname")
    public String friendNickname;

    @Column(name = "projectId")
    public long projectId;

    @Column(name = "projectLogo")
    public String projectLogo;

    @Column(name = "projectName")
    public String projectName;

    @Column(name = "projectType")
    public String projectType;

    @Column(name = "companyId")
    public long companyId;

    @Column(name = "companyLogo")
    public String companyLogo;

    @Column(name = "companyName")
    public String companyName;

    @Column(name = "companyType")
    public String companyType;

    /**
     * Stored as 0 or 1; parse sets 0 for new audio and setAudioIsRead writes 1.
     */
    @Column(name = "audioIsReaded")
    public int audioIsReaded;

    /**
     * Server-assigned id, indexed because recall handling looks messages up by it through
     * getMsgByServerId.
     */
    @Column(name = "serverMsgId", index = true)
    public long serverMsgId;

    @Column(name = "imageAudioUrl")
    public String imageAudioUrl;

    @Column(name = "imageAudioOssKey")
    public String imageAudioOssKey;

    @Column(name = "imageAudioTimeMillis")
    public long imageAudioTimeMillis;

    /**
     * Set only for group messages: 1 when the server JSON has remind true, and 0 otherwise.
     */
    @Column(name = "remind")
    public int remind;

    @Column(name = "groupLogo")
    public String groupLogo;

    @Column(name = "groupName")
    public String groupName;

    @Column(name = "groupType")
    public String groupType;

    /**
     * Transfer percentage kept only in memory; it has no Column annotation, so it is neither
     * stored nor included in columns, and its accessors are synchronized.
     */
    private int progress;

    /**
     * Holds every field of this class that carries a Column annotation, made accessible once so
     * that update can read them without repeating the reflection setup.
     */
    private static Field[] columns;

    //静态代码块，用于初始化column
    static {
        // getDeclaredFields scans only this class's own fields, so fields inherited from Model are
        // never part of the list.
        List<Field> list = new LinkedList<>();
        Field[] fields = ChatMsg.class.getDeclaredFields();
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                field.setAccessible(true);
                list.add(field);
            }
        }
        columns = list.toArray(new Field[list.size()]);
    }

    /**
     * Deletes by local msgid; the recall branch of parse uses this to drop the recalled message.
     */
    public static void deleteMsg(String msgid) {
        new Delete().from(ChatMsg.class).where("msgid=?", msgid).execute();
    }

    /**
     * Wipes one whole conversation for the given owner.
     */
    public static void deleteMsg(long userId, long itemId, int itemType) {
        new Delete().from(ChatMsg.class).where("userId=? and itemId=? and itemType=?", userId, itemId, itemType).execute();
    }

    /**
     * Pages backwards through a conversation, newest first, and a fromId of zero or below means
     * start from the newest row. Example: fromId 100 with size 20 returns ids 99 down to 80 when
     * all exist, and passing 80 next fetches the following older page.
     */
    public static List<ChatMsg> getList(long userId, long itemId, int itemType, long fromId, int size) {
        // Long.MAX_VALUE makes the id<? condition accept every row.
        long id = fromId <= 0 ? Long.MAX_VALUE : fromId;
        return new Select().from(ChatMsg.class).where("userId=? and itemId=? and itemType=? and id<?", userId, itemId, itemType, id).orderBy("id desc").limit(size).execute();
    }

    /**
     * Builds a window around fromId sorted newest first: every row at or below fromId, plus at
     * most 20 rows just above it.
     */
    public static List<ChatMsg> getList(long userId, long itemId, int itemType, long fromId) {
        List<ChatMsg> list = new Select().from(ChatMsg.class).where("userId=? and itemId=? and itemType=? and id<=?", userId, itemId, itemType, fromId).orderBy("id desc").execute();
        // Ascending order with a limit picks the 20 rows nearest above fromId rather than the
        // newest 20.
        List<ChatMsg> list2 = new Select().from(ChatMsg.class).where("userId=? and itemId=? and itemType=? and id>?", userId, itemId, itemType, fromId).orderBy("id asc").limit(20).execute();
        // Reversing and then appending the older rows keeps a single descending order. Example:
        // with ids 1 to 100 and fromId 50, the result is 70 down to 51 followed by 50 down to 1.
        Collections.reverse(list2);
        list2.addAll(list);
        return list2;
    }

    /**
     * Marks an audio message as played by msgid and writes only that column.
     */
    public static void setAudioIsRead(String msgid) {
        new Update(ChatMsg.class).set("audioIsReaded=1").where("msgid=?", msgid).execute();
    }

    /**
     * Builds an unsaved outgoing message from the current user: sender equals userId, time is the
     * current clock, and status starts as Success.
     */
    public static ChatMsg createMsg(long userId, long itemId, int itemType, int msgType) {
        ChatMsg msg = new ChatMsg();
        msg.msgid = UUID.randomUUID().toString().replace("-", "");
        msg.userId = userId;
        msg.itemId = itemId;
        msg.itemType = itemType;
        msg.sendStatus = ChatMsg.SendStatus_Success;
        msg.msgType = msgType;
        msg.sender = userId;
        msg.time = System.currentTimeMillis();
        return msg;
    }

    /**
     * Saves the message with status Failed, so the stored row stays failed until setMsgStatus
     * writes another state; saving also assigns the row id that setMsgStatus and update match on.
     */
    public static void prepareMsg(ChatMsg msg) {
        msg.sendStatus = SendStatus_Failed;
        msg.save();
    }

    /**
     * Writes only sendStatus for the row with this message's id and leaves every other stored
     * column as it is.
     */
    public static void setMsgStatus(ChatMsg msg) {
        new Update(ChatMsg.class).set("sendStatus=?", msg.sendStatus).where("id=?", msg.getId()).execute();
    }

    /**
     * executeSingle yields null when no row matches; the same holds for the two lookups below.
     */
    public static ChatMsg getMsg(long id) {
        return (ChatMsg) new Select().from(ChatMsg.class).where("id=?", id).executeSingle();
    }

    public static ChatMsg getMsg(String msgid) {
        return (ChatMsg) new Select().from(ChatMsg.class).where("msgid=?", msgid).executeSingle();
    }

    public static ChatMsg getMsgByServerId(long id) {
        return (ChatMsg) new Select().from(ChatMsg.class).where("serverMsgId=?", id).executeSingle();
    }

    /**
     * Writes every column whose value is not null, not int zero and not long zero, so it can never
     * clear a column back to null or zero. A double of 0.0 does not equal Integer 0, so it is
     * still written.
     */
    public static void update(ChatMsg msg) {
        List<Object> args = new ArrayList<>(columns.length);
        StringBuilder builder = new StringBuilder();
        Object value = null;
        for (Field field : columns) {
            try {
                value = field.get(msg);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // Example: with sendStatus 2, text "hi" and every other field zero or null, the clause
            // holds sendStatus, text, locationLongitude and locationLatitude, because the two
            // doubles at 0.0 pass this check.
            if (value != null && !value.equals(0) && !value.equals(0L)) {
                builder.append(field.getName());
                builder.append("=?,");
                args.add(value);
            }
        }
        // When no field qualifies, no update runs; otherwise the trailing comma is trimmed before
        // the clause is logged and executed.
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
            Log.d(ImageEditActivity.tag, builder.toString());
            new Update(ChatMsg.class).set(builder.toString(), args.toArray(new Object[args.size()])).where("id=?", msg.getId()).execute();
        }
    }

    /**
     * Steps through image messages in the same conversation as the row fromId, returning at most
     * size of them. When next is true it gives newer images ascending, otherwise older images
     * descending, and an unknown fromId gives an empty list.
     */
    public static List<ChatMsg> getImageMsg(long fromId, int size, boolean next) {
        ChatMsg current = (ChatMsg) new Select().from(ChatMsg.class).where("id=?", fromId).executeSingle();

        if (null != current) {
            if (next) {
                return new Select().from(ChatMsg.class).where("userId=? and itemId=? and itemType=? and msgType=? and id>?", current.userId, current.itemId, current.itemType, MsgType_Image, fromId).orderBy("id asc").limit(size).execute();
            } else {
                return new Select().from(ChatMsg.class).where("userId=? and itemId=? and itemType=? and msgType=? and id<?", current.userId, current.itemId, current.itemType, MsgType_Image, fromId).orderBy("id desc").limit(size).execute();
            }
        } else {
            return new LinkedList<>();
        }
    }


    /**
     * Converts one server message into an unsaved ChatMsg with a fresh local msgid. json must
     * contain a from object and a type string, otherwise a NullPointerException follows.
     */
    public static ChatMsg parse(Context context, JSONObject json) {
        ChatMsg msg = new ChatMsg();

        msg.msgid = UUID.randomUUID().toString().replace("-", "");
        msg.serverMsgId = json.getLongValue("msgId");
        msg.time = json.getLongValue("createTime");
        msg.sendStatus = SendStatus_Success;

        JSONObject from = json.getJSONObject("from");
        msg.sender = from.getLongValue("userId");
        msg.nickname = from.getString("nickName");
        msg.headUrl = from.getString("smallHeadUrl");

        // The presence of groupInfo decides the conversation: group messages key on the group id,
        // and all others key on the sender's user id.
        JSONObject groupInfo = json.getJSONObject("groupInfo");
        if (groupInfo != null) {
            msg.itemId = groupInfo.getLongValue("groupId");
            msg.itemType = ChatMsg.ItemType_GroupMsg;
            msg.groupName = groupInfo.getString("groupName");
            msg.groupLogo = groupInfo.getString("smallLogoUrl");
            msg.remind = json.getBooleanValue("remind") ? 1 : 0;
        } else {
            msg.itemId = msg.sender;
            msg.itemType = ChatMsg.ItemType_FriendMsg;
        }

        // An unknown type matches no case and leaves msgType at 0, which is MsgType_Time.
        String type = json.getString("type");
        switch (type) {
            case "text":
                msg.msgType = ChatMsg.MsgType_Text;
                msg.text = json.getString("text");
                break;
            case "tip":
                msg.msgType = ChatMsg.MsgType_Tip;
                msg.tip = json.getString("text");
                break;
            case "audio":
                msg.msgType = ChatMsg.MsgType_Audio;
                msg.audioUrl = json.getString("url");
                msg.audioTimeMillis = json.getLongValue("time");
                msg.audioIsReaded = 0;

                // The download starts only off the main thread, so parsing on the main thread
                // keeps the remote URL and starts no fetch; the listener ignores every callback.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    String audioUrl = Constants.url2LocalAudioUrl(context, msg.audioUrl);
                    DownloadUtil.download(context, msg.audioUrl, audioUrl, new DownloadUtil.DownloadListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(final int progress) {

                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onFailed(int code, String message) {

                        }
                    });
                }
                break;
            case "img":
                msg.msgType = ChatMsg.MsgType_Image;
                msg.imageThumbnail = json.getString("smallUrl");
                msg.imageThumbnailWidth = json.getIntValue("smallWidth");
                msg.imageThumbnailHeight = json.getIntValue("smallHeight");
                msg.imageUrl = json.getString("url");
                msg.imageWidth = json.getIntValue("width");
                msg.imageHeight = json.getIntValue("height");
                // Image messages can carry an attached voice clip, held in the imageAudio fields.
                msg.imageAudioUrl = json.getString("imgAudioUrl");
                msg.imageAudioTimeMillis = json.getLongValue("imgAudioTime");
                break;
            case "media":
                msg.msgType = ChatMsg.MsgType_Video;
                msg.videoUrl = json.getString("url");
                msg.videoThumbnail = json.getString("previewUrl");
                msg.videoThumbnailWidth = json.getIntValue("previewWidth");
                msg.videoThumbnailHeight = json.getIntValue("previewHeight");
                break;
            case "file":
                msg.msgType = ChatMsg.MsgType_File;
                msg.fileUrl = json.getString("url");
                msg.fileName = json.getString("fileName");
                break;
            case "user_card":
                msg.msgType = ChatMsg.MsgType_Friend;
                // Card payloads sit in a nested object; a missing card, projectCard or companyCard
                // object throws a NullPointerException.
                JSONObject friend = json.getJSONObject("card");
                msg.friendHead = friend.getString("smallHeadUrl");
                msg.friendMobile = friend.getString("mobile");
                msg.friendNickname = friend.getString("nickName");
                msg.friendUserId = friend.getLongValue("userId");
                break;
            case "location":
                msg.msgType = ChatMsg.MsgType_Location;
                msg.locationName = json.getString("title");
                msg.locationAddress = json.getString("location");
                msg.locationLongitude = json.getDoubleValue("longitude");
                msg.locationLatitude = json.getDoubleValue("latitude");
                break;
            case "project_card":
                msg.msgType = ChatMsg.MsgType_Project;
                JSONObject project = json.getJSONObject("projectCard");
                msg.projectId = project.getLongValue("projectId");
                msg.projectName = project.getString("name");
                msg.projectLogo = project.getString("smallLogoUrl");
                msg.projectType = project.getString("type");
                break;
            case "company_card":
                msg.msgType = ChatMsg.MsgType_Company;
                JSONObject company = json.getJSONObject("companyCard");
                msg.companyId = company.getLongValue("companyId");
                msg.companyName = company.getString("name");
                msg.companyLogo = company.getString("smallLogoUrl");
                msg.companyType = company.getString("type");
                break;
            // An undo message becomes a tip; its msgId names the recalled message, and the same
            // value is also kept as this tip's serverMsgId.
            case "undo":
                msg.msgType = ChatMsg.MsgType_Tip;
                long recallServerId = json.getLongValue("msgId");
                ChatMsg recallMsg = getMsgByServerId(recallServerId);
                // When the recalled message is found locally, the tip names the sender, the row is
                // deleted and a RecallMsg event carrying its local msgid is posted; when it is not
                // found, tip stays null.
                if (null != recallMsg) {
                    msg.tip = msg.nickname + "撤回消息";
                    deleteMsg(recallMsg.msgid);
                    EventBus.getDefault().post(new EventSystem.RecallMsg(recallMsg.msgid));
                }
                break;
        }
        return msg;
    }

    /**
     * Read and written under the instance lock, so progress updates from a transfer thread and
     * reads from the UI do not interleave.
     */
    public synchronized int getProgerss() {
        return progress;
    }

    public synchronized void setProgress(int percent) {
        progress = percent;
    }


    /**
     * Matches the keyword anywhere in the text column only, so tips, cards and media without text
     * are never found, and any % or _ inside keyword acts as a wildcard. Results come oldest first
     * and are capped at 512.
     */
    public static List<ChatMsg> search(long userId, String keyword) {
        return new Select().from(ChatMsg.class)
                .where("userId=? and text like ?", userId, "%" + keyword + "%")
                .orderBy("id asc").limit(512).execute();
    }

}
