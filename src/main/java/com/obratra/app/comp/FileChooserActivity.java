/*
 * A document picker that lists device files from the media store in four tabs (Word, Excel, PDF,
 * DWG), each a FileChooserFragment running its own filtered query. Tapping one row returns it at
 * once. A long press switches every tab into multi-select, where taps toggle rows and the ok
 * button gathers selections from all tabs. Results go to a static Listener set by startActivity,
 * which is cleared after delivery or when the activity finishes. The search button hands off to
 * FileSearchActivity and forwards its single pick through the same listener.
 */
package com.obratra.app.comp;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.valretro.juicer.view.JListView;
import com.viewpagerindicator.PageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

public class FileChooserActivity extends BaseActivity {

    public interface Listener {
        public void onSelected(String[] fileUrls);
    }

    /**
     * Static because the caller's callback cannot travel in the Intent. It is shared by the
     * activity and its fragments, and set to null once a result is delivered.
     */
    private static Listener listener;
    private JEasyViewPager pager;
    /**
     * True while multi-select is on; the back key and the ok button's visibility follow it.
     */
    private boolean mulMode = false;

    /**
     * The listener is stored and the activity started only after storage permission is granted. On
     * denial only a toast is shown.
     */
    public static void startActivity(final BaseActivity activity, final Listener listener) {
        PermissionUtil.requestExternalStorage(activity, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                FileChooserActivity.listener = listener;
                Intent intent = new Intent(activity, FileChooserActivity.class);
                activity.startActivity(intent);
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(activity, "读取文件需要系统权限", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_file_chooser);

        // Four pages. getFragment builds each page from the matching entry in querys, so positions
        // 0 through 3 map to doc/docx, xls/xlsx, pdf and dwg.
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 4) {
            @Override
            public Fragment getFragment(int position) {
                // Raw selection clauses on the file path; for example, a path ending in
                // report.docx matches entry 0. No arguments are bound, so each string is the whole
                // SQL LIKE condition.
                String[] querys = new String[]{
                        MediaStore.Files.FileColumns.DATA + " like '%.doc' or " + MediaStore.Files.FileColumns.DATA + " like '%.docx'",
                        MediaStore.Files.FileColumns.DATA + " like '%.xls' or " + MediaStore.Files.FileColumns.DATA + " like '%.xlsx'",
                        MediaStore.Files.FileColumns.DATA + " like '%.pdf'",
                        MediaStore.Files.FileColumns.DATA + " like '%.dwg'"
                };
                return FileChooserFragment.newInstance(querys[position]);
            }
        };
        getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());
    }

    /**
     * The tab buttons are the children of one LinearLayout, and a button's index among its
     * siblings is the page number. For example, the third child selects page 2, with no scroll
     * animation.
     */
    public void tab(View view) {
        LinearLayout tabs = (LinearLayout) view.getParent();
        int index = tabs.indexOfChild(view);
        pager.getPager().setCurrentItem(index, false);
    }

    /**
     * FileSearchActivity keeps its own listener. This one closes the chooser and passes the single
     * path on as a one-element array.
     */
    public void search(View view) {
        FileSearchActivity.startActivity(this, new FileSearchActivity.Listener() {
            @Override
            public void onSelected(String fileUrl) {
                FileChooserActivity.this.finish();
                listener.onSelected(new String[]{fileUrl});
                listener = null;
            }
        });
    }

    /**
     * Pushes the mode into every page through the adapter so all tabs switch together; refreshMode
     * also clears each page's selections. The ok button shows only in multi-select.
     */
    public void setSelectMode(boolean mulMode) {
        this.mulMode = mulMode;

        FileChooserFragment fragment = null;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            fragment = (FileChooserFragment) pager.getAdapter().getItem(i);
            fragment.refreshMode(mulMode);
        }

        getView(R.id.ok).setVisibility(mulMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Collects checked paths from all pages in page order.
     */
    public void ok(View view) {
        FileChooserFragment fragment = null;
        List<String> selectedFiles = new LinkedList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            fragment = (FileChooserFragment) pager.getAdapter().getItem(i);
            selectedFiles.addAll(fragment.getSelectedFiles());
        }

        // The chooser closes even when nothing was checked. In that case the listener is not
        // called, and onDestroy drops it because the activity is finishing.
        finish();
        if (!selectedFiles.isEmpty()) {
            listener.onSelected(selectedFiles.toArray(new String[selectedFiles.size()]));
            listener = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select, clearing selections, and only closes the activity when
        // it is already in single mode.
        if (mulMode) {
            setSelectMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener only on a real finish, so a recreation such as a rotation keeps the
        // pending callback.
        if (isFinishing()) {
            listener = null;
        }
    }

    /**
     * One tab's list. Each row is a JSON object with fileurl, filename, mul and selected keys; mul
     * mirrors the current mode for the row layout, and selected holds the toggle.
     */
    public static class FileChooserFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

        private String query;
        private ViewModel vm;
        /**
         * Column order matters: index 1 (TITLE) is the sort key and the source of the display
         * name, and index 3 (DATA) is the path returned to the caller.
         */
        private final String[] FILE_PROJECTION = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATA};
        private JSwipeListView list;
        private boolean mulMode = false;

        /**
         * The empty public constructor lets the framework recreate the fragment; the query arrives
         * through the arguments bundle set in newInstance.
         */
        public FileChooserFragment() {
        }

        public static Fragment newInstance(String query) {
            Fragment fragment = new FileChooserFragment();
            Bundle args = new Bundle();
            args.putString("query", query);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Called by the activity. It reads list, so onCreateView must already have run for this
         * page.
         */
        public void refreshMode(boolean mulMode) {
            this.mulMode = mulMode;
            for (JListView.ListItem item : list.getAdapter().getData()) {
                item.viewData.put("mul", mulMode);
                item.viewData.put("selected", false);
            }
            list.getAdapter().notifyDataSetChanged();
        }

        /**
         * Returns the paths of rows whose selected flag is true, or an empty list if none were
         * toggled.
         */
        public List<String> getSelectedFiles() {
            List<String> selectedFiles = new LinkedList<>();
            for (JListView.ListItem item : list.getAdapter().getData()) {
                if (item.viewData.getBooleanValue("selected")) {
                    selectedFiles.add(item.viewData.getString("fileurl"));
                }
            }
            return selectedFiles;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            query = getArguments().getString("query");
            vm = new ViewModel(inflater.getContext(), R.layout.common_file_chooser_frame);
            list = vm.getView(R.id.list, JSwipeListView.class);

            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
                @Override
                public void onItemClick(View view, JSONObject data, int position) {
                    // In multi-select a tap flips the row's flag in place and redraws. Otherwise
                    // it finishes the host activity and returns this one path.
                    if (mulMode) {
                        data.put("selected", !data.getBooleanValue("selected"));
                        list.getAdapter().notifyDataSetChanged();
                    } else {
                        ((FileChooserActivity) getContext()).finish();
                        String fileUrl = data.getString("fileurl");
                        listener.onSelected(new String[]{fileUrl});
                        listener = null;
                    }
                }

                @Override
                public void onItemLongClick(View view, JSONObject data, int position) {
                    ((FileChooserActivity) getActivity()).setSelectMode(true);
                }

                @Override
                public void onPullRefresh() {
                    getData(true);
                }
            });

            getData(false);
            return vm.getRootView();
        }

        public void getData(boolean showLoading) {
            // Shows the spinner and empties the list before reloading. restartLoader with id 0
            // discards any earlier result, so the list is rebuilt from a fresh query.
            list.showLoading();
            list.getAdapter().clear(true);
            getLoaderManager().restartLoader(0, null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            Uri uri = MediaStore.Files.getContentUri("external");
            // Queries the external files collection with this page's selection, sorted by title
            // ascending.
            return new CursorLoader(getContext(), uri, FILE_PROJECTION, query, null, FILE_PROJECTION[1] + " ASC ");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            JSONObject data = null;
            // A null or empty cursor skips the loop but still reaches the notify and hideLoading
            // below, leaving an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    try {
                        // Each row is built inside its own try, so a bad row is skipped instead of
                        // ending the loop; getColumnIndexOrThrow throws if a column is absent.
                        String fileurl = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[3]));
                        data = new JSONObject();
                        data.put("fileurl", fileurl);
                        data.put("mul", mulMode);
                        data.put("selected", false);

                        try {
                            // Titles are URL-decoded; for example, my%20plan becomes my plan. A
                            // malformed escape throws IllegalArgumentException, which the outer
                            // catch handles, so that row is skipped.
                            String filename = URLDecoder.decode(cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[1])), "utf-8");
                            data.put("filename", filename);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Rows are added without notifying; the single notifyDataSetChanged after
                        // the loop redraws the whole batch.
                        list.getAdapter().addItem(list.parse(data, R.layout.common_file_chooser_frame_item), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            list.getAdapter().notifyDataSetChanged();
            list.hideLoading();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {

        }

    }

}
