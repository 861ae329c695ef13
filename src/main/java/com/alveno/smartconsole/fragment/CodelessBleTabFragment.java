/*
 * Hosts a two-page tab view inside the device screen, with one page for BLE settings and one for
 * security settings. The two child pages are created once and kept in fields. When the view is
 * rebuilt, onActivityCreated makes a new adapter over the same page array rather than making new
 * pages. Back presses are passed on to the first child page that handles them.
 * unregisterFragmentsFromEvents lets the host detach both pages from the event bus.
 */
package com.alveno.smartconsole.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

public class CodelessBleTabFragment extends Fragment implements DeviceActivity.OnBackPressed {

	private static final String TAG = CodelessBleTabFragment.class.getSimpleName();

	private CodelessManager manager;

	private ViewPager pager;
	private FragmentPagerAdapter pagerAdapter;

	private TabLayout tabs;

	private Fragment bleFragment;
	private Fragment securityFragment;

	private Fragment[] pagerItems;
	private int[] pagerTitles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		manager = null;
		super.onDestroy();
	}

	/**
	 * Detaches both child pages from the default EventBus. A page that was never created (null) or
	 * is not registered is skipped, so calling this twice, or before the pages exist, does
	 * nothing.
	 */
	public void unregisterFragmentsFromEvents() {
		Fragment[] fragments = {bleFragment, securityFragment};
		for (Fragment fragment : fragments)
			if (fragment != null && EventBus.getDefault().isRegistered(fragment))
				EventBus.getDefault().unregister(fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_codeless_ble_tab, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pager = view.findViewById(R.id.pager);
		tabs = view.findViewById(R.id.tabs);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be a DeviceActivity and throws ClassCastException
		// otherwise.
		manager = ((DeviceActivity) getActivity()).getManager();

		// Pages are built only on the first pass, so when the view is recreated and this runs
		// again the same page instances are reused.
		if (bleFragment == null)
			bleFragment = new CodelessBleFragment();
		if (securityFragment == null)
			securityFragment = new CodelessSecurityFragment();

		if (pagerItems == null) {
			pagerItems = new Fragment[] {
				bleFragment,
				securityFragment
			};

			pagerTitles = new int[] {
				R.string.tab_title_ble,
				R.string.tab_title_security
			};
		}

		// Position 0 maps to bleFragment with tab_title_ble, and position 1 to securityFragment
		// with tab_title_security. With this behavior only the visible page is moved to the
		// resumed state.
		pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public int getCount() {
				return pagerItems.length;
			}

			@Override
			public Fragment getItem(int position) {
				return pagerItems[position];
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(pagerTitles[position]);
			}
		};

		tabs.setupWithViewPager(pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		// With two pages, a limit of 1 keeps the page that is not shown alive as well.
		pager.setOffscreenPageLimit(1);
	}

	@Override
	public boolean onBackPressed() {
		// Only the first child that implements the interface is asked, and its answer is returned
		// even if it is false. Children after it are never consulted, and false is returned when
		// none match.
		for (Fragment fragment : getChildFragmentManager().getFragments())
			if (fragment instanceof DeviceActivity.OnBackPressed)
				return ((DeviceActivity.OnBackPressed) fragment).onBackPressed();
		return false;
	}

}
