/*
 * Shows a three-page image intro once and reports completion through a static Listener.
 * startActivity either calls the listener at once, when the skip flag is already stored, or opens
 * the pager. Tapping start on the last page stores the flag and calls the listener. The activity
 * does not finish itself here, and it ignores the back key and swipe-back.
 */
package com.obratra.im.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.ImageUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.ViewUtil;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

/**
 * 闪屏页
 */
public class FlashActivity extends BaseActivity {

    /** 闪页结束监听器 */
    public static interface Listener {

        public void onFinished();
    }

    /**
     * Stored key for the skip flag, prefixed with the class name. Once it holds true, later calls
     * to startActivity skip the screen entirely.
     */
    private static final String CacheKey_SkipFlash = FlashActivity.class.getName() + ".SkipFlash";

    public static void startActivity(Context context, Listener listener) {
        // The listener is held statically so the activity can reach it; it is cleared when
        // the screen finishes, and kept while it is only recreated.
        FlashActivity.listener = listener;

        // When skipped, onFinished runs on the caller's thread before this method returns, and no
        // activity is started.
        if (KeyValueUtil.getBoolean(CacheKey_SkipFlash, false)) {
            listener.onFinished();
        } else {
            context.startActivity(new Intent(context, FlashActivity.class));
        }
    }

    private static Listener listener;

    private JEasyViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.flash);
        setSwipeBackEnable(false);

        // 3 is the page count. getFragment indexes imageResIds by position, so the count must
        // match the array length.
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 3) {
            public Fragment getFragment(int position) {
                int[] imageResIds = new int[] {
                        R.drawable.flash_1,
                        R.drawable.flash_2,
                        R.drawable.flash_3};
                return FlashFragment.newInstance(imageResIds[position]);
            }

            public void onPageSelected(int position, Fragment fragment) {
                // Position 2 is the last of the three pages, so the start button shows only there
                // and hides again if the user pages back.
                if (position == 2) {
                    getView(R.id.start).setVisibility(View.VISIBLE);
                } else {
                    getView(R.id.start).setVisibility(View.GONE);
                }
            }
        };
        getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());
    }

    /**
     * Stores the flag before the callback so later launches skip the intro. Closing this screen is
     * left to the listener.
     */
    public void start(View view) {
        KeyValueUtil.put(CacheKey_SkipFlash, true);
        listener.onFinished(); // 回调结束
    }

    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            listener = null;
        }
    }

    /** 不允许按退出键 */
    public void onBackPressed() {
    }

    /**
     * 单页Fragment
     */
    public static class FlashFragment extends Fragment {

        /**
         * The image id travels in the fragment arguments, so it is still there when the system
         * recreates the fragment.
         */
        public static Fragment newInstance(int imageResId) {
            FlashFragment fragment = new FlashFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("imageResId", imageResId);
            fragment.setArguments(bundle);

            return fragment;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated flash_item root is cast to ImageView, so that layout's root must be an
            // ImageView. The bitmap is loaded through ImageUtil.readBitMap from the resource id in
            // the arguments.
            int imageResId = getArguments().getInt("imageResId", 0);

            ImageView imageView = (ImageView) ViewUtil.inflate(getContext(), R.layout.flash_item);
            imageView.setImageBitmap(ImageUtil.readBitMap(getContext(), imageResId));

            return imageView;
        }
    }
}
