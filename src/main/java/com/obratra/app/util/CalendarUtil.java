/*
 * Links app items to events in the Android system calendar and drives a TextView that sets, views
 * or deletes a reminder for one item. addEvent writes each event into calendar 1 with ORIGINAL_ID
 * set to the app item id. getEventList reads the non-deleted events of calendar 1 back into a map
 * keyed by that ORIGINAL_ID, which is how initReminder finds an item's existing event.
 * initReminder rewires the TextView from the query result and calls itself again after an add or
 * delete to refresh it. The add, delete and callback-style read first request the matching
 * calendar permission through BaseActivity.needPermissions and act only in its success callback.
 * The second getEventList skips the permission request and returns the map directly.
 */
package com.obratra.app.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.util.DialogUtil;

import java.util.HashMap;
import java.util.Map;

public class CalendarUtil {
    /**
     * A null TextView makes this a no-op. Existing listeners are cleared first so handlers from an
     * earlier state cannot fire while the query is pending. If the read permission is denied, the
     * query callback never runs and the view keeps its text but has no listeners.
     */
    public static void initReminder(BaseActivity activity,
                                    TextView reminder,
                                    long itemId, String title, String descr,
                                    long startTime, long endTime){
        if(reminder != null) {
            reminder.setOnClickListener(null);
            reminder.setOnLongClickListener(null);

            CalendarUtil.getEventList(activity, new CalendarUtil.QueryListener() {
                @Override
                public void onQuery(Map<Long, JSONObject> map) {
                    // The map is keyed by the ORIGINAL_ID that addEvent stored, so itemId
                    // (autoboxed to Long) finds this item's event, if one exists.
                    if(map.get(itemId) != null){
                        // The event JSON is stored on the view tag, so both handlers read the
                        // "_id" of the event found by this query.
                        reminder.setTag(map.get(itemId));
                        reminder.setText("查看提醒(长按删除提醒)");
                        reminder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject eventItem = (JSONObject) v.getTag();
                                // "_id" is the calendar row id, which is appended to the events
                                // content URI so the system calendar can open that event.
                                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventItem.getLongValue("_id"));
                                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                                activity.startActivity(intent);
                            }
                        });
                        reminder.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                JSONObject eventItem = (JSONObject) v.getTag();
                                CalendarUtil.deleteEvent(activity, eventItem.getLongValue("_id"), new DeleteListener() {
                                    @Override
                                    public void onDelete() {
                                        // After a confirmed delete, this re-queries so the view
                                        // switches back to the "设置提醒" state.
                                        CalendarUtil.initReminder(activity, reminder, itemId, title, descr, startTime, endTime);
                                    }
                                });
                                // Returning true consumes the long press, so a click is not also
                                // delivered.
                                return true;
                            }
                        });
                    } else {
                        reminder.setText("设置提醒");
                        reminder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtil.confirm(activity, "提醒将设置在系统日历任务中, 是否确认设置?", new DialogUtil.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(boolean ok) {
                                        if(ok == true){
                                            addEvent(activity, itemId, title, descr, startTime, endTime);
                                            // This re-queries so the label and handlers reflect
                                            // the newly written event.
                                            initReminder(activity, reminder, itemId, title, descr, startTime, endTime);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Writes into calendar id 1, the same calendar that both getEventList variants filter on. This
     * needs WRITE_CALENDAR; on denial only a toast is shown.
     */
    public static void addEvent(BaseActivity activity, long id, String title, String descr, long startTime, long endTime){
        activity.needPermissions(new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                int calID = 1;
                long startMillis = startTime;
                // An endTime of 0 makes the event end at its start. For example, start 1000 and
                // end 0 give DTEND 1000.
                long endMillis = endTime == 0 ? startTime : endTime;

                ContentResolver cr = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, startMillis);
                values.put(CalendarContract.Events.DTEND, endMillis);
                values.put(CalendarContract.Events.TITLE, title);
                values.put(CalendarContract.Events.DESCRIPTION, descr);
                values.put(CalendarContract.Events.CALENDAR_ID, calID);
                // Every event is all-day, with the time zone fixed to Asia/Shanghai.
                values.put(CalendarContract.Events.ALL_DAY, 1);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");
                // ORIGINAL_ID carries the app item id. This is the only link getEventList uses to
                // map events back to items.
                values.put(CalendarContract.Events.ORIGINAL_ID, id);
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                // A null URI means the insert failed. No reminder is added and the calendar is not
                // opened.
                if (uri == null) {
                    Toast.makeText(activity, "设置提醒失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // get the event ID that is the last element in the Uri
                long eventID = Long.parseLong(uri.getLastPathSegment());

                /***************** Event: Reminder(by minutes before) ********************/
                // 事件提前60分钟有提醒
                values = new ContentValues();
                // Alert 60 minutes before the event starts.
                values.put(CalendarContract.Reminders.MINUTES, 60);
                values.put(CalendarContract.Reminders.EVENT_ID, eventID);
                values.put(CalendarContract.Reminders.METHOD,
                        CalendarContract.Reminders.METHOD_ALERT);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, values);

                // After both inserts, the new event opens in the system calendar.
                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(eventUri);
                activity.startActivity(intent);
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(activity, "设置提醒需要系统日历权限", Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * The listener is called only after READ_CALENDAR is granted. On denial only a toast is shown,
     * and the listener never runs.
     */
    public static void getEventList(BaseActivity activity, QueryListener listener){
        activity.needPermissions(new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                // 读事件信息
                String[] projection =
                        new String[] {
                                CalendarContract.Events._ID,
                                CalendarContract.Events.CALENDAR_ID,
                                CalendarContract.Events.TITLE,
                                CalendarContract.Events.ORIGINAL_ID,
                                CalendarContract.Events.DELETED,
                        };
                Map<Long, JSONObject> list = new HashMap<>();
                ContentResolver cr = activity.getContentResolver();
                // The filter keeps only non-deleted events of calendar 1, matching where addEvent
                // writes.
                Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, projection, CalendarContract.Events.CALENDAR_ID + "=1 and " + CalendarContract.Events.DELETED + "=0", null, null);
                if(cur != null){
                    while (cur.moveToNext()) {
                        JSONObject jobj = new JSONObject();
                        jobj.put("_id", cur.getLong(cur.getColumnIndex(CalendarContract.Events._ID)));
                        jobj.put("title", cur.getString(cur.getColumnIndex(CalendarContract.Events.TITLE)));
                        jobj.put("original_id", cur.getLong(cur.getColumnIndex(CalendarContract.Events.ORIGINAL_ID)));
                        // Events sharing an ORIGINAL_ID overwrite one another, so the last row
                        // read wins for that key.
                        list.put(jobj.getLongValue("original_id"), jobj);
                    }
                }
                Log.d(CalendarUtil.class.getSimpleName(), JSON.toJSONString(list, true));
                listener.onQuery(list);
            }
            @Override
            public void onPermissionFail() {
                Toast.makeText(activity, "读取提醒需要系统日历权限", Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.READ_CALENDAR);
    }

    /**
     * No permission is requested here. Any exception, such as a refused query, is caught and
     * printed, and the rows collected so far are returned, which may be an empty map.
     */
    public static Map<Long, JSONObject> getEventList(BaseActivity activity){
        Map<Long, JSONObject> list = new HashMap<>();
        try {
            // 读事件信息
            String[] projection =
                    new String[] {
                            CalendarContract.Events._ID,
                            CalendarContract.Events.CALENDAR_ID,
                            CalendarContract.Events.TITLE,
                            CalendarContract.Events.ORIGINAL_ID,
                            CalendarContract.Events.DELETED,
                    };
            ContentResolver cr = activity.getContentResolver();
            Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, projection, CalendarContract.Events.CALENDAR_ID + "=1 and " + CalendarContract.Events.DELETED + "=0", null, null);
            while (cur.moveToNext()) {
                JSONObject jobj = new JSONObject();
                jobj.put("_id", cur.getLong(cur.getColumnIndex(CalendarContract.Events._ID)));
                jobj.put("title", cur.getString(cur.getColumnIndex(CalendarContract.Events.TITLE)));
                jobj.put("original_id", cur.getLong(cur.getColumnIndex(CalendarContract.Events.ORIGINAL_ID)));
                list.put(jobj.getLongValue("original_id"), jobj);
            }
            Log.d(CalendarUtil.class.getSimpleName(), JSON.toJSONString(list, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Asks for WRITE_CALENDAR, then for user confirmation, then deletes the event by its row id.
     * The row count is only logged; every confirmed delete shows the success toast and calls
     * onDelete.
     */
    public static void deleteEvent(BaseActivity activity, long eventId, DeleteListener listener){
        activity.needPermissions(new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                DialogUtil.confirm(activity, "是否要删除提醒?", new DialogUtil.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean ok) {
                        if(ok == true) {
                            ContentResolver cr = activity.getContentResolver();
                            ContentValues values = new ContentValues();
                            Uri deleteUri = null;
                            deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                            int rows = activity.getContentResolver().delete(deleteUri, null, null);
                            Log.d(CalendarUtil.class.getSimpleName(), "删除提醒: eventId=" + eventId + ", rows = " + rows);
                            Toast.makeText(activity, "删除提醒成功", Toast.LENGTH_SHORT).show();
                            listener.onDelete();
                        }
                    }
                });
            }
            @Override
            public void onPermissionFail() {
                Toast.makeText(activity, "删除提醒需要系统日历权限", Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Receives the events keyed by ORIGINAL_ID, each as a JSON object with "_id", "title" and
     * "original_id".
     */
    public interface QueryListener {
        void onQuery(Map<Long, JSONObject> list);
    }

    public interface DeleteListener {
        void onDelete();
    }

}
