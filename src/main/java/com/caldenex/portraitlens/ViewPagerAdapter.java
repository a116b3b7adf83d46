package com.caldenex.portraitlens;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * The three pages: 0 SrcFragment, 1 MaskFragment, 2 DstFragment. Keeps the live fragment of each
 * page, so the pages can reach each other.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

	private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new SrcFragment();
		case 1:
			return new MaskFragment();
		default:
			return new DstFragment();
		}
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * The page's live fragment, or null while it has none.
	 */
	public Fragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}
}
