/*
 * Shows a paged list of contest entries, topped by a header row of featured users, loaded from
 * /act/show/list/v1. Pull-to-refresh clears the adapter and restarts from index zero. Scrolling to
 * the bottom requests the next page with the cursor saved from the previous response. Tapping an
 * entry or a header slot opens its detail page, and an empty header slot opens the entry creation
 * screen.
 */
package com.obratra.active;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.webapp.Webapp;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;

/**
 * 参赛作品列表
 */
public class ActiveShowActivity extends BaseActivity {

  private JSwipeListView list;
  /**
   * Paging cursor sent as nextIndex; reset to 0 on refresh and replaced by the server's nextIndex
   * after each successful load.
   */
  private long nextIndex;

  public static void startActivity(Context activity) {
    activity.startActivity(new Intent(activity, ActiveShowActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.active_show);

    list = getView(R.id.list, JSwipeListView.class);

    list.getListView().setDivider(getResources().getDrawable(R.color.gray_3));
    list.getListView().setDividerHeight(PixUtil.dip2px(this, 8));
    list.getListView().setScrollOptimize(true);

    list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
      @Override
      public void onPullRefresh() {
        getData(true);
      }

      @Override
      public void onScrollBottom() {
        getData(false);
      }

      @Override
      public void onItemClick(View item, JSONObject data, int index) {
        Webapp.openProjectShowInfo(ActiveShowActivity.this, data.getString("showId"), index);
      }

      @Override
      public void onItemPartClick(View item, JSONObject data, int index) {
        // The tapped header view is found by its position among its LinearLayout siblings, so the
        // third child reads key showId2; an absent key yields 0 and leads to the create screen.
        int position = ((LinearLayout) item.getParent()).indexOfChild(item);
        long showId = data.getLongValue("showId" + position);

        if (showId > 0) {
          Webapp.openProjectShowInfo(ActiveShowActivity.this, showId + "", -1);
        } else {
          ActiveShowCreateActivity.startActivity(ActiveShowActivity.this);
        }
      }
    });

    getData(true);
  }

  private void getData(boolean isRefresh) {
    list.showLoading();

    // Clearing before the request lets the success handler see an empty adapter and rebuild the
    // header row.
    if (isRefresh) {
      list.getAdapter().clear(true);
      nextIndex = 0;
    }

    JSONObject data = new JSONObject();
    data.put("nextIndex", nextIndex);

    RequestConfig config = new RequestConfig();
    config.cache = true;
    config.setLoadingView(list);

    Http.request(this, "/act/show/list/v1", data, config, new Response() {
      @Override
      public void onSuccess(JSONObject data, String msg) {
        // An empty adapter marks the first page, so the header is added once per refresh, ahead of
        // that page's entries.
        if (list.getAdapter().isEmpty()) {
          JSONObject headerData = new JSONObject();
          // Each header slot gets a fifth of the screen width, e.g. 216 px on a 1080 px screen.
          headerData.put("width", ScreenUtil.getScreenSize(ActiveShowActivity.this)[0] / 5);

          JSONArray userArray = data.getJSONArray("userArray");
          for (int i = 0; i < userArray.size(); i++) {
            JSONObject userInfo = userArray.getJSONObject(i);
            // Users are flattened into indexed keys (has0, nickName0, showId0, ...) so one layout
            // can bind each slot by its suffix.
            headerData.put("has" + i, true);
            headerData.put("smallHeadUrl" + i, userInfo.getString("smallHeadUrl"));
            headerData.put("nickName" + i, userInfo.getString("nickName"));
            headerData.put("showId" + i, userInfo.getLongValue("showId"));
          }

          list.getAdapter().addItem(list.parse(headerData, R.layout.active_show_header), false);
        }

        JSONArray showArray = data.getJSONArray("showArray");
        for (int i = 0; i < showArray.size(); i++) {
          JSONObject obj = showArray.getJSONObject(i);
          list.getAdapter().addItem(list.parse(obj, R.layout.active_show_item), false);
        }

        list.getAdapter().notifyDataSetChanged();
        list.hideLoading();

        // Saved last so the next onScrollBottom call continues where this page ended.
        nextIndex = data.getLongValue("nextIndex");
      }
    });
  }
}
