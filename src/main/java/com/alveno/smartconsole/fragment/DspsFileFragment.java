/*
 * Hosts a two-page ViewPager with tabs, holding one file-send and one file-receive child fragment
 * for the device managed by the host DeviceActivity. The children are created once and kept in
 * fields, so a recreated view reuses the same instances in a new adapter. Back presses are passed
 * on to a child fragment, and unregisterFragmentsFromEvents lets the host detach both children
 * from EventBus.
 */
package com.alveno.smartconsole.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * DSPS file transfer tab fragment.
 */
public class DspsFileFragment extends Fragment implements DeviceActivity.OnBackPressed {

    private static final String TAG = "DspsFileFragment";

    /**
     * Read from the host DeviceActivity in onActivityCreated and cleared in onDestroy.
     */
    private CodelessManager manager;
    private ViewPager pager;
    private TabLayout tabs;
    private Fragment[] pagerItems;
    private int[] pagerTitles;
    private FragmentPagerAdapter pagerAdapter;
    private Fragment sendFragment;
    private Fragment receiveFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        manager = null;
        super.onDestroy();
    }

    /** Ensures that none of the fragments is registered to EventBus. */
    public void unregisterFragmentsFromEvents() {
        // Null entries are skipped, so this can be called before onActivityCreated has created the
        // children.
        Fragment[] fragments = new Fragment[]{sendFragment, receiveFragment};
        for (Fragment fragment : fragments) {
            if (fragment != null && EventBus.getDefault().isRegistered(fragment))
                EventBus.getDefault().unregister(fragment);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_codeless_ble_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        pager = view.findViewById(R.id.pager);
        tabs = view.findViewById(R.id.tabs);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        manager = ((DeviceActivity) getActivity()).getManager();

        // Set up pager and pager items.
        if (sendFragment == null)
            sendFragment = new DspsFileSendFragment();
        if (receiveFragment == null)
            receiveFragment = new DspsFileReceiveFragment();
        // Built once; on later calls the existing arrays, which point at the same child instances,
        // are reused.
        if (pagerItems == null) {
            pagerItems = new Fragment[]{sendFragment, receiveFragment};
            pagerTitles = new int[]{R.string.tab_title_file_send, R.string.tab_title_fiie_receive};
        }

        // Configure pager adapter.
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return pagerItems.length;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return pagerItems[position];
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return getString(pagerTitles[position]);
            }
        };

        // Configure pager and tabs.
        tabs.setupWithViewPager(pager);
        // The adapter uses BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page is
        // resumed and the other page is held at the started state.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        // With two pages, an offscreen limit of one keeps both child fragments attached while
        // either is shown.
        pager.setOffscreenPageLimit(1);
    }

    /** Delegates to the first child fragment that handles back presses. */
    @Override
    public boolean onBackPressed() {
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        // Only the first child implementing OnBackPressed is asked; its answer is returned even if
        // false, and false is returned when no child implements it.
        for (Fragment fragment : childFragments) {
            if (fragment instanceof DeviceActivity.OnBackPressed)
                return ((DeviceActivity.OnBackPressed) fragment).onBackPressed();
        }
        return false;
    }
}
