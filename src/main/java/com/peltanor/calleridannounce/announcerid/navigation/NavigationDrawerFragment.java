/*
 * Builds a drawer menu of five entries and links it to the host activity's DrawerLayout and
 * Toolbar. The host must call setup after its layout exists. setup finds the drawer view and
 * creates the ActionBarDrawerToggle that openDrawer, closeDrawer, isDrawerOpen and the toggle
 * getter rely on. Clicking an item closes the drawer and passes the position to the callbacks set
 * through setNavigationDrawerCallbacks. A flag recording that the drawer has been opened is saved
 * in a private preferences file the first time it opens. The header colour is re-read from
 * AnnouncerUtils when the view is created and on each resume.
 */
package com.peltanor.calleridannounce.announcerid.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

import java.util.ArrayList;

/** Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements NavigationDrawerCallbacks {

	/**
	 * Bundle key under which selectedPosition is saved and restored when the fragment is
	 * recreated.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private NavigationDrawerCallbacks callbacks;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private View drawerView;
	private boolean drawerLearned;
	private boolean fromSavedState;
	/**
	 * getMenu pairs icons with titles by index, so this array must keep the same order as the
	 * title list and have at least as many entries.
	 */
	private int selectedPosition,icons[] = {
			R.drawable.callannouncer_ic_settings_caller,
			R.drawable.callannouncer_ic_help,
			R.drawable.callannouncer_ic_share,
			R.drawable.callannouncer_ic_rate,
			R.drawable.callannouncer_privacy_policy
	};
	private RelativeLayout navigationHeader;
	private NavigationDrawerListener listener;
	private TextView userName;
	private TextView userNumber;
	private NavigationDrawerCallbacks navigationCallbacks;

	// Static method to write a setting to SharedPreferences
	public static void saveSharedSetting(Context context, String settingName, String settingValue) {
		SharedPreferences sharedPref = context.getSharedPreferences("my_app_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(settingName, settingValue);
		editor.commit();
	}

	// Static method to read a setting from SharedPreferences
	public static String readSharedSetting(Context context, String settingName, String defaultValue) {
		SharedPreferences sharedPref = context.getSharedPreferences("my_app_settings", Context.MODE_PRIVATE);
		return sharedPref.getString(settingName, defaultValue);
	}

	public void changeColor() {
		// Reads the static colour at call time, so call this after AnnouncerUtils.ActionBarColor
		// changes. It needs onCreateView to have run first.
		navigationHeader.setBackgroundColor(AnnouncerUtils.ActionBarColor);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(drawerView);
	}

	public ActionBarDrawerToggle getActionBarDrawerToggle() {
		return drawerToggle;
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	public ArrayList<NavigationItem> getMenu() {

		String[] menu = new String[] {
				getResources().getString(R.string.initial_settings),
				getResources().getString(R.string.help),
				getResources().getString(R.string.share_apps),
				getResources().getString(R.string.rate_apps),
				getResources().getString(R.string.privacy_policy)
		};

		ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();

		for(int index = 0; index < menu.length; index++) {

			NavigationItem item = new NavigationItem();
			item.setIcon(icons[index]);
			item.setTitle(menu[index]);
			items.add(item);
		}

		return items;
	}

	public boolean isDrawerOpen() {
		// The null check lets this be called before a layout has been set, returning false in that
		// case.
		return (drawerLayout != null && drawerLayout.isDrawerOpen(drawerView));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Needs drawerToggle to have been set by setup or setActionBarDrawerToggle.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer.
		final String drawerString = readSharedSetting(getActivity(), PREF_USER_LEARNED_DRAWER, "false");
		// Boolean.valueOf returns true only for "true" in any letter case. The "false" default or
		// any other stored text reads as false.
		drawerLearned = Boolean.valueOf(drawerString).booleanValue();

		// selectedPosition is restored only on recreation from saved state. Otherwise it stays 0.
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			fromSavedState = true;
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		View layout = inflater.inflate(R.layout.callannouncer_fragment_navigation,
				container, false);
		
		drawerList = (ListView) layout.findViewById(R.id.drawerList);
		userName = (TextView) layout.findViewById(R.id.user_name);
		userNumber = (TextView) layout.findViewById(R.id.user_number);
		navigationHeader = (RelativeLayout)layout.findViewById(R.id.navigationHeader);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				userName.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				userNumber.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			} catch (Exception ex) {
			}
		}

		navigationHeader.setBackgroundColor(AnnouncerUtils.ActionBarColor);

		// The adapter inflates with the application context, and the menu list is rebuilt each
		// time the view is created.
		drawerList.setAdapter(new NavigationAdapter(
				getActivity().getApplicationContext(), 
				getMenu()
		));

		drawerList.setOnItemClickListener(
				new DrawerItemClickListener()
		);

		return layout;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies the header colour again on each resume, so a colour changed while the fragment
		// was in the background shows on return.
		navigationHeader.setBackgroundColor(AnnouncerUtils.ActionBarColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
	}

	public void openDrawer() {
		drawerLayout.openDrawer(drawerView);
	}

	public void setActionBarDrawerToggle(ActionBarDrawerToggle toggle) {
		drawerToggle = toggle;
	}

	public void setDrawerLayout(DrawerLayout layout) {
		drawerLayout = layout;
	}

	public void setNavigationDrawerCallbacks(
			NavigationDrawerCallbacks callbacks
	) {
		this.navigationCallbacks = callbacks;
	}

	public void setlistner(NavigationDrawerListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets up the navigation drawer interactions.
	 *
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param dLayout
	 *            The DrawerLayout containing this fragment's UI.
	 * @param toolbar
	 *            The Toolbar of the activity.
	 */
	@SuppressLint("NewApi")
	public void setup(
			int fragmentId,
			DrawerLayout dLayout,
			Toolbar toolbar
	) {
		// The fragment id is looked up in the activity's views, so this must run after the
		// activity content view is set.
		drawerView = getActivity().findViewById(fragmentId);
		drawerLayout = dLayout;

		// color the status bar behind the drawer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawerLayout.setStatusBarBackgroundColor(AnnouncerUtils.StatusBarColor);
		}


		drawerToggle = new ActionBarDrawerToggle(
				getActivity(), 
				drawerLayout,
				toolbar,
				R.string.app_name,
				R.string.app_name)

		{

			@Override
			public void onDrawerClosed(View drawerView) {

				super.onDrawerClosed(drawerView);

				// The drawer can finish closing after the fragment has been detached, when
				// getActivity would be null, so nothing more is done in that case.
				if (!isAdded()) {
					return;
				}

				// Invalidating makes the activity rebuild its options menu for the new drawer
				// state. The support call covers releases before Honeycomb.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					getActivity().invalidateOptionsMenu();
				} else {
					getActivity().supportInvalidateOptionsMenu();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {

				super.onDrawerOpened(drawerView);

				if (!isAdded()) {
					return;
				}

				// The flag is written only on the first opening. The field is set too, so later
				// openings skip the write.
				if(!drawerLearned) {
					drawerLearned = true;
					saveSharedSetting(
							getActivity(),
							PREF_USER_LEARNED_DRAWER,
							"true"
					);
				}

				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					getActivity().invalidateOptionsMenu();
				} else {
					getActivity().supportInvalidateOptionsMenu();
				}
			}
		};

		// syncState is posted to the drawer's UI queue, so it runs after the code now executing
		// returns. The toggle is then registered to receive drawer open and close events.
		drawerLayout.post(new SyncStateRunnable());
		drawerLayout.setDrawerListener(drawerToggle);
	}

	public void showBackButton() {

		if (getActivity() instanceof AppCompatActivity) {
			( (AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void showDrawerButton() {

		if (getActivity() instanceof AppCompatActivity) {
			( (AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		// syncState redraws the toggle icon to match the drawer state now that the up arrow is
		// turned off.
		drawerToggle.syncState();
	}

	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(
				AdapterView<?> parent,
				View view,
				int position,
				long id
		) {

			closeDrawer();
			// navigationCallbacks must be set before any item is clicked; otherwise this call
			// throws a NullPointerException.
			navigationCallbacks.onNavigationDrawerItemSelected(position);
		}
	}
	
	
	class SyncStateRunnable implements Runnable {

		@Override
		public void run() {
			drawerToggle.syncState();
		}
	}
	
	
	public interface NavigationDrawerListener {
		void onNavigationDrawerItemSelected2(int position);
	}
}
