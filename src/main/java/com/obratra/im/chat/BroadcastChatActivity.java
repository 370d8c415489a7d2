/*
 * Sends one message of a chosen kind to several recipients at once, saves a local record of it and
 * closes. The recipient list arrives as a JSON string extra and is parsed once in onCreate into
 * toArray. Every send path adds toArray to its request body, and createMsg copies it into the
 * saved record. Text, location and card messages go straight to the server. Image, video, file and
 * audio messages first upload their media to object storage in a background task and then send the
 * stored path. After a successful send, the first entry of the returned msgArray fills a
 * BroadcastMsg, which is saved before the activity finishes.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.BroadcastMsg;
import com.obratra.app.util.OssService;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.TaskUtil;

import java.util.List;

public class BroadcastChatActivity extends BaseActivity {

    /**
     * Input widget whose listener drives every send path; onBackPressed also checks it so it can
     * collapse before the activity is left.
     */
    private ChatEditView chatEdit;
    /**
     * Current user's id, read in onCreate; createMsg stamps it on each saved record, so it must be
     * set before any send can happen.
     */
    private long userId;
    /**
     * Recipient objects parsed from the intent. Each is expected to have a name for the receiver
     * label. The same array goes unchanged into every request and, serialized again, into each
     * saved record.
     */
    private JSONArray toArray;

    /**
     * Recipients travel as a JSON string because the intent carries a String extra; onCreate
     * parses it back with JSON.parseArray. Arrays built by ForwardActivity in this package hold
     * toId, group and name for each recipient.
     */
    public static void startActivity(Context context, JSONArray toArray) {
        Intent it = new Intent(context, BroadcastChatActivity.class);
        it.putExtra("toArray", toArray.toJSONString());
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast_chat);

        userId = UserService.getUid(this);
        toArray = JSON.parseArray(getIntent().getStringExtra("toArray"));
        // Builds the receiver label by appending each name followed by a separator, so names A and
        // B give "A; B; ". An empty array leaves the label empty.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < toArray.size(); ++i) {
            JSONObject json = toArray.getJSONObject(i);
            sb.append(json.getString("name")).append("; ");
        }
        getView(R.id.receiver, TextView.class).setText(sb.toString());
        chatEdit = getView(R.id.chatEdit, ChatEditView.class);
        // Allows only one picked image, which matches onImage reading only imageList.get(0).
        chatEdit.setImageLimits(1);
        chatEdit.setListener(new ChatEditView.Listener() {
            @Override
            public void onText(String text) {
                // Text needs no upload step, so the request is sent directly with the text and the
                // full recipient array.
                final JSONObject data = new JSONObject();
                data.put("text", text);
                data.put("toArray", toArray);
                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(BroadcastChatActivity.this, "/message/sendText/v1", data, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject json, String message) {
                        // Only the first element of msgArray is read. The saved text and
                        // createTime come from the server reply rather than the local input. If
                        // that element is null, nothing is saved and the screen stays open.
                        JSONArray msgArray = json.getJSONArray("msgArray");
                        JSONObject msg0 = msgArray.getJSONObject(0);
                        if (msg0 != null) {
                            // Type code 1 is used for text records. Each send path passes its own
                            // code: 2 audio, 3 image, 4 video, 5 file, 7 user card, 8 location, 9
                            // project card and 10 company card.
                            BroadcastMsg msg = createMsg(1);
                            msg.text = msg0.getString("text");
                            msg.time = msg0.getLongValue("createTime");
                            msg.save();

                            // Finishing only inside the null check means the screen stays open
                            // when the reply has no first message.
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onImage(List<ImageChooserActivity.ImageItem> imageList) {
                final ImageChooserActivity.ImageItem imageItem = imageList.get(0);
                // The storage key is created before the upload so that the same key is used for
                // the upload and for the path sent later in onPostExecute. The key is made with a
                // fixed png extension.
                final String ossKey = OssService.getOssPathKey("png");

                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传";
                // The upload runs in the background through TaskUtil. onPostExecute unboxes its
                // boolean result to choose between sending the message and showing a failure
                // toast.
                TaskUtil.execute(BroadcastChatActivity.this, config, new TaskUtil.TaskListener() {

                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        return OssService.upload(BroadcastChatActivity.this, imageItem.imageUrl, ossKey, new OssService.UploadProgressListener() {
                            @Override
                            public void onProgress(int progress) {
                                // Each progress callback rewrites the task's loading text with the
                                // percentage, so a progress of 42 shows the upload label followed
                                // by 42%.
                                task.setLoadText("上传 " + progress + "%");
                            }
                        });
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if ((boolean) result) {
                            // Decodes only the bounds of the local file, without loading pixels,
                            // so that the image's width and height can be sent with the stored
                            // path.
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            op.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imageItem.imageUrl, op);

                            JSONObject data = new JSONObject();
                            // getOssPath turns the key into the stored path that the server
                            // receives as fileId. The picked item's audio key and duration are
                            // sent along with the image.
                            data.put("fileId", OssService.getOssPath(ossKey));
                            data.put("width", op.outWidth);
                            data.put("height", op.outHeight);
                            data.put("imgAudioId", imageItem.audioOssKey);
                            data.put("imgAudioTime", imageItem.audioMillisecond);
                            data.put("toArray", toArray);

                            RequestConfig config = new RequestConfig();
                            config.mask = true;
                            Http.request(BroadcastChatActivity.this, "/message/sendImg/v1", data, config, new Response() {
                                @Override
                                public void onSuccess(JSONObject json, String message) {
                                    // The reply supplies full-size and thumbnail URLs with their
                                    // sizes, plus the attached audio URL, duration and key. All of
                                    // these are copied onto the type 3 record.
                                    JSONArray msgArray = json.getJSONArray("msgArray");
                                    JSONObject msg0 = msgArray.getJSONObject(0);
                                    if (msg0 != null) {
                                        BroadcastMsg msg = createMsg(3);
                                        msg.imageUrl = msg0.getString("url");
                                        msg.imageWidth = msg0.getIntValue("width");
                                        msg.imageHeight = msg0.getIntValue("height");
                                        msg.imageThumbnail = msg0.getString("smallUrl");
                                        msg.imageThumbnailWidth = msg0.getIntValue("smallWidth");
                                        msg.imageThumbnailHeight = msg0.getIntValue("smallHeight");
                                        msg.imageAudioUrl = msg0.getString("imgAudioUrl");
                                        msg.imageAudioTimeMillis = msg0.getLongValue("imgAudioTime");
                                        msg.imageAudioOssKey = msg0.getString("imgAudioId");
                                        msg.time = msg0.getLongValue("createTime");
                                        msg.save();

                                        finish();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(BroadcastChatActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onVideo(String videoThumbnailUrl, final int width, final int height, final String videoUrl) {
                // Two keys are made up front, one for the mp4 video and one for its jpg thumbnail.
                // Both are needed again in the request once the uploads succeed.
                final String videoOssKey = OssService.getOssPathKey("mp4");
                final String videoThumbnailUrlKey = OssService.getOssPathKey("jpg");
                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传";
                TaskUtil.execute(BroadcastChatActivity.this, config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        // The thumbnail uploads first, without progress reporting. The video
                        // uploads only if that step succeeded, so a false result means one of the
                        // two uploads failed and nothing is sent.
                        boolean res = OssService.upload(BroadcastChatActivity.this, videoThumbnailUrl, videoThumbnailUrlKey, null);
                        if (res) {
                            res = OssService.upload(BroadcastChatActivity.this, videoUrl, videoOssKey, new OssService.UploadProgressListener() {
                                @Override
                                public void onProgress(int progress) {
                                    task.setLoadText("上传 " + progress + "%");
                                }
                            });
                        }
                        return res;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if ((boolean) result) {
                            JSONObject data = new JSONObject();
                            data.put("fileId", OssService.getOssPath(videoOssKey));
                            data.put("previewId", OssService.getOssPath(videoThumbnailUrlKey));
                            // width and height are the values handed to onVideo, and they are sent
                            // as the preview dimensions.
                            data.put("previewWidth", width);
                            data.put("previewHeight", height);
                            data.put("toArray", toArray);

                            RequestConfig config = new RequestConfig();
                            config.mask = true;
                            Http.request(BroadcastChatActivity.this, "/message/sendMedia/v1", data, config, new Response() {
                                @Override
                                public void onSuccess(JSONObject json, String message) {
                                    JSONArray msgArray = json.getJSONArray("msgArray");
                                    JSONObject msg0 = msgArray.getJSONObject(0);
                                    if (msg0 != null) {
                                        BroadcastMsg msg = createMsg(4);
                                        // The record's video URL, thumbnail URL and thumbnail size
                                        // all come from the reply, not from the local values.
                                        msg.videoUrl = msg0.getString("url");
                                        msg.videoThumbnail = msg0.getString("previewUrl");
                                        msg.videoThumbnailWidth = msg0.getIntValue("previewWidth");
                                        msg.videoThumbnailHeight = msg0.getIntValue("previewHeight");
                                        msg.time = msg0.getLongValue("createTime");
                                        msg.save();

                                        finish();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(BroadcastChatActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onFile(final String fileName, String filePath) {
                // The key's extension is the text after the last dot in the path. For example,
                // /sdcard/report.pdf splits into /sdcard/report and pdf, which gives pdf.
                String[] temp = filePath.split("\\.");
                final String fileOssKey = OssService.getOssPathKey(temp[temp.length - 1]);

                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传...";
                TaskUtil.execute(BroadcastChatActivity.this, config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        return OssService.upload(BroadcastChatActivity.this, filePath, fileOssKey, new OssService.UploadProgressListener() {
                            @Override
                            public void onProgress(int progress) {
                                task.setLoadText("上传 " + progress + "%");
                            }
                        });
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if ((boolean) result) {
                            JSONObject data = new JSONObject();
                            data.put("fileId", OssService.getOssPath(fileOssKey));
                            // fileName is the display name passed to onFile, kept separate from
                            // the local path that was uploaded.
                            data.put("fileName", fileName);
                            data.put("toArray", toArray);

                            RequestConfig config = new RequestConfig();
                            config.mask = true;
                            Http.request(BroadcastChatActivity.this, "/message/sendFile/v1", data, config, new Response() {
                                @Override
                                public void onSuccess(JSONObject json, String message) {
                                    JSONArray msgArray = json.getJSONArray("msgArray");
                                    JSONObject msg0 = msgArray.getJSONObject(0);
                                    if (msg0 != null) {
                                        BroadcastMsg msg = createMsg(5);
                                        msg.fileName = msg0.getString("fileName");
                                        msg.fileUrl = msg0.getString("url");
                                        msg.time = msg0.getLongValue("createTime");
                                        msg.save();
                                        finish();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(BroadcastChatActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onAudio(String filePath, final long timeMillis) {
                // The audio key uses a fixed extension. timeMillis is sent as the duration
                // together with the stored path.
                final String audioOssKey = OssService.getOssPathKey("arm");
                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传";
                TaskUtil.execute(BroadcastChatActivity.this, config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        return OssService.upload(BroadcastChatActivity.this, filePath, audioOssKey, new OssService.UploadProgressListener() {
                            @Override
                            public void onProgress(int progress) {
                                task.setLoadText("上传 " + progress + "%");
                            }
                        });
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if ((boolean) result) {
                            JSONObject data = new JSONObject();
                            data.put("fileId", OssService.getOssPath(audioOssKey));
                            data.put("time", timeMillis);
                            data.put("toArray", toArray);

                            RequestConfig config = new RequestConfig();
                            config.mask = true;
                            Http.request(BroadcastChatActivity.this, "/message/sendAudio/v1", data, config, new Response() {
                                @Override
                                public void onSuccess(JSONObject json, String message) {
                                    JSONArray msgArray = json.getJSONArray("msgArray");
                                    JSONObject msg0 = msgArray.getJSONObject(0);
                                    if (msg0 != null) {
                                        BroadcastMsg msg = createMsg(2);
                                        msg.audioUrl = msg0.getString("url");
                                        // The duration on the saved record is read from the
                                        // reply's time field.
                                        msg.audioTimeMillis = msg0.getLongValue("time");
                                        msg.time = msg0.getLongValue("createTime");
                                        msg.save();

                                        finish();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(BroadcastChatActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onLocation(String name, String address, double latitude, double longitude) {
                // A location needs no upload. The name goes out as title and the address as
                // location, and the same reply keys fill the record.
                JSONObject data = new JSONObject();
                data.put("latitude", latitude);
                data.put("longitude", longitude);
                data.put("location", address);
                data.put("title", name);
                data.put("toArray", toArray);

                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(BroadcastChatActivity.this, "/message/sendLocation/v1", data, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject json, String message) {
                        JSONArray msgArray = json.getJSONArray("msgArray");
                        JSONObject msg0 = msgArray.getJSONObject(0);
                        if (msg0 != null) {
                            BroadcastMsg msg = createMsg(8);
                            msg.locationName = msg0.getString("title");
                            msg.locationAddress = msg0.getString("location");
                            msg.locationLongitude = msg0.getDoubleValue("longitude");
                            msg.locationLatitude = msg0.getDoubleValue("latitude");
                            msg.time = msg0.getLongValue("createTime");
                            msg.save();

                            finish();
                        }
                    }
                });
            }

            @Override
            public void onFriendCard(long userId, String head, String name, String mobile) {
                // The request carries only the card id and the recipients. The record's head,
                // mobile, nickname and user id are read from the card object in the reply.
                JSONObject data = new JSONObject();
                data.put("cardId", userId);
                data.put("toArray", toArray);

                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(BroadcastChatActivity.this, "/message/sendUserCard/v1", data, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject json, String message) {
                        JSONArray msgArray = json.getJSONArray("msgArray");
                        JSONObject msg0 = msgArray.getJSONObject(0);
                        if (msg0 != null) {
                            BroadcastMsg msg = createMsg(7);
                            JSONObject card = msg0.getJSONObject("card");
                            msg.friendHead = card.getString("smallHeadUrl");
                            msg.friendMobile = card.getString("mobile");
                            msg.friendNickname = card.getString("nickName");
                            msg.friendUserId = card.getLongValue("userId");
                            msg.time = msg0.getLongValue("createTime");
                            msg.save();

                            finish();
                        }
                    }
                });
            }

            @Override
            public void onProjectCard(long projectId, String logo, String name, String type) {
                // As with the user card, only the project id is sent, and the record is filled
                // from the projectCard object in the reply.
                JSONObject data = new JSONObject();
                data.put("cardId", projectId);
                data.put("toArray", toArray);

                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(BroadcastChatActivity.this, "/message/sendProjectCard/v1", data, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject json, String message) {
                        JSONArray msgArray = json.getJSONArray("msgArray");
                        JSONObject msg0 = msgArray.getJSONObject(0);
                        if (msg0 != null) {
                            BroadcastMsg msg = createMsg(9);
                            JSONObject projectCard = msg0.getJSONObject("projectCard");
                            msg.projectId = projectCard.getLongValue("projectId");
                            msg.projectName = projectCard.getString("name");
                            msg.projectLogo = projectCard.getString("smallLogoUrl");
                            msg.projectType = projectCard.getString("type");
                            msg.time = msg0.getLongValue("createTime");
                            msg.save();

                            finish();
                        }
                    }
                });
            }

            @Override
            public void onCompanyCard(long companyId, String logo, String name, String type) {
                // Only the company id is sent, and the record is filled from the companyCard
                // object in the reply.
                JSONObject data = new JSONObject();
                data.put("cardId", companyId);
                data.put("toArray", toArray);

                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(BroadcastChatActivity.this, "/message/sendCompanyCard/v1", data, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject json, String message) {
                        JSONArray msgArray = json.getJSONArray("msgArray");
                        JSONObject msg0 = msgArray.getJSONObject(0);
                        if (msg0 != null) {
                            BroadcastMsg msg = createMsg(10);
                            JSONObject companyCard = msg0.getJSONObject("companyCard");
                            msg.companyId = companyCard.getLongValue("companyId");
                            msg.companyName = companyCard.getString("name");
                            msg.companyLogo = companyCard.getString("smallLogoUrl");
                            msg.companyType = companyCard.getString("type");
                            msg.time = msg0.getLongValue("createTime");
                            msg.save();

                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts a record with the fields every send path shares: the current user, the recipients
     * serialized back to a JSON string, and the type code. Callers then fill the type-specific
     * fields and the server time before calling save.
     */
    private BroadcastMsg createMsg(int type) {
        BroadcastMsg msg = new BroadcastMsg();
        msg.userId = userId;
        msg.toArrayJson = toArray.toJSONString();
        msg.msgType = type;
        return msg;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded editor. Only a press made while the editor is collapsed
        // leaves the activity.
        if (chatEdit.isExpanded()) {
            chatEdit.collapse();
        } else {
            super.onBackPressed();
        }
    }
}
