/*
 * Lists a project's notes in a swipe list loaded from the server in pages of twenty, picking each
 * row's layout by note type and by whether its index within the page is even or odd. onCreate sets
 * up the list callbacks: a tap opens the note, pull-to-refresh reloads from the start, and
 * reaching the bottom fetches the next page. getData does both the reload and the append. It
 * shares the nextIndex cursor and pageSize with those callbacks. A ListRefresh event also triggers
 * a full reload.
 */
package com.obratra.project.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.WebActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;

public class NoteListActivity extends BaseActivity {

    protected static final String tag = NoteListActivity.class.getName();

    /**
     * Caller passes the project; onCreate reads it back from the "projectId" extra.
     */
    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, NoteListActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    private long projectId;

    private JSwipeListView list;

    /**
     * Paging cursor sent to the server; after each response it holds the server's next index for a
     * full page, or 0 when the page came back short, which also stops bottom-scroll loading.
     */
    private long nextIndex = 0;
    /**
     * Sent as nextSize and compared with the returned list length to decide whether another page
     * exists.
     */
    private int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p_note_list);

        // A missing extra yields 0, which is still sent as the projectId.
        projectId = getIntent().getLongExtra("projectId", 0);

        list = getView(R.id.list, JSwipeListView.class);
        list.getListView().setDividerHeight(0);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                NoteInfoActivity.startActivity(NoteListActivity.this, data.getLongValue("noteId"));
            }

            @Override
            public void onPullRefresh() {
                getData(true);
            }

            @Override
            public void onScrollBottom() {
                // nextIndex is 0 both before the first response and after a short last page, so no
                // request is made in either case.
                if(nextIndex > 0) {
                    getData(false);
                }
            }
        });

        // First load appends without clearing; nextIndex is still 0, so it fetches from the start.
        getData(false);

        // Any posted ListRefresh event reloads the list from the first page, dropping the current
        // rows.
        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object object) {
                getData(true);
            }
        });

    }

    public void help(View view) {
        WebActivity.startActivity(this, "http://www.help-docs.example/tutorial/index-app-note.html");
    }

    public void create(View view) {
        NoteCreateActivity.startActivity(this, projectId);
    }

    private void getData(final boolean clear) {
        // With clear true, the cursor and adapter are reset before the request, so a refresh
        // replaces the rows instead of appending to them.
        list.showLoading();
        if(clear) {
            nextIndex = 0;
            list.getAdapter().clear(true);
        }

        JSONObject data = new JSONObject();
        data.put("projectId", projectId);
        data.put("nextIndex", nextIndex);
        data.put("nextSize", pageSize);

        RequestConfig config = new RequestConfig();
        // The list is passed as the loading view; onSuccess also calls hideLoading itself.
        config.cache = true;
        config.setLoadingView(list);

        Http.request(this, "/project/user/note/list/v1", data, config, new Response() {
            @Override
            public void onSuccess(JSONObject object, String url) {
                JSONArray array = object.getJSONArray("list");

                // Parity uses i within this page only, but full pages hold 20 items, so row 20 of
                // the list starts the next page at i = 0 and stays on the left layout. Items whose
                // content.type is not text, img or media add no row but still count toward i and
                // array.size().
                for (int i = 0; i < array.size(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // createTime is replaced by its formatted string before binding, e.g. a
                    // millisecond value becomes "yyyy-MM-dd HH:mm".
                    item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    // hasSummary is true only when content.text is non-empty.
                    item.put("hasSummary", !StringUtil.isEmpty(item.getJSONObject("content").getString("text")));
                    // The bound readState is the negation of the server's value.
                    item.put("readState", !item.getBooleanValue("readState"));

                    // even rows use the left layouts, odd rows the right ones
                    if (i % 2 == 0) {
                        switch (item.getJSONObject("content").getString("type")) {
                            case "text":
                                list.getAdapter().addItem(list.parse(item, R.layout.p_note_list_item_text_left), false);
                                break;
                            case "img":
                                list.getAdapter().addItem(list.parse(item, R.layout.p_note_list_item_image_left), false);
                                break;
                            case "media":
                                list.getAdapter().addItem(list.parse(item, R.layout.p_note_list_item_video_left), false);
                                break;
                            default:
                                break;
                        }

                    } else {
                        switch (item.getJSONObject("content").getString("type")) {
                            case "text":
                                list.getAdapter().addItem(list.parse(item, R.layout.p_note_list_item_text_right), false);
                                break;
                            case "img":
                                list.getAdapter().addItem(list.parse(item, R.layout.p_note_list_item_image_right), false);
                                break;
                            case "media":
                                list.getAdapter().addItem(list.parse(item, R.layout.p_note_list_item_video_right), false);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Rows are added with false inside the loop, and the adapter is notified once
                // after the whole page.
                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();

                // With 20 items and a server nextIndex of 40, the next scroll sends 40. With 7
                // items, nextIndex becomes 0 and paging ends.
                nextIndex = array.size() == pageSize ? nextIndex = object.getIntValue("nextIndex") : 0;
            }
        });
    }

}
