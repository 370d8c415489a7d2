/*
 * Wraps a ViewPager with a fragment adapter whose pages come from the abstract getFragment and the
 * optional getTitle, and tells subclasses through onPageSelected when a page has come to rest. The
 * adapter caches each fragment by index, and the offscreen limit equals the page count, so no page
 * is torn down while swiping. The rest callback is raised from onPageScrolled when the offset
 * reaches zero, and the canLoadData flag lets it fire only once per selection.
 */
package com.valretro.juicer.list;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

public abstract class JEasyViewPager {

	private ViewPager pager;
	private Adapter adapter;
	/**
	 * Starts true so the first time the pager rests, before any selection event, that page is
	 * still reported.
	 */
	private boolean canLoadData = true;

	public JEasyViewPager(ViewPager pager, int count) {
		this.pager = pager;
		// The pager's context must be a FragmentActivity, otherwise this cast throws
		// ClassCastException.
		adapter = new Adapter(((FragmentActivity) pager.getContext()).getSupportFragmentManager(), count) {

			@Override
			public Fragment createFragment(int i) {
				return JEasyViewPager.this.getFragment(i);
			}

			@Override
			public String createTitle(int i) {
				return JEasyViewPager.this.getTitle(i);
			}

		};
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(count);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
				// Zero offset and zero pixels mean the pager rests exactly on position. Clearing
				// the flag stops later zero-offset scroll callbacks on the same page from
				// reporting it again, until the listener's onPageSelected sets the flag back to
				// true.
				if (canLoadData && positionOffset == 0.0f && positionOffsetPixels == 0) {
					Fragment frame = JEasyViewPager.this.adapter.getItem(position);
					JEasyViewPager.this.onPageSelected(position, frame);
					canLoadData = false;
				}
			}

			public void onPageSelected(int position) {
				canLoadData = true;
			}

			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	public abstract Fragment getFragment(int i);

	public String getTitle(int i) {
		return "";
	}

	public void onPageSelected(int position, Fragment fragment) {
	}

	public abstract static class Adapter extends FragmentPagerAdapter {
		private int count;
		private Fragment[] frames;

		public Adapter(FragmentManager fm, int count) {
			super(fm);
			this.count = count;
			this.frames = new Fragment[count];
		}

		@Override
		public Fragment getItem(int i) {
			// Fragments are created lazily and cached by index, so createFragment runs at most
			// once per slot while the cache holds it; i must be below the count given to the
			// constructor.
			if (this.frames[i] == null) {
				this.frames[i] = createFragment(i);
			}
			return this.frames[i];
		}

		/**
		 * Keeps the fragment that is shown: after the activity is recreated, Android restores the pages'
		 * fragments itself, and getItem then answers those.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int i) {
			this.frames[i] = (Fragment) super.instantiateItem(container, i);
			return this.frames[i];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return createTitle(position);
		}

		@Override
		public int getCount() {
			return count;
		}

		public abstract Fragment createFragment(int i);

		public abstract String createTitle(int i);

	}

	public ViewPager getPager() {
		return pager;
	}

	public Adapter getAdapter() {
		return adapter;
	}

}
