/*
 * Shows a swipeable full-screen preview of a list of image paths above a strip of thumbnails for
 * the chosen ones, where the user can change the choice, edit a picture, attach a recording and
 * confirm. startActivity flattens the lists into extras and keeps the listener in a static field,
 * and onCreate rebuilds ImageItem objects from the paths and fills the strip from the chosen
 * positions. Each strip entry is a JSONObject with position, imageUrl and selected keys. Being in
 * the strip is what ok returns, while selected only marks the thumbnail of the page on screen.
 * Each page is a ViewPagerFrame fragment that shows one item's image and its audio panel.
 */
package com.obratra.app.comp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.jview.JAudioView;
import com.obratra.app.util.AudioService;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.common.util.ViewUtil;
import com.valretro.juicer.list.JEasyViewPager;
import com.valretro.juicer.view.JRecyclerView;

import java.util.LinkedList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePreviewActivity extends BaseActivity {

    /**
     * Positions are copied into an int[] because Intent extras take primitive arrays. Each
     * position must be a valid index into images, or onCreate throws.
     */
    public static void startActivity(BaseActivity activity, List<String> images, List<Integer> selectedPosition, int startIndex, ImageChooserActivity.Listener listener) {

        ImagePreviewActivity.listener = listener;

        int[] sp = new int[selectedPosition.size()];
        for (int i = 0; i < selectedPosition.size(); i++) {
            sp[i] = selectedPosition.get(i);
        }

        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        intent.putExtra("startIndex", startIndex);
        intent.putExtra("imageList", images.toArray(new String[images.size()]));
        intent.putExtra("selectedPosition", sp);
        activity.startActivity(intent);
    }

    private static ImageChooserActivity.Listener listener;
    /**
     * Rebuilt from the paths in onCreate. Edits and recordings change these objects in place, and
     * ok returns them.
     */
    private List<ImageChooserActivity.ImageItem> images = new LinkedList<>();
    private JEasyViewPager pager;
    private JRecyclerView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_image_preview);

        for (String url : getIntent().getStringArrayExtra("imageList")) {
            ImageChooserActivity.ImageItem item = new ImageChooserActivity.ImageItem();
            item.imageUrl = url;
            images.add(item);
        }

        // Every page starts as an empty fragment. Its content is only filled when onPageSelected
        // calls showImage.
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), images.size()) {
            @Override
            public Fragment getFragment(int position) {
                return ViewPagerFrame.newInstance();
            }

            @Override
            public void onPageSelected(int position, Fragment view) {

                // Stops any recording still playing from the page that was just left.
                AudioService.stop();
                ((ViewPagerFrame) view).showImage(images.get(position));

                // Marks the thumbnail that matches the page and checks the box only if the page is
                // in the strip. With strip positions 0, 3 and 5, page 3 highlights thumbnail 3 and
                // is checked, while page 4 highlights nothing and is unchecked.
                boolean checked = false;
                for (final JRecyclerView.ListItem listItem : indicator.getAdapter().getData()) {
                    if (listItem.viewData.getIntValue("position") == position) {
                        listItem.viewData.put("selected", true);
                        checked = true;
                    } else {
                        listItem.viewData.put("selected", false);
                    }
                }
                indicator.getAdapter().notifyDataSetChanged();

                // The title is 1-based: page index 2 of 5 images shows "3 / 5".
                getView(R.id.title, TextView.class).setText(position + 1 + " / " + images.size());
                getView(R.id.isSelected, CheckBox.class).setChecked(checked);
            }
        };
        // Two pages on each side of the current one stay alive, along with their fragments and
        // shown content.
        pager.getPager().setOffscreenPageLimit(2);

        int startIndex = getIntent().getIntExtra("startIndex", 0);

        indicator = getView(R.id.indicator, JRecyclerView.class);
        for (int position : getIntent().getIntArrayExtra("selectedPosition")) {

            JSONObject obj = new JSONObject();
            obj.put("position", position);
            obj.put("imageUrl", images.get(position).imageUrl);
            // The start page's thumbnail is highlighted at first, but only if that page is among
            // the chosen ones.
            obj.put("selected", position == startIndex);
            indicator.getAdapter().addItem(indicator.parse(obj, R.layout.common_image_preview_indicator), false);
        }
        // A single refresh after the loop redraws the whole strip once.
        indicator.getAdapter().notifyDataSetChanged();

        // Tapping a thumbnail jumps to its page without animation and moves the highlight onto it.
        indicator.setOnListClickListener(new JRecyclerView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject viewData, int position) {

                int viewPosition = viewData.getIntValue("position");

                pager.getPager().setCurrentItem(viewPosition, false);

                for (final JRecyclerView.ListItem listItem : indicator.getAdapter().getData()) {
                    listItem.viewData.put("selected", listItem.viewData.getIntValue("position") == viewPosition);
                }
                indicator.getAdapter().notifyDataSetChanged();
            }
        });

        // Runs last, once indicator is assigned and filled, because onPageSelected reads it.
        pager.getPager().setCurrentItem(getIntent().getIntExtra("startIndex", 0), false);
    }

    /**
     * The checkbox is toggled by hand, so its state before the tap decides the branch. Since
     * onPageSelected sets it from strip membership, only a page that is not yet in the strip gets
     * appended, and it becomes the only highlighted one.
     */
    public void check(View view) {

        getView(R.id.isSelected, CheckBox.class).toggle();
        boolean checked = getView(R.id.isSelected, CheckBox.class).isChecked();
        if (checked) {

            for (JRecyclerView.ListItem listItem : indicator.getAdapter().getData()) {
                listItem.viewData.put("selected", false);
            }
            indicator.getAdapter().notifyDataSetChanged();

            int position = pager.getPager().getCurrentItem();

            JSONObject obj = new JSONObject();
            obj.put("position", position);
            obj.put("imageUrl", images.get(position).imageUrl);
            obj.put("selected", true);

            indicator.getAdapter().addItem(indicator.parse(obj, R.layout.common_image_preview_indicator), true);
        } else {

            // Unchecking removes the highlighted thumbnail, which is the current page, and then
            // highlights the first one left. Strip 0, 3, 5 with 3 highlighted becomes 0, 5 with 0
            // highlighted. Breaking right after the removal stops the for-each from going on over
            // a list it has just changed.
            int i = 0;
            for (JRecyclerView.ListItem listItem : indicator.getAdapter().getData()) {
                if (listItem.viewData.getBooleanValue("selected")) {
                    indicator.getAdapter().removeItem(i, true);
                    if (!indicator.getAdapter().isEmpty()) {
                        indicator.getAdapter().getData().get(0).viewData.put("selected", true);
                        indicator.getAdapter().notifyDataSetChanged();
                    }
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Called when the photo is tapped. It only acts while the bars are visible: it hides them,
     * waits one second on a background task and fades them back in.
     */
    public void toggle() {

        final View tbar = getView(R.id.tbar);
        final View bbar = getView(R.id.bbar);
        if (tbar.getVisibility() == View.VISIBLE) {
            tbar.setVisibility(View.GONE);
            bbar.setVisibility(View.GONE);

            // 隐藏一秒后再淡入
            TaskUtil.execute(this, new TaskUtil.TaskListener() {
                @Override
                public Object doInBackground(TaskUtil.CommonTask commonTask) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Object result) {
                    ViewUtil.fadeIn(tbar);
                    ViewUtil.fadeIn(bbar);
                }
            });
        }
    }

    /**
     * Items come back in strip order, not page order, so a strip of 5, 0 returns item 5 first. The
     * static listener must still be the one set by startActivity.
     */
    public void ok(View view) {

        List<ImageChooserActivity.ImageItem> selectedItems = new LinkedList<>();
        for (JRecyclerView.ListItem listItem : indicator.getAdapter().getData()) {
            int position = listItem.viewData.getIntValue("position");
            selectedItems.add(images.get(position));
        }
        listener.onSelected(selectedItems);
        finish();
    }

    /**
     * Opens the editor on the current page's image with the record button hidden. Only the edited
     * path is copied back, and the page's fragment is redrawn with it.
     */
    public void edit(View view) {

        final int position = pager.getPager().getCurrentItem();
        final ImageChooserActivity.ImageItem currImageItem = images.get(position);
        ImageEditActivity.startActivity(this, currImageItem.imageUrl, false, new ImageEditActivity.Listener() {
            @Override
            public void onEditFinish(ImageChooserActivity.ImageItem imageItem) {
                currImageItem.imageUrl = imageItem.imageUrl;
                ((ViewPagerFrame) pager.getAdapter().getItem(position)).showImage(currImageItem);
            }
        });
    }

    /**
     * The recording goes to whichever page is current when recording ends, replacing any earlier
     * one on that item.
     */
    public void record(View view) {

        new AudioDialog(this).show(new AudioDialog.Listener() {
            @Override
            public void onRecorded(String localFile, String ossKey, int millisecond) {

                int position = pager.getPager().getCurrentItem();
                ImageChooserActivity.ImageItem currImageItem = images.get(position);
                currImageItem.audioUrl = localFile;
                currImageItem.audioOssKey = ossKey;
                currImageItem.audioMillisecond = millisecond;

                ((ViewPagerFrame) pager.getAdapter().getItem(position)).showImage(currImageItem);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is kept across a configuration-change destroy and dropped only on a real
        // finish.
        if (isFinishing()) {
            listener = null;
        }
    }

    /**
     * Pages get an empty arguments bundle. showImage may only run after onCreateView, because it
     * uses the views bound there.
     */
    public static class ViewPagerFrame extends android.support.v4.app.Fragment {

        public static android.support.v4.app.Fragment newInstance() {

            android.support.v4.app.Fragment frag = new ViewPagerFrame();
            frag.setArguments(new Bundle());
            return frag;
        }

        private PhotoView image;
        private View audioPanel;
        private JAudioView audio;
        private View delete;
        private ImageChooserActivity.ImageItem imageItem;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.common_image_preview_item, container, false);

            image = (PhotoView) view.findViewById(R.id.image);
            audioPanel = view.findViewById(R.id.audiopanel);
            audio = (JAudioView) view.findViewById(R.id.audio);
            delete = view.findViewById(R.id.delete);

            // A single tap on the photo toggles the bars. The null check skips the tap when the
            // fragment is no longer attached to an activity.
            image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    ImagePreviewActivity activity = (ImagePreviewActivity) getActivity();
                    if (activity != null) {
                        activity.toggle();
                    }
                }

                public void onOutsidePhotoTap() {

                }
            });

            // Clears the audio fields on the shared item itself, so ok and the other pages see the
            // removal, then redraws to hide the panel.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageItem.audioMillisecond = 0;
                    imageItem.audioOssKey = null;
                    imageItem.audioUrl = null;
                    showImage(imageItem);
                }
            });

            return view;
        }

        public void showImage(ImageChooserActivity.ImageItem imageItem) {

            // Remembered so that the delete button acts on the item currently shown.
            this.imageItem = imageItem;

            // Loading through the application context ties the Glide request to the application's
            // lifecycle rather than the fragment's.
            Glide.with(getContext().getApplicationContext()).load(imageItem.imageUrl).into(image);

            // The panel is shown only when a recording path is present, and the stored duration is
            // passed to the audio view along with it.
            if (StringUtil.isEmpty(imageItem.audioUrl)) {
                audioPanel.setVisibility(View.GONE);
            } else {
                audioPanel.setVisibility(View.VISIBLE);
                audio.setAudio(imageItem.audioUrl, imageItem.audioMillisecond);
            }
        }
    }
}
