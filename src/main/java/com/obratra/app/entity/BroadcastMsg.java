/*
 * Stores broadcast messages as rows of the t_broadcast_msg table through ActiveAndroid, with one
 * column per public field. Static helpers delete or list rows, scoped either by row id or by
 * owning user. The payload fields match those of chat messages, so one row can carry text, media,
 * location or card data, and msgType tells which group of fields applies.
 */
package com.obratra.app.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "t_broadcast_msg")
public class BroadcastMsg extends Model {

    /**
     * Indexed because both deleteAllMsg and getList filter on this column alone.
     */
    @Column(name = "userId", index = true)
    public long userId;

    @Column(name = "msgType")
    public int msgType;

    @Column(name = "text")
    public String text;

    @Column(name = "toArrayJson")
    public String toArrayJson;

    @Column(name = "time")
    public long time;

    @Column(name = "companyId")
    public long companyId;

    @Column(name = "companyName")
    public String companyName;

    @Column(name = "companyLogo")
    public String companyLogo;

    @Column(name = "companyType")
    public String companyType;

    @Column(name = "projectId")
    public long projectId;

    @Column(name = "projectName")
    public String projectName;

    @Column(name = "projectLogo")
    public String projectLogo;

    @Column(name = "projectType")
    public String projectType;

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

    @Column(name = "imageAudioOssKey")
    public String imageAudioOssKey;

    @Column(name = "imageAudioUrl")
    public String imageAudioUrl;

    @Column(name = "imageAudioTimeMillis")
    public long imageAudioTimeMillis;

    /**
     * Removes the single row whose ActiveAndroid primary key equals id; an id that matches no row
     * deletes nothing.
     */
    public static void deleteMsg(long id) {
        new Delete().from(BroadcastMsg.class).where("id=?", id).execute();
    }

    /**
     * Clears every broadcast row owned by userId and leaves other users' rows in the shared table
     * untouched.
     */
    public static void deleteAllMsg(long userId) {
        new Delete().from(BroadcastMsg.class).where("userId=?", userId).execute();
    }

    /**
     * Returns the user's rows in ascending row id, which follows insertion order for the
     * autoincrement key; a user with no rows gets an empty list.
     */
    public static List<BroadcastMsg> getList(long userId) {
        return new Select().from(BroadcastMsg.class).where("userId=?", userId).orderBy("id asc").execute();
    }
}
