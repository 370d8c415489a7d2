/*
 * Searches media-store files for a keyword anywhere in the file path and returns the path the user
 * taps to a static Listener. search checks the keyword and restarts the loader. onCreateLoader
 * reads the keyword from the field again, so the query uses the text present when loading starts.
 * Results are sorted by title, and an empty result shows a toast.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.view.JListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileSearchActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface Listener {
        void onSelected(String fileUrl);
    }

    /**
     * Static because the callback cannot be put in the Intent. startActivity sets it, and it is
     * cleared after a pick or when the activity finishes.
     */
    private static Listener listener;
    private final String[] FILE_PROJECTION = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATA};
    private JListView list;

    public static void startActivity(Context context, Listener listener) {
        FileSearchActivity.listener = listener;
        Intent intent = new Intent(context, FileSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_file_search);
        list = getView(R.id.list, JListView.class);
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                // Finishes first, then reports the row's fileUrl key and drops the listener.
                finish();
                listener.onSelected(data.getString("fileUrl"));
                listener = null;
            }
        });
    }

    public void search(View view) {
        String query = getView(R.id.searchContent, EditText.class).getText().toString().trim();
        // A blank or whitespace-only keyword is ignored, and the current results stay on screen.
        if (StringUtil.isEmpty(query)) {
            return;
        }

        list.getAdapter().clear(true);
        getView(R.id.loading, LoadingLayout.class).showLoading();

        // Restarting loader 0 drops the previous search's cursor and calls onCreateLoader again.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String keyword = getView(R.id.searchContent, EditText.class).getText().toString().trim();
        // The keyword is passed as a bound argument wrapped in wildcards; for example, plan
        // becomes %plan% and matches /docs/planning.pdf.
        String query = MediaStore.Files.FileColumns.DATA + " like ?";
        String[] queryArgs = new String[]{"%" + keyword + "%"};

        Uri uri = MediaStore.Files.getContentUri("external");
        return new CursorLoader(this, uri, FILE_PROJECTION, query, queryArgs, FILE_PROJECTION[1] + " ASC ");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        getView(R.id.loading, LoadingLayout.class).hideLoading();

        JSONObject data = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                try {
                    // Each row is parsed inside its own try, so a row with a missing column or a
                    // malformed escape in its title is skipped and the rest still load.
                    String fileurl = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[3]));
                    data = new JSONObject();
                    data.put("fileUrl", fileurl);

                    try {
                        String filename = URLDecoder.decode(cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[1])), "utf-8");
                        data.put("filename", filename);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    list.getAdapter().addItem(list.parse(data, R.layout.common_file_search_item), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        list.getAdapter().notifyDataSetChanged();

        // Checked after the whole batch is added, so the toast appears when nothing matched or
        // every row failed to parse.
        if (list.getAdapter().getData().isEmpty()) {
            Toast.makeText(this, "找不到搜索结果", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish clears the listener; a configuration change keeps it for the
        // recreated activity.
        if (isFinishing()) {
            listener = null;
        }
    }
}
