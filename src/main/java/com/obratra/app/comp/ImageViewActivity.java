/*
 * Shows a full-screen, swipeable viewer for a set of images, each optionally paired with an audio
 * clip, and lets the user save, share or edit the current image. startActivity builds one
 * ViewPagerFrame per item into static fields, together with the start page and, when a source view
 * is given, the thumbnail's screen rectangle. onCreate reads those fields to build the pager, and
 * each page change stops audio and loads the image, downloading remote files into a local cache
 * path first. When a rectangle is present, opening and closing use a scale animation from and back
 * to the thumbnail instead of the window transition. The static fields are cleared in onDestroy
 * only once the activity is finishing.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ImageChooserActivity.ImageItem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.util.AudioService;
import com.obratra.im.user.SystemShareActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.anim.Scale;
import com.valretro.common.util.AudioUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.SecurityUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.list.JEasyViewPager;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends BaseActivity {

    private static final String tag = ImageViewActivity.class.getSimpleName();

    /**
     * Static so startActivity can hand the fragments over without an Intent. They are kept while the
     * activity is only recreated (a turn of the device) and cleared once it finishes.
     */
    private static ViewPagerFrame[] pageFragments;
    /**
     * Screen rectangle of the view the viewer was opened from; non-null switches on the scale
     * animations, the transparent background and the tap-to-close-by-back behaviour.
     */
    private static Scale.ScaleScreenData scaleScreenData;
    /**
     * Page shown first, read once in onCreate.
     */
    private static int startIndex;

    private JEasyViewPager pager;
    private ProgressbarView progressbar;
    private TextView index;
    private ProgressBar audioProgressBar;
    /**
     * Lets the first image shown start its audio on its own; later pages need the play button.
     */
    private boolean isFirstTime = true;

    /**
     * Opens without a source view, so no scale animation is set up by this call.
     */
    public static void startActivity(Context context, ImageItem[] imageItems, int startIndex) {
        startActivity(context, null, imageItems, startIndex);
    }

    /**
     * Every ImageItem becomes one page fragment, in array order, so startIndex is an index into
     * imageItems.
     */
    public static void startActivity(Context context, View view, ImageItem[] imageItems, int startIndex) {
        if (view != null) {
            // 设置打开动画效果
            int[] loc = new int[2];
            // The view's on-screen position and measured size become the start frame of the
            // opening scale animation and the end frame of the closing one.
            view.getLocationOnScreen(loc);
            Scale.ScaleScreenData scaleScreenData = new Scale.ScaleScreenData();
            scaleScreenData.x = loc[0];
            scaleScreenData.y = loc[1];
            scaleScreenData.width = view.getMeasuredWidth();
            scaleScreenData.height = view.getMeasuredHeight();
            ImageViewActivity.scaleScreenData = scaleScreenData;
        }

        // 设置Fragment对象
        ImageViewActivity.pageFragments = new ViewPagerFrame[imageItems.length];
        int index = 0;
        for (ImageItem imageItem : imageItems) {
            ImageViewActivity.pageFragments[index] = (ViewPagerFrame) ViewPagerFrame.newInstance(imageItem.imageUrl, imageItem.audioUrl);
            index++;
        }

        ImageViewActivity.startIndex = startIndex;
        context.startActivity(new Intent(context, ImageViewActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the process was killed, the pages are gone, so the screen closes.
        if (pageFragments == null) {
            finish();
            return;
        }

        setTheme(R.style.TranslucentAppTheme);

        // 内容延伸到状态栏和导航栏下方
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (scaleScreenData != null) {
            // Turns off the system window transition and clears the background so only the scale
            // animation from the thumbnail is seen.
            overridePendingTransition(0, 0);
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#00000000"));
        }
        setContentView(R.layout.common_imageview);

        progressbar = (ProgressbarView) findViewById(R.id.progressbar);
        index = (TextView) findViewById(R.id.index);
        audioProgressBar = getView(R.id.audioProgressBar, ProgressBar.class);

        // Instantiate a ViewPager and a PagerAdapter.
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), pageFragments.length) {

            @Override
            public Fragment getFragment(int position) {
                return pageFragments[position];
            }

            @Override
            public void onPageSelected(int position, Fragment fragment) {
                // Audio belongs to one page, so any clip still playing is stopped and the progress
                // bar reset before the new page is set up.
                AudioService.stop();
                audioProgressBar.setProgress(0);
                // Shows a one-based counter, e.g. position 2 of 5 pages reads "3/5".
                index.setText((position + 1) + "/" + pageFragments.length);

                ViewPagerFrame pagerFragent = (ViewPagerFrame) fragment;
                if (StringUtil.isEmpty(pagerFragent.audioUrl)) {
                    getView(R.id.audioControl).setVisibility(View.GONE);
                } else {
                    getView(R.id.audioControl).setVisibility(View.VISIBLE);
                }

                // 显示图片
                showImage(pagerFragent.imageUrl, pagerFragent.image);
            }
        };
        // Keeps up to two pages on each side of the current one alive, so nearby fragments keep
        // their views while swiping.
        pager.getPager().setOffscreenPageLimit(2);
        pager.getPager().setCurrentItem(startIndex);

        // 开启动画
        if (scaleScreenData != null) {
            Scale.scaleToScreen(ImageViewActivity.this, scaleScreenData, getView(R.id.root), new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        }

    }

    /**
     * Remote URLs are mapped to a local cache file by Constants.url2LocalImgUrl; the image is
     * shown from that file, or downloaded there first and then shown by calling this method again.
     */
    private void showImage(final String url, final PhotoView photoView) {
        progressbar.setVisibility(View.GONE);
        if (url.startsWith("http")) {
            final String path = Constants.url2LocalImgUrl(this, url);
            final File file = new File(path);
            if (file.exists()) {
                Glide.with(getApplicationContext()).load(file).into(photoView);
                Log.d(tag, "展示图片: url=" + url);
                // Only the first image displayed from a cached remote file starts audio by itself;
                // playAudio returns at once when the current page has no audio.
                if (isFirstTime) {
                    isFirstTime = false;
                    playAudio(getView(R.id.playAudio));
                }
            } else {
                // The shared progress bar tracks the download; it was hidden at the top of this
                // method so a finished page does not keep it visible.
                DownloadUtil.download(this, url, path,
                        new DownloadUtil.DownloadListener() {
                            @Override
                            public void onStart() {
                                progressbar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onProgress(int progress) {
                                progressbar.setProgress(progress);
                            }

                            @Override
                            public void onComplete() {
                                progressbar.setVisibility(View.GONE);
                                // Re-entering showImage after the download finds the file now
                                // present and takes the display branch.
                                if (photoView != null)
                                    showImage(url, photoView);
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMessage) {
                                Toast.makeText(ImageViewActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                Log.d(tag, "下载图片: url=" + url);
            }
        } else {
            // Anything not starting with "http" is treated as a local file path and is only loaded
            // if that file exists; this branch never starts audio.
            if (new File(url).exists()) {
                Glide.with(getApplicationContext()).load(url).into(photoView);
                Log.d(tag, "展示图片: url=" + url);
            }
        }
    }

    /**
     * Toggles audio for the current page based on the button's label. A remote clip is first
     * downloaded to the cache, after which the label is put back to "播放" and the method calls
     * itself again to play it.
     */
    public void playAudio(final View view) {
        // Works on the page the pager currently shows, not on the page that owns the button.
        final ViewPagerFrame pagerFragent = (ViewPagerFrame) pager.getAdapter().getItem(pager.getPager().getCurrentItem());
        if (StringUtil.isEmpty(pagerFragent.audioUrl)) {
            return;
        }
        final TextView btn = (TextView) view;
        String text = btn.getText().toString();
        // The button's label is the play state: "播放" starts playback and switches the label to
        // "停止", any other label stops.
        if ("播放".equals(text)) {
            btn.setText("停止");
            if (pagerFragent.audioUrl.startsWith("http")) {
                final String path = Constants.url2LocalImgUrl(this, pagerFragent.audioUrl);
                if (new File(path).exists()) {
                    int[] size = ScreenUtil.getScreenSize(this);
                    int progressbarWidth = size[0] - PixUtil.dip2px(this, 56 + 80);
                    // Progress arrives through the listener and is posted to the UI thread through
                    // HandlerUtil before touching views.
                    AudioService.play(this, path, new AudioUtil.Listener() {
                        @Override
                        public void onPlaying() {
                        }

                        @Override
                        public void onPaused() {
                        }

                        @Override
                        public void onFinished() {
                        }

                        @Override
                        public void onTernimal() {
                        }

                        @Override
                        public void onPlayProgress(final int progress) {
                            HandlerUtil.updateUI(ImageViewActivity.this, new HandlerUtil.Handle() {
                                @Override
                                public void updateUI(Object... args) {
                                    // A progress of 0 leaves the bar as it is; at 100 or more the
                                    // label goes back to "播放" and the bar to 0, so the next press
                                    // plays again.
                                    if (progress > 0) {
                                        audioProgressBar.setProgress(progress);
                                    }
                                    if (progress >= 100) {
                                        btn.setText("播放");
                                        audioProgressBar.setProgress(0);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // The clip is cached at the same kind of local path used for images, so the
                    // next call finds it and plays from the file.
                    DownloadUtil.download(this, pagerFragent.audioUrl, path,
                            new DownloadUtil.DownloadListener() {
                                @Override
                                public void onStart() {
                                    progressbar.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onProgress(int progress) {
                                    progressbar.setProgress(progress);
                                }

                                @Override
                                public void onComplete() {
                                    progressbar.setVisibility(View.GONE);
                                    // The label is put back to "播放" before the recursive call
                                    // because the first pass already switched it to "停止"; without
                                    // this the second pass would stop instead of play.
                                    btn.setText("播放");
                                    playAudio(view);
                                }

                                @Override
                                public void onFailed(int errorCode, String errorMessage) {
                                    Toast.makeText(ImageViewActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            } else {
                // A non-http audio value is passed to AudioService as it is, with no existence
                // check.
                AudioService.play(this, pagerFragent.audioUrl, new AudioUtil.Listener() {
                    @Override
                    public void onPlaying() {
                    }

                    @Override
                    public void onPaused() {
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onTernimal() {
                    }

                    @Override
                    public void onPlayProgress(final int progress) {
                        HandlerUtil.updateUI(ImageViewActivity.this, new HandlerUtil.Handle() {
                            @Override
                            public void updateUI(Object... args) {
                                if (progress > 0) {
                                    audioProgressBar.setProgress(progress);
                                }
                                if (progress >= 100) {
                                    btn.setText("播放");
                                    audioProgressBar.setProgress(0);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // The reset is posted through HandlerUtil like the progress updates, so the label and
            // bar change on the UI thread.
            AudioService.stop();
            HandlerUtil.updateUI(ImageViewActivity.this, new HandlerUtil.Handle() {
                @Override
                public void updateUI(Object... args) {
                    btn.setText("播放");
                    audioProgressBar.setProgress(0);
                }
            });
        }
    }

    /**
     * Saving copies the cached file of the current page into the public image folder and needs the
     * storage permission first; nothing is downloaded here.
     */
    public void saveImage() {
        PermissionUtil.requestExternalStorage(ImageViewActivity.this, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                String url = pageFragments[pager.getPager().getCurrentItem()].imageUrl;
                String localPath = Constants.url2LocalImgUrl(ImageViewActivity.this, url);
                if (new File(localPath).exists()) {
                    try {
                        // The file name is the MD5 of the cache path, so saving the same image
                        // twice targets the same destination file.
                        String dest_path = Constants.getPublicImageDir() + SecurityUtil.md5(localPath) + ".jpg";
                        FileUtil.copyFile(localPath, dest_path, true);
                        Toast.makeText(ImageViewActivity.this, "成功保存到目录" + Constants.getPublicImageDir(), Toast.LENGTH_SHORT).show();
                        // Asks the media scanner to index the new file so it shows up in gallery
                        // apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dest_path)));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Toast.makeText(ImageViewActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ImageViewActivity.this, "图片未下载", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(ImageViewActivity.this, "保存图片需要系统存储权限", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sharing works only from the cached local copy; an image not yet downloaded just shows a
     * toast.
     */
    public void sendImage() {
        String url = pageFragments[pager.getPager().getCurrentItem()].imageUrl;
        String localPath = Constants.url2LocalImgUrl(this, url);
        if (new File(localPath).exists()) {
            SystemShareActivity.startImageActivity(this, localPath);
        } else {
            Toast.makeText(ImageViewActivity.this, "图片未下载", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The edited result is handed straight to the share screen rather than replacing the viewed
     * image.
     */
    public void editImage() {
        String url = pageFragments[pager.getPager().getCurrentItem()].imageUrl;
        String localPath = Constants.url2LocalImgUrl(this, url);
        if (new File(localPath).exists()) {
            ImageEditActivity.startActivity(this, localPath, true, new ImageEditActivity.Listener() {
                @Override
                public void onEditFinish(ImageItem editImageItem) {
                    SystemShareActivity.startImageActivity(ImageViewActivity.this, editImageItem.imageUrl);
                }
            });
        } else {
            Toast.makeText(ImageViewActivity.this, "图片未下载", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One pager page; it holds its image and audio URLs in its arguments and exposes them, with
     * its PhotoView, to the activity through the private fields.
     */
    public static class ViewPagerFrame extends Fragment {
        private String imageUrl;
        private String audioUrl;
        private PhotoView image;

        public static Fragment newInstance(String imageUrl, String audioUrl) {
            ViewPagerFrame fragment = new ViewPagerFrame();
            Bundle args = new Bundle();
            args.putString("imageUrl", imageUrl);
            args.putString("audioUrl", audioUrl);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The fields are filled only here, so they stay null until the fragment's view has
            // been created.
            imageUrl = getArguments().getString("imageUrl");
            audioUrl = getArguments().getString("audioUrl");
            View rootView = inflater.inflate(R.layout.common_imageview_frame, container, false);
            image = (PhotoView) rootView;
            // Allows zooming up to ten times the fitted size.
            image.setMaximumScale(10);
            image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    onOutsidePhotoTap();
                }

                public void onOutsidePhotoTap() {
                    // With a source rectangle, going through onBackPressed plays the shrink-back
                    // animation before closing; otherwise the screen closes directly.
                    if (scaleScreenData != null) {
                        ViewPagerFrame.this.getActivity().onBackPressed();
                    } else {
                        ViewPagerFrame.this.getActivity().finish();
                    }
                }
            });
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogUtil.list(ViewPagerFrame.this.getActivity(), "操作选择", new String[]{"发送给朋友", "编辑", "保存到手机"},
                            new DialogUtil.OnListSelectListener() {
                                @Override
                                public void onSelect(int which, String text) {
                                    ImageViewActivity imageViewActivity = (ImageViewActivity) ViewPagerFrame.this.getActivity();
                                    // Actions are chosen by label text, so the labels here must
                                    // match the array passed to the dialog.
                                    switch (text) {
                                        case "发送给朋友":
                                            imageViewActivity.sendImage();
                                            break;
                                        case "保存到手机":
                                            imageViewActivity.saveImage();
                                            break;
                                        case "编辑":
                                            imageViewActivity.editImage();
                                            break;
                                    }
                                }
                            }
                    );
                    return false;
                }
            });
            return rootView;
        }
    }

    @Override
    public void onBackPressed() {
        // Plays the scale animation back into the thumbnail's rectangle and finishes only when it
        // ends.
        if (scaleScreenData != null) {
            Scale.scaleFromScreen(ImageViewActivity.this, scaleScreenData,
                    getView(R.id.root), new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ImageViewActivity.this.finish();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Suppresses the system exit transition because the scale animation already played.
        if (scaleScreenData != null)
            overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy caused by recreation keeps the static pages and rectangle so the new instance
        // can rebuild; only a real finish clears them.
        if (isFinishing()) {
            pageFragments = null;
            scaleScreenData = null;
        }
        System.gc();
    }
}
