/*
 * Base activity for a two-page screen: a subclass supplies a ViewPager, and initDetail fills it
 * with fragments whose empty LinearLayout containers are handed to onFirstViewCreate and
 * onSecondViewCreate. Page switching, back handling and the swipe-back mode all follow the pager's
 * current item, 0 for the first page and 1 for the second. initDetail must run before any other
 * method here, since they all read the pager it creates.
 */
package com.obratra.app.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valretro.juicer.list.JEasyViewPager;

public abstract class DoubleActivity extends BaseActivity {

    private JEasyViewPager pager;

    /**
     * true selects page 0 and false selects page 1, with a smooth scroll.
     */
    public void setCurrView(boolean first) {
        pager.getPager().setCurrentItem(first ? 0 : 1, true);
    }

    @Override
    public void onBackPressed() {
        // On the second page, back returns to the first page instead of leaving the activity.
        if (pager.getPager().getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            setCurrView(true);
        }
    }

    protected void initDetail() {
        // Called by subclasses once getViewPager can return the view from their layout; until then
        // pager is null.
        pager = new JEasyViewPager(getViewPager(), 2) {
            @Override
            public Fragment getFragment(int position) {
                return ViewPagerFrame.newInstance(position);
            }

            @Override
            public void onPageSelected(int position, Fragment fragment) {
                // swipe-back only from the first page
                if (position == 0) {
                    getSwipeBackLayout().setSwipeMode(DoubleActivity.this, 1);
                    setSwipeBackEnable(true);
                } else {
                    getSwipeBackLayout().setSwipeMode(DoubleActivity.this, 49);
                    setSwipeBackEnable(false);
                }
            }
        };
        pager.getPager().setCurrentItem(0);
    }

    public abstract ViewPager getViewPager();

    public LinearLayout getFirstView() {
        // Returns the frame's contentView, which stays null until that frame's onCreateView has
        // run; the cast assumes the adapter holds ViewPagerFrame items.
        ViewPagerFrame frame = (ViewPagerFrame) pager.getAdapter().getItem(0);
        return frame.getView();
    }

    public LinearLayout getSecondView() {
        ViewPagerFrame frame = (ViewPagerFrame) pager.getAdapter().getItem(1);
        return frame.getView();
    }

    /**
     * Index 0 yields the first view and any other index yields the second.
     */
    public View getCurrView() {
        if (pager.getPager().getCurrentItem() == 0) {
            return getFirstView();
        } else {
            return getSecondView();
        }
    }

    public int getCurrViewIndex() {
        return pager.getPager().getCurrentItem();
    }

    public abstract void onFirstViewCreate(LinearLayout mainView);

    public abstract void onSecondViewCreate(LinearLayout detailView);

    public static class ViewPagerFrame extends Fragment {

        private LinearLayout contentView;
        private int position;

        /**
         * The position goes into the arguments bundle, which Android restores when it recreates
         * the fragment, so onCreateView can still read it then.
         */
        public static Fragment newInstance(int position) {
            ViewPagerFrame f = new ViewPagerFrame();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.position = getArguments().getInt("position");
            // The cast requires the hosting activity to be a DoubleActivity subclass; any other
            // host throws ClassCastException.
            DoubleActivity activity = (DoubleActivity) getActivity();
            this.contentView = new LinearLayout(activity);
            if (position == 0) {
                activity.onFirstViewCreate(contentView);
            } else {
                activity.onSecondViewCreate(contentView);
            }
            return contentView;
        }

        @Override
        public LinearLayout getView() {
            return contentView;
        }
    }

}
