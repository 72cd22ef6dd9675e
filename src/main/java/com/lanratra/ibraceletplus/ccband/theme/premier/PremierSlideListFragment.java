/*
 * Builds and shows the slide-out navigation menu for the premier theme: a header row with the
 * user's name and shortcut icons, followed by a fixed list of menu entries. onCreate fills
 * mListData through initListData and hands it to the inner SlideMenuFragmentAdapter, whose getView
 * inflates a layout per row type. Taps on plain rows are reported to the host through Callbacks as
 * the row position. Taps on the header's widgets swap the host's content pane directly. The host
 * must be a PremierMainActivity that also implements Callbacks, because it is cast to that type
 * throughout.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.CameraFragment;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.LoginActivity;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;
import com.lanratra.ibraceletplus.ccband.widget.SlideMenuItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 基本列表
 */
public class PremierSlideListFragment extends ListFragment {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Static and shared by every instance; initDb copies the activity's static helper here, and
	 * initListData reads the stored user name through it.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Row types compared against SlideMenuItem.getmType() in getView, where each picks its own
	 * layout; any other value gets no layout.
	 */
	public static final int SLIDE_MENU_BAR = 0;
	public static final int SLIDE_MENU_GROUP = 1;
	public static final int SLIDE_MENU_ITEM = 2;
	public static final int SLIDE_MENU_ITEM_SMALL = 3;

	/**
	 * Main
	 */
	public static final int PRIMIER_SLIDE_MENU_MAIN = 0;
	/**
	 * Menu identifiers passed into SlideMenuItem; onListItemClick reports the row position, not
	 * these values.
	 */
	public static final int PRIMIER_SLIDE_MENU_SPORT = 100;
	public static final int PRIMIER_SLIDE_MENU_RECORD = 200;
	/**
	 * 健康管理 SLIDE_MENU_H
	 */
	public static final int PRIMIER_SLIDE_MENU_HEALTH = 300;
	public static final int PRIMIER_SLIDE_MENU_SPORT_DATE = 400;
	/**
	 * 信息/应用 SLIDE_MENU_M
	 */
	public static final int PRIMIER_SLIDE_MENU_MESSAGE = 500;
	public static final int PRIMIER_SLIDE_MENU_ACHIEVEMENT = 600;
	public static final int PRIMIER_SLIDE_MENU_PLUS = 700;
	/**
	 * 设备管理 SLIDE_MENU_DEVICE
	 */
	public static final int PRIMIER_SLIDE_MENU_BAND = 800;
	/**
	 * 设置/关于我们 SLIDE_MENU_SETTING
	 */
	public static final int PRIMIER_SLIDE_MENU_ABOUT = 1000;
	public static final int PRIMIER_SLIDE_MENU_SET = 1100;
	public static final int PRIMIER_SLIDE_MENU_CACHE = 1400;
	public static final int PRIMIER_SLIDE_MENU_civCamera = 1200;
	public static final int PRIMIER_SLIDE_MENU_setting_purpose = 1300;

	/**
	 * 轨迹
	 */
	public static final int PRIMIER_SLIDE_MENU_trajectory = 1500;

	/**
	 * Rebuilt in place by initListData; the adapter reads it on every getCount and getView, so
	 * call notifyDataSetChanged on the adapter after changing it.
	 */
	public  ArrayList<SlideMenuItem> mListData;

	/**
	 * Captured in onCreateView and used by the adapter to inflate rows, so rows cannot be built
	 * before the view exists.
	 */
	private LayoutInflater mInflater;
	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		// Receives clicks while detached so onListItemClick never has to check for null.
		@Override
		public void onItemSelected(String id) {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public PremierSlideListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the helper must be copied before initListData reads from it, and the
		// list must be filled before the adapter is set.
		super.onCreate(savedInstanceState);
		initDb();
		mListData = null;
		mListData = new ArrayList<SlideMenuItem>();
		initListData();
		setListAdapter(getmAdapter());
	}

	private void initDb() {
		// Casting the host to PremierMainActivity throws ClassCastException for any other host; a
		// null host leaves the static helper as it was.
		PremierMainActivity activity = (PremierMainActivity) getActivity();
		if (activity == null) {
			return;
		}
		iBraceletplusHelper = PremierMainActivity.iBraceletplusHelper;
	}

	public void initListData() {
		PremierMainActivity activity = (PremierMainActivity) getActivity();
		if (activity == null) {
			return;
		}
		// If either stored value comes back empty, the header falls back to the demo-user string
		// resource instead of a stored name.
		String cachedUserInfo = IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "", "");
		String userName = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "username", "");
		if (cachedUserInfo.length() == 0 || userName.length() == 0) {
			userName = activity.getResources().getString(R.string.demo_user);
		}
		// Cleared first so that calling this again rebuilds the list instead of appending to it.
		mListData.clear();
		// The header row must stay at position 0, because getView wires its shortcut buttons and
		// onListItemClick reports positions; inserting a row earlier shifts every position the
		// host relies on.
		SlideMenuItem barItem = new SlideMenuItem(SLIDE_MENU_BAR,
				R.drawable.male_selected, userName, SLIDE_MENU_BAR,
				0);
		mListData.add(barItem);
		SlideMenuItem itemBand = new SlideMenuItem(
				SLIDE_MENU_ITEM,
				R.drawable.slide_menu_accessories_gz_h,
				getString(R.string.premier_slide_menu_band),
				PRIMIER_SLIDE_MENU_BAND, 0);
		mListData.add(itemBand);

		// Position 2 in the list; note that it is created with the PRIMIER_SLIDE_MENU_SPORT
		// identifier.
		SlideMenuItem itemSet = new SlideMenuItem(
				SLIDE_MENU_ITEM,
				R.drawable.slide_menu_settings,
				getString(R.string.setting_purpose),
				PRIMIER_SLIDE_MENU_SPORT,
				0);
		mListData.add(itemSet);

		itemSet = new SlideMenuItem(
				SLIDE_MENU_ITEM,
				R.drawable.device_set,
				getString(R.string.gz_slide_menu_setting),
				PRIMIER_SLIDE_MENU_SET,
				0);
		mListData.add(itemSet);

		itemSet = new SlideMenuItem(
				SLIDE_MENU_ITEM,
				R.drawable.slide_menu_camera,
				getString(R.string.menu_civCamera),
				PRIMIER_SLIDE_MENU_civCamera,
				0);
		mListData.add(itemSet);

		itemSet = new SlideMenuItem(
				SLIDE_MENU_ITEM,
				R.drawable.trajectory,
				getString(R.string.premier_slide_menu_trajectory),
				PRIMIER_SLIDE_MENU_trajectory,
				0);
		mListData.add(itemSet);

		itemSet = new SlideMenuItem(
				SLIDE_MENU_ITEM,
				R.drawable.slide_menu_record_gz_h,
				getString(R.string.premier_slide_menu_record),
				PRIMIER_SLIDE_MENU_RECORD,
				0);
		mListData.add(itemSet);

		itemSet = new SlideMenuItem(
				SLIDE_MENU_ITEM,
				R.drawable.slide_menu_about_gz_h,
				getString(R.string.premier_slide_menu_about),
				PRIMIER_SLIDE_MENU_ABOUT,
				0);
		mListData.add(itemSet);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No options menu is shown, so the empty onCreateOptionsMenu below is never needed.
		setHasOptionsMenu(false);
		mInflater = inflater;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Divider height 0 lets the row layouts draw their own separation.
		getListView().setDividerHeight(0);
		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// The exception is thrown as soon as the fragment attaches, so a host that cannot
			// receive item selections fails early.
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		// The callback gets the list position as a string, e.g. "1" for the band row, because that
		// is its second add in initListData.
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(String.valueOf(position));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The position is written only when one is set, so onViewCreated restores a value only if
		// one was actually saved.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PremierMainActivity activity = (PremierMainActivity) getActivity();
		if (activity == null) {
			return;
		}
		// Request code 1 makes the host reload its settings; request code 0 and every other code
		// are ignored.
		if (requestCode == 0) {

		} else if (requestCode == 1) {
			activity.initSettings();
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION clears the check on the previously stored position; any other value checks
	 * that row. Either way the value is remembered so that onSaveInstanceState can persist it.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * Both constructors do nothing; the adapter reads the outer fragment's mListData and mInflater
	 * directly.
	 */
	public class SlideMenuFragmentAdapter extends BaseAdapter {
		public SlideMenuFragmentAdapter(Context context) {

		}

		public SlideMenuFragmentAdapter() {
		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every row; callers must look up rows by position in mListData
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which is why onListItemClick's id and position
			// match.
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return super.areAllItemsEnabled();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns no view while detached, because the header listeners below need the host
			// activity.
			final PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
			if (mainActivity == null) {
				return null;
			}
			SlideMenuItem item = mListData.get(position);
			// A fresh holder and a freshly inflated layout are made on every call; convertView is
			// overwritten for the four known types, so no row view is reused.
			ViewHolder holder = new ViewHolder();
			// A group row only finds its title, so icon and state stay null and are skipped
			// further down.
			if (item.getmType() == SLIDE_MENU_GROUP) {
				convertView = mInflater.inflate(R.layout.slidemenu_group, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			} else if (item.getmType() == SLIDE_MENU_ITEM) {
				convertView = mInflater.inflate(
						R.layout.premier_slidemenu_item, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
				holder.state = (ImageView) convertView
						.findViewById(R.id.ivState);
				convertView.setTag(holder);
			} else if (item.getmType() == SLIDE_MENU_ITEM_SMALL) {
				convertView = mInflater.inflate(
						R.layout.premier_slidemenu_item_small, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
				holder.state = (ImageView) convertView
						.findViewById(R.id.ivState);
				convertView.setTag(holder);
			} else if (item.getmType() == SLIDE_MENU_BAR) {
				// The header layout must contain tvTitle, ivIcon, menu_home_layout,
				// menu_userinfo_layout, civSetting and civCamera; only civUser is checked for
				// null.
				convertView = mInflater.inflate(R.layout.premier_slidemenu_bar,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
				holder.menu_home_layout = (LinearLayout) convertView
						.findViewById(R.id.menu_home_layout);
				holder.menu_userinfo_layout = (LinearLayout) convertView
						.findViewById(R.id.menu_userinfo_layout);
				convertView.setTag(holder);
				/**
				 * 菜单切换
				 */
				holder.title.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Every header listener does nothing unless the pane is open, so taps that
						// land while it is closing or closed are ignored. Each replaces
						// content_pane through the platform fragment manager, records the fragment
						// and its name on the host, then closes the pane.
						if (!mainActivity.isOpened()) {
							return;
						}
						PremierSettingUserInfoFragment settingsFragment = new PremierSettingUserInfoFragment();
						mainActivity
								.getFragmentManager()
								.beginTransaction()
								.replace(R.id.content_pane, settingsFragment)
								.commit();
						mainActivity.setFragment(settingsFragment);
						mainActivity
								.setmCurFragmentName("PremierSettingUserInfoFragment");
						mainActivity.closePane();
					}
				});
				// The home area returns to PremierMainFragment; the title, user-info area and
				// avatar all open PremierSettingUserInfoFragment.
				holder.menu_home_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (!mainActivity.isOpened()) {
							return;
						}
						PremierMainFragment mainFragment = new PremierMainFragment();
						mainActivity.getFragmentManager().beginTransaction()
								.replace(R.id.content_pane, mainFragment)
								.commit();
						mainActivity.setFragment(mainFragment);
						mainActivity
								.setmCurFragmentName("PremierMainFragment");
						mainActivity.closePane();
					}
				});
				holder.menu_userinfo_layout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								if (!mainActivity.isOpened()) {
									return;
								}
								PremierSettingUserInfoFragment frag = new PremierSettingUserInfoFragment();
								mainActivity.getFragmentManager()
										.beginTransaction()
										.replace(R.id.content_pane, frag)
										.commit();
								mainActivity.setFragment(frag);
								mainActivity.setmCurFragmentName(
										"PremierSettingUserInfoFragment");
								mainActivity.closePane();
							}
						});
			CircleImageView civUser=(CircleImageView)convertView.findViewById(R.id.civUser);
				if(civUser!=null){
					// The avatar is loaded from headimg.jpg under the SD-card directory only if
					// that directory path is non-empty and the file exists; read errors are
					// printed and the default image stays.
					String imgDir = SysUtils
							.createSDCardDir("/ccband/imgs");
					if (imgDir.length() != 0) {
						imgDir += "/headimg.jpg";
						if (SysUtils.fileIsExists(imgDir)) {
							File file = new File(imgDir);
					        try {
								civUser.setImageBitmap(MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(),Uri.fromFile(file)));
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// The avatar opens the user-info screen even when no picture file was found.
					civUser.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (!mainActivity.isOpened()) {
								return;
							}
							PremierSettingUserInfoFragment settingsFragment = new PremierSettingUserInfoFragment();
							mainActivity
									.getFragmentManager()
									.beginTransaction()
									.replace(R.id.content_pane, settingsFragment)
									.commit();
							mainActivity.setFragment(settingsFragment);
							mainActivity
									.setmCurFragmentName("PremierSettingUserInfoFragment");
							mainActivity.closePane();
						}
					});
				}
				CircleImageView civSetting=(CircleImageView)convertView.findViewById(R.id.civSetting);
				// Opens PremierSettingNotifyInfoFragment.
				civSetting.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!mainActivity.isOpened()) {
							return;
						}
						PremierSettingNotifyInfoFragment setFragment = new PremierSettingNotifyInfoFragment();
						mainActivity.getFragmentManager().beginTransaction()
								.replace(R.id.content_pane, setFragment)
								.commit();
						mainActivity.setFragment(setFragment);
						mainActivity
								.setmCurFragmentName("PremierSettingNotifyInfoFragment");
						mainActivity.closePane();
					}
				});

				CircleImageView civCamera=(CircleImageView)convertView.findViewById(R.id.civCamera);
				// Opens CameraFragment.
				civCamera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!mainActivity.isOpened()) {
							return;
						}
						CameraFragment cameraFragment = new CameraFragment();
						mainActivity.getFragmentManager().beginTransaction()
								.replace(R.id.content_pane, cameraFragment)
								.commit();
						mainActivity.setFragment(cameraFragment);
						mainActivity
								.setmCurFragmentName("CameraFragment");
						mainActivity.closePane();
					}
				});


			}

			// Shared by all row types; holder.title is set in every known branch, while icon and
			// state are filled only for the types that found them.
			holder.title.setText(item.getmTitle());
			if (holder.icon != null) {
				holder.icon.setImageResource(item.getmIconRes());
			}
			if (holder.state != null) {
				// A state of 1 shows the selected marker; any other value shows the unselected
				// one.
				if (item.getmState() == 1) {
					holder.state
							.setImageResource(R.drawable.slide_menu_selected);
				} else {
					holder.state
							.setImageResource(R.drawable.slide_menu_unselected);
				}
			}

			return convertView;
		}

		private void backToLogin() {
			// Opens LoginActivity and then finishes the host, so the back button cannot return to
			// it; nothing happens while detached.
			BleFragmentActivity activity = (BleFragmentActivity) getActivity();
			if (activity == null) {
				return;
			}
			Intent intent = new Intent(activity, LoginActivity.class);
			startActivity(intent);
			activity.finish();
		}

	}

	/**
	 * Attached as each row's tag and holding that row's child views; a new one is created per
	 * getView call.
	 */
	public final class ViewHolder {
		public TextView title;
		public ImageView icon;
		public Color bgColor;
		public ImageView state;
		public int type;
		public LinearLayout menu_home_layout;
		public LinearLayout menu_userinfo_layout;
	}

	public SlideMenuFragmentAdapter getmAdapter() {
		return mAdapter;
	}

	/**
	 * Swaps only the field; the list keeps the adapter that was set in onCreate.
	 */
	public void setmAdapter(SlideMenuFragmentAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	/**
	 * Initialized when the fragment is constructed, so getmAdapter already returns it when
	 * onCreate runs.
	 */
	private SlideMenuFragmentAdapter mAdapter = new SlideMenuFragmentAdapter();

}
