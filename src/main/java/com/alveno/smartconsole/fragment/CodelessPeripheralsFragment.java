package com.alveno.smartconsole.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Codeless peripherals container fragment class.
 */
public class CodelessPeripheralsFragment extends Fragment implements DeviceActivity.OnBackPressed {
	private static final String TAG = "CodelessPeripheralsFragment";
	private CodelessManager manager;
	private CodelessCommands commands;
	private ArrayList<CodelessProfile.GPIO> configuration = new ArrayList<>(); // Current device I/O configuration.

	private FragmentPagerAdapter pagerAdapter;
	private Fragment[] pagerItems;
	private int[] pagerTitles;
	private Fragment gpioFragment, i2cFragment, spiFragment, miscFragment;

	private ViewPager pager;
	private TabLayout tabs;

	public CodelessPeripheralsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register EventBus to get device events.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		// Unregister EventBus from device events.
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		manager = null;
		super.onDestroy();
	}

	/**
	 * Unregister fragments from events.
	 */
	public void unregisterFragmentsFromEvents() {
		// A fragment is null until onActivityCreated has created it, and a null fragment is
		// skipped.
		Fragment[] fragments = {gpioFragment, i2cFragment, spiFragment, miscFragment};
		for (Fragment fragment : fragments)
			if (fragment != null && EventBus.getDefault().isRegistered(fragment))
				EventBus.getDefault().unregister(fragment);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_codeless_peripherals, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Locate the views in the layout.
		pager = view.findViewById(R.id.pager);
		tabs = view.findViewById(R.id.tabs);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must be a DeviceActivity.
		manager = ((DeviceActivity)getActivity()).getManager();
		commands = manager.getCommandFactory();

		// Setup the pager.
		if (gpioFragment == null)
			gpioFragment = new CodelessGpioFragment();
		if (i2cFragment == null)
			i2cFragment = new CodelessI2cFragment();
		if (spiFragment == null)
			spiFragment = new CodelessSpiFragment();
		if (miscFragment == null)
			miscFragment = new CodelessMiscPeriphFragment();
		// The child fragments and the page arrays are created once and reused when the view is
		// recreated.
		if (pagerItems == null) {
			pagerItems = new Fragment[] {gpioFragment, i2cFragment, spiFragment, miscFragment};
			pagerTitles = new int[] {R.string.tab_title_gpio, R.string.tab_title_i2c, R.string.tab_title_spi,
					R.string.tab_title_misc};
		}

		pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(),
				FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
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
		// The tab layout is attached before the adapter is set, and it takes its tab titles from
		// the adapter's page titles.
		tabs.setupWithViewPager(pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		// With four pages, a limit of 3 keeps every page alive alongside the current one.
		pager.setOffscreenPageLimit(3);

		// Get device I/O configuration.
		if (manager.isReady() && manager.commandMode())
			commands.readIoConfig();
	}

	@Override
	public boolean onBackPressed() {
		// The first child that handles back presses decides the result, even when it returns
		// false.
		for (Fragment fragment : getChildFragmentManager().getFragments())
			if (fragment instanceof DeviceActivity.OnBackPressed)
				return ((DeviceActivity.OnBackPressed)fragment).onBackPressed();
		return false;
	}

	/**
	 * Get the current device I/O configuration.
	 * 
	 * @return Current device I/O configuration.
	 */
	public ArrayList<CodelessProfile.GPIO> getConfiguration() {
		return configuration;
	}

	/**
	 * Device ready event handler.
	 * 
	 * <p>This reads the current device I/O configuration while in command mode.</p>
	 * 
	 * @param event Ready {@link CodelessEvent}. 
	 * 
	 * @see CodelessManager#commandMode()
	 * @see CodelessCommands#readIoConfig()
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDeviceReady(CodelessEvent.Ready event) {
		// Events from any other manager are ignored.
		if (manager != event.manager)
			return;
		if (manager.commandMode())
			commands.readIoConfig();
	}

	/**
	 * Mode change event handler.
	 * 
	 * <p>This retrieves the current device I/O configuration while in command mode.</p>
	 * 
	 * @param event Mode change {@link CodelessEvent}. 
	 * 
	 * @see CodelessCommands#readIoConfig()
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onModeChange(CodelessEvent.Mode event) {
		if (manager != event.manager)
			return;
		// The configuration is read only when the mode switches into command mode.
		if (event.command)
			commands.readIoConfig();
	}

	/**
	 * Get device I/O configuration event handler.
	 * 
	 * <p>This sets the current device I/O configuration.</p>
	 * 
	 * @param event Get device I/O configuration {@link CodelessEvent}. 
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onIoConfig(CodelessEvent.IoConfig event) {
		if (manager != event.manager)
			return;
		// This replaces the list reference, so callers holding the previous list keep stale data.
		configuration = event.configuration;
	}

	/**
	 * Configure device I/O configuration event handler.
	 * 
	 * <p>This updates the current device I/O configuration.</p>
	 * 
	 * @param event Set device I/O configuration {@link CodelessEvent}. 
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onIoConfigSet(CodelessEvent.IoConfigSet event) {
		if (manager != event.manager)
			return;

		// This relies on GPIO equality to find the entry. A GPIO missing from the current
		// configuration is ignored.
		int index = configuration.indexOf(event.gpio);
		if (index == -1)
			return;
		// The entry is updated in place, so a list already returned by getConfiguration sees the
		// change.
		configuration.get(index).update(event.gpio);
	}

	/**
	 * GPIO adapter class.
	 */
	public static class GpioAdapter extends ArrayAdapter<String> {
		private int height;

		public GpioAdapter(Context context, ArrayList<String> gpios) {
			// No backing list is passed, so add and addAll fill the adapter's own list. GPIO names
			// therefore start at position 1.
			super(context, android.R.layout.simple_spinner_item);

			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			add(context.getString(R.string.gpio_not_set));
			addAll(gpios);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			// The row height is read only from a freshly inflated view. A recycled view may have
			// served as row 0 and still carry a height of 0.
			if (convertView == null)
				height = view.getLayoutParams().height;
			// Row 0 is the "not set" placeholder. It is collapsed and hidden in the drop-down
			// list, but it can still be shown as the spinner's selection.
			view.getLayoutParams().height = position != 0 ? height : 0;
			((TextView)view).setText(position != 0 ? getItem(position) : null);
			((TextView)view).setLines(position != 0 ? 1 : 0);
			view.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			return view;
		}
	}
}
