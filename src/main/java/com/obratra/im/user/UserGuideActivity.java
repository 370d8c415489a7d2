/*
 * Runs a full-screen paged walkthrough for creating a company or a project, chosen by the orgType
 * extra. onCreate builds a JSON list of pages, each holding an image resource, and the second page
 * also carries a set of steps, each with a caption and a top-mask height in dp. A JEasyViewPager
 * creates a FlashFragment per page. The next handler first walks the current page's steps, then
 * releases that page's image and moves on. After the last page it offers to open the manual in a
 * browser and closes, and swipe-back is disabled for this screen.
 */
package com.obratra.im.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ViewUtil;
import com.valretro.juicer.list.JEasyViewPager;

public class UserGuideActivity extends BaseActivity {

    public static void startActivity(Context from, String orgType) {
        Intent intent = new Intent(from, UserGuideActivity.class);
        intent.putExtra("orgType", orgType);
        from.startActivity(intent);
    }

    private JEasyViewPager pager;
    /**
     * One JSON object per page: img holds a drawable id and the optional set holds the ordered
     * steps; the pager size and the bounds in next come from its size.
     */
    private JSONArray guideData = new JSONArray();
    private String orgType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_guide);
        setSwipeBackEnable(false);

        orgType = getIntent().getStringExtra("orgType");
        // orgType must be non-null, because switching on a null String throws
        // NullPointerException; any value other than company or project leaves guideData empty and
        // the pager with no pages.
        switch (orgType) {
            case "company":
                JSONObject data = new JSONObject();
                data.put("img", R.drawable.user_guide_company_0);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_company_1);
                JSONArray set = new JSONArray();
                data.put("set", set);
                JSONObject set1 = new JSONObject();
                // Heights are dp values for the top mask, applied in nextStep; across the three
                // steps the mask grows from 50 to 112 to 174.
                set1.put("height", 50);
                set1.put("text", "步骤一: 输入公司名称");
                set.add(set1);
                JSONObject set2 = new JSONObject();
                set2.put("height", 112);
                set2.put("text", "步骤二: 选择公司类型");
                set.add(set2);
                JSONObject set3 = new JSONObject();
                set3.put("height", 174);
                set3.put("text", "步骤三: 属于分公司还是总公司");
                set.add(set3);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_company_2);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_company_3);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_company_4);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_company_5);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_company_6);
                guideData.add(data);
                break;

            case "project":
                data = new JSONObject();
                data.put("img", R.drawable.user_guide_project_0);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_project_1);
                set = new JSONArray();
                data.put("set", set);
                set1 = new JSONObject();
                set1.put("height", 50);
                set1.put("text", "步骤一: 输入项目名称");
                set.add(set1);
                set2 = new JSONObject();
                // Project steps use their own mask heights, growing from 50 to 240 to 455.
                set2.put("height", 240);
                set2.put("text", "步骤二: 选择或输入我的公司名称");
                set.add(set2);
                set3 = new JSONObject();
                set3.put("height", 455);
                set3.put("text", "步骤三: 选择项目地点");
                set.add(set3);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_project_2);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_project_3);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_project_4);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_project_5);
                guideData.add(data);

                data = new JSONObject();
                data.put("img", R.drawable.user_guide_project_6);
                guideData.add(data);
                break;
        }

        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), guideData.size()) {
            @Override
            public Fragment getFragment(int position) {
                // Each fragment gets its page entry from guideData at the same position.
                return FlashFragment.newInstance(guideData.getJSONObject(position));
            }

            @Override
            public void onPageSelected(int position, Fragment fragment) {
                // The selected page shows its first step when it has one, because show(true) calls
                // nextStep. The following page is only prepared with show(false), which loads its
                // image without advancing a step.
                FlashFragment currFragment = (FlashFragment) fragment;
                currFragment.show(true);

                if (position + 1 < guideData.size()) {
                    FlashFragment nextFragment = (FlashFragment) pager.getAdapter().getItem(position + 1);
                    nextFragment.show(false);
                }
            }
        };

        // ViewPager raises an offscreen limit below 1 to 1, so the neighbouring page stays built
        // and can be prepared above.
        pager.getPager().setOffscreenPageLimit(0);
    }

    public void next(View v) {
        FlashFragment fragment = (FlashFragment) pager.getAdapter().getItem(pager.getPager().getCurrentItem());
        JSONArray set = guideData.getJSONObject(pager.getPager().getCurrentItem()).getJSONArray("set");
        if (set != null) {
            // With three steps, selecting the page shows step 0. The first two taps show steps 1
            // and 2 and return false, and the third finds currStep equal to 3, so the page
            // advances.
            boolean end = fragment.nextStep();
            if (!end) {
                return;
            }
        }

        int nextPage = pager.getPager().getCurrentItem() + 1;
        if (nextPage < guideData.size()) {
            // The leaving page's image is released before the move; show() puts the same ImageView
            // back if that page is selected again.
            fragment.destroy();
            pager.getPager().setCurrentItem(nextPage, true);

        } else {
            DialogUtil.confirm(UserGuideActivity.this, "是否打开使用手册?", new DialogUtil.OnConfirmListener() {
                @Override
                public void onConfirm(boolean ok) {
                    if (ok) {
                        String url = "http://www.manual-host.example/tutorial/index.html";
                        MobileUtil.openBrowser(UserGuideActivity.this, url);
                    }
                    // The guide closes whichever choice is made in the dialog.
                    finish();
                }
            });
        }
    }


    public static class FlashFragment extends Fragment {
        /**
         * Page data is passed as a JSON string in the arguments bundle and parsed back in
         * onCreateView.
         */
        public static Fragment newInstance(JSONObject data) {
            FlashFragment fragment = new FlashFragment();
            Bundle args = new Bundle();
            args.putString("data", data.toJSONString());
            fragment.setArguments(args);
            return fragment;
        }

        private ViewGroup contentView;
        private ImageView img;
        private Bitmap bitmap;
        private View mask;

        private ImageView releasedImg;
        /**
         * Child position img had before destroy, used to reinsert it in the same place.
         */
        private int imgIndex;

        private View maskTop, maskBody;
        private TextView stepText;
        private JSONObject data;
        /**
         * Index of the next step to show; it only increases, so steps are not replayed when a page
         * is shown again.
         */
        private int currStep = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            data = JSON.parseObject(getArguments().getString("data"));
            contentView = (ViewGroup) ViewUtil.inflate(getContext(), R.layout.user_guide_item);
            maskTop = contentView.findViewById(R.id.maskTop);
            maskBody = contentView.findViewById(R.id.maskBody);
            stepText = (TextView) contentView.findViewById(R.id.stepText);
            img = (ImageView) contentView.findViewById(R.id.image);
            mask = contentView.findViewById(R.id.mask);
            return contentView;
        }

        private void show(boolean next) {
            // Reinserts a released ImageView, clamping the saved index to the current child count
            // so addView gets a valid position.
            if (img == null && releasedImg != null) {
                img = releasedImg;
                contentView.addView(img, Math.min(imgIndex, contentView.getChildCount()));
            }
            JSONArray set = data.getJSONArray("set");
            if (set != null) {
                // Step pages set the image as its source and keep the mask visible, while plain
                // pages set it as the background and remove the mask view.
                img.setImageResource(data.getIntValue("img"));
                if (next) {
                    nextStep();
                }
                mask.setVisibility(View.VISIBLE);

            } else {
                img.setBackgroundResource(data.getIntValue("img"));
                contentView.removeView(mask);
            }
        }

        private void destroy() {
            // After this, img is null until show() puts the released view back.
            img.setImageResource(0);
            img.setBackground(null);
            // The index is saved before removal so that show can restore the same child order.
            imgIndex = contentView.indexOfChild(img);
            contentView.removeView(img);
            releasedImg = img;
            img = null;
        }

        // returns true once every step of the set has been shown
        private boolean nextStep() {
            // Expects the page to have a set: next checks this before calling, and show calls it
            // only on pages with a set.
            JSONArray set = data.getJSONArray("set");
            if (currStep < set.size()) {
                // This local data is the step entry and shadows the page-level field.
                JSONObject data = set.getJSONObject(currStep);

                stepText.setText(data.getString("text"));
                // The step's dp height is converted by PixUtil.dip2px and assigned to the top
                // mask's layout height.
                int th = PixUtil.dip2px(getContext(), data.getIntValue("height"));
                maskTop.getLayoutParams().height = th;

                currStep++;

                return false;
            }

            return true;
        }

    }


}
