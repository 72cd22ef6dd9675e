/*
 * Shows the person-centre settings screen inside PremierMainActivity and routes each menu row
 * either to a fragment swapped into the activity's content pane or to a separate activity.
 * onCreateView inflates the layout, wires the rows through initView and this class's onClick, and
 * sets the login row's label from IBraceletplusSQLiteHelper.getRunningData. Logging out starts the
 * host activity's logout thread, shows a progress dialog and posts forceLogoutRunnable, which
 * backToLogin then follows. onDestroy removes that pending runnable. The static sync flag
 * PremierMainActivity.isSyncHistory blocks login/logout, notification settings and the camera
 * while it is set.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanratra.ibraceletplus.ccband.CameraActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.LoginActivity;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.LoadingDialog;
import com.lanratra.ibraceletplus.ccband.utils.MatchUtil;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.util.Locale;

public class PremierSettingPersonCenterFragment extends Fragment implements
		OnClickListener {
	/**
	 * Host activity cast in onCreateView, used as the Context for intents, toasts and dialogs and
	 * as the owner of the content pane; a host of any other type makes that cast throw
	 * ClassCastException.
	 */
	private PremierMainActivity mainActivity;
	private String TAG = "PremierSettingPersonCenterFragment";
	private View mRootView;
	private LinearLayout main_tab_device_layout, main_tab_person_layout,
			main_tab_home_layout, setting_userinfo,
			premier_slide_menu_trajectory, setting_purpose,
			gz_slide_menu_setting, premier_slide_menu_faq,
			premier_slide_menu_about, premier_slide_menu_record,
			premier_menu_civCamera;
	private LinearLayout llLogin, llPrivacy, llAgreementPrivacy;
	private TextView tvLogin;
	private View view;
	/**
	 * Created anew on each logout click and closed by forceLogoutRunnable.
	 */
	protected LoadingDialog operatingDialog;
	/**
	 * Kept as a field so onDestroy can remove the same runnable that the logout click posted.
	 */
	private Handler forceLogoutHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated before the host check, so a detached fragment still inflates but
		// returns null with no listeners attached.
		mRootView = inflater.inflate(R.layout.fragment_person_center, container,
				false);
		mainActivity = (PremierMainActivity) getActivity();
		if (mainActivity == null) {
			return null;
		}
		// initView must run first because it reads mRootView, which is assigned just above.
		initView();
		llLogin = (LinearLayout) mRootView.findViewById(R.id.llLogin);
		tvLogin = (TextView) mRootView.findViewById(R.id.tvLogin);
		// The label depends only on whether this lookup returns an empty string: length 0 shows
		// the login text, anything longer shows the logout text; the click handler below branches
		// on the same test.
		if (IBraceletplusSQLiteHelper.getRunningData(
				PremierMainActivity.iBraceletplusHelper, "", "").length() == 0) {
			tvLogin.setText(R.string.setting_user_info_login);
		} else {
			tvLogin.setText(R.string.setting_user_info_logout);
		}
		llLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While history sync runs the click only shows a toast, so neither logout nor the
				// login screen can interrupt it.
				if (PremierMainActivity.isSyncHistory) {
					Toast.makeText(mainActivity,
							getResources().getString(R.string.syncing),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (IBraceletplusSQLiteHelper.getRunningData(
						PremierMainActivity.iBraceletplusHelper, "", "")
						.length() > 0) {
					mainActivity.startLogoutThread();
					// Each logout click builds a fresh dialog and overwrites the field, so
					// forceLogoutRunnable closes the most recently shown one.
					operatingDialog = new LoadingDialog(mainActivity);
					operatingDialog.setTips(getResources().getString(R.string.action_logout_progress));
					operatingDialog
							.setCanceledOnTouchOutside(false);
					operatingDialog.show();
					// The runnable is posted unconditionally, so after 3000 ms the dialog closes
					// and login opens whether or not the logout thread has finished, unless the
					// fragment is destroyed first.
					forceLogoutHandler.postDelayed(forceLogoutRunnable, 3000);
				} else {
					backToLogin();
				}
			}
		});
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The raw device version is hex-decoded first; only a decoded string of exactly 12
		// characters is checked for camera support.
		String deviceVersion = SysUtils.hexStr2Str(PremierMainActivity
				.getdeviceVersion());
		if (deviceVersion.length() == 12) {
			// substring(4, 8) takes the four characters at indices 4 to 7, for example "DEFG" from
			// "ABCDEFGHIJKL", and MatchUtil decides from those whether the camera row shows.
			if (MatchUtil.supportCamera(deviceVersion.substring(4, 8))) {
				premier_menu_civCamera.setVisibility(View.VISIBLE);
			} else {
				premier_menu_civCamera.setVisibility(View.GONE);
			}
		} else {
			// Any other length, including an empty decoded string, leaves the camera row visible.
			premier_menu_civCamera.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		// Removing the callback before super.onDestroy keeps a pending logout timeout from closing
		// the dialog and starting login after the fragment is gone.
		forceLogoutHandler.removeCallbacks(forceLogoutRunnable);
		super.onDestroy();
	}

	// Closes the progress dialog and returns to login once the logout delay has passed
	Runnable forceLogoutRunnable = new Runnable() {
		@Override
		public void run() {
			// hide followed by dismiss closes the dialog and releases it; the field is not cleared
			// afterwards.
			operatingDialog.hide();
			operatingDialog.dismiss();
			backToLogin();
		}
	};

	/**
	 * Opens LoginActivity and then finishes the host activity, so Back from the login screen does
	 * not return to this menu.
	 */
	private void backToLogin() {
		Intent intent = new Intent(mainActivity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		mainActivity.finish();
	}

	private void initView() {
		main_tab_device_layout = (LinearLayout) mRootView
				.findViewById(R.id.main_tab_device_layout);
		main_tab_home_layout = (LinearLayout) mRootView
				.findViewById(R.id.main_tab_home_layout);
		main_tab_person_layout = (LinearLayout) mRootView
				.findViewById(R.id.main_tab_person_layout);
		setting_userinfo = (LinearLayout) mRootView
				.findViewById(R.id.setting_userinfo);
		premier_slide_menu_trajectory = (LinearLayout) mRootView
				.findViewById(R.id.premier_slide_menu_trajectory);
		setting_purpose = (LinearLayout) mRootView
				.findViewById(R.id.setting_purpose);
		gz_slide_menu_setting = (LinearLayout) mRootView
				.findViewById(R.id.gz_slide_menu_setting);
		premier_slide_menu_faq = (LinearLayout) mRootView
				.findViewById(R.id.premier_slide_menu_faq);
		premier_slide_menu_about = (LinearLayout) mRootView
				.findViewById(R.id.premier_slide_menu_about);
		premier_slide_menu_record = (LinearLayout) mRootView
				.findViewById(R.id.premier_slide_menu_record);
		premier_menu_civCamera = (LinearLayout) mRootView
				.findViewById(R.id.premier_menu_civCamera);
		// Every row registered here goes to this class's onClick, which dispatches on the view id;
		// the login row keeps its own listener from onCreateView.
		main_tab_device_layout.setOnClickListener(this);
		main_tab_home_layout.setOnClickListener(this);
		main_tab_person_layout.setOnClickListener(this);
		setting_userinfo.setOnClickListener(this);
		premier_slide_menu_trajectory.setOnClickListener(this);
		setting_purpose.setOnClickListener(this);
		gz_slide_menu_setting.setOnClickListener(this);
		premier_slide_menu_faq.setOnClickListener(this);
		premier_slide_menu_about.setOnClickListener(this);
		premier_slide_menu_record.setOnClickListener(this);
		premier_menu_civCamera.setOnClickListener(this);
		llPrivacy = (LinearLayout) mRootView.findViewById(R.id.llPrivacy);
		// The privacy row opens FeedBackActivity, see the llPrivacy case in onClick.
		llPrivacy.setOnClickListener(this);

		llAgreementPrivacy = (LinearLayout) mRootView
				.findViewById(R.id.llAgreementPrivacy);
		// The language comes from the JVM default locale, not from the resource configuration that
		// doRunning checks.
		final String language = Locale.getDefault().getLanguage();
		// Only a Chinese-language locale makes the agreement block visible and wires its two
		// links; for any other language the block keeps whatever visibility the layout gives it.
		if ("zh".equalsIgnoreCase(language)) {
			llAgreementPrivacy.setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.tvPrivacy).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mainActivity,
									PremierAboutActivity.class);
							Bundle extras = new Bundle();
							// PremierAboutActivity receives the key "title_name" with a fixed
							// token here, while the FAQ row passes a localized string under the
							// same key to a different activity.
							extras.putString("title_name", "user_privacy");
							intent.putExtras(extras);
							startActivity(intent);
						}
					});

			mRootView.findViewById(R.id.tvAgreement).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mainActivity,
									PremierAboutActivity.class);
							Bundle extras = new Bundle();
							extras.putString("title_name", "user_agreement");
							intent.putExtras(extras);
							startActivity(intent);
						}
					});
		}

	}

	@Override
	public void onClick(View v) {
		// Each fragment case follows one pattern: replace R.id.content_pane with a new instance,
		// commit, then record the instance and its class name on mainActivity through setFragment
		// and setmCurFragmentName so the host knows which page is showing.
		switch (v.getId()) {
		case R.id.main_tab_home_layout:
			PremierMainFragment premierMainFragment = new PremierMainFragment();
			FragmentManager fragmentManager = mainActivity.getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.content_pane, premierMainFragment);
			fragmentTransaction.commit();
			mainActivity.setFragment(premierMainFragment);
			mainActivity.setmCurFragmentName("PremierMainFragment");
			break;
		case R.id.main_tab_device_layout:
			PremierSettingDeviceInfoFragment premierSettingDeviceInfoFragment = new PremierSettingDeviceInfoFragment();
			FragmentManager fragmentDeviceManager = mainActivity
					.getFragmentManager();
			FragmentTransaction fragmentDeviceTransaction = fragmentDeviceManager
					.beginTransaction();
			fragmentDeviceTransaction.replace(R.id.content_pane,
					premierSettingDeviceInfoFragment);
			fragmentDeviceTransaction.commit();
			mainActivity.setFragment(premierSettingDeviceInfoFragment);
			mainActivity.setmCurFragmentName("PremierSettingDeviceInfoFragment");
			break;
		case R.id.setting_userinfo:
			PremierSettingUserInfoFragment premierSettingUserInfoFragment = new PremierSettingUserInfoFragment();
			FragmentManager fragmentUserInfoManager = mainActivity
					.getFragmentManager();
			FragmentTransaction fragmentUserInfoTransaction = fragmentUserInfoManager
					.beginTransaction();
			fragmentUserInfoTransaction.replace(R.id.content_pane,
					premierSettingUserInfoFragment);
			fragmentUserInfoTransaction.commit();
			mainActivity.setFragment(premierSettingUserInfoFragment);
			mainActivity.setmCurFragmentName("PremierSettingUserInfoFragment");
			break;
		case R.id.premier_slide_menu_trajectory:
			// Type 6 is passed through doRunning into the running screen's "type" extra.
			doRunning(6);
			break;
		case R.id.setting_purpose:
			PremierGoalSettingFragment premierGoalSettingFragment = new PremierGoalSettingFragment();
			FragmentManager fragmentGoalManager = mainActivity
					.getFragmentManager();
			FragmentTransaction fragmentGoalTransaction = fragmentGoalManager
					.beginTransaction();
			fragmentGoalTransaction.replace(R.id.content_pane,
					premierGoalSettingFragment);
			fragmentGoalTransaction.commit();
			mainActivity.setFragment(premierGoalSettingFragment);
			mainActivity.setmCurFragmentName("PremierGoalSettingFragment");
			break;
		case R.id.gz_slide_menu_setting:
			// As on the login row, notification settings cannot open while history sync is in
			// progress.
			if (PremierMainActivity.isSyncHistory) {
				Toast.makeText(mainActivity,
						getResources().getString(R.string.syncing),
						Toast.LENGTH_SHORT).show();
				return;
			}
			PremierSettingNotifyInfoFragment setNotifyInfoFragment = new PremierSettingNotifyInfoFragment();
			// Here the transaction comes from this fragment's own getFragmentManager(), which for
			// a fragment added directly to an activity is the same manager the other cases get
			// from mainActivity.
			getFragmentManager().beginTransaction()
					.replace(R.id.content_pane, setNotifyInfoFragment).commit();
			mainActivity.setFragment(setNotifyInfoFragment);
			mainActivity.setmCurFragmentName("PremierSettingNotifyInfoFragment");
			break;
		case R.id.premier_slide_menu_faq:
			Intent intent = new Intent();
			intent.setClass(mainActivity, HtmlContentActivity.class);
			Bundle extras = new Bundle();
			extras.putString("title_name",
					getResources().getString(R.string.user_manual));
			intent.putExtras(extras);
			startActivity(intent);
			break;
		case R.id.premier_slide_menu_about:
			PremierAboutFragment premierAboutFragment = new PremierAboutFragment();
			FragmentManager aboutFragmentManager = mainActivity
					.getFragmentManager();
			FragmentTransaction aboutFragmentTransaction = aboutFragmentManager
					.beginTransaction();
			aboutFragmentTransaction.replace(R.id.content_pane,
					premierAboutFragment);
			aboutFragmentTransaction.commit();
			mainActivity.setFragment(premierAboutFragment);
			mainActivity.setmCurFragmentName("PremierAboutFragment");
			break;
		case R.id.premier_slide_menu_record:
			// The static page index is set before the record fragment is created, so it is already
			// 2 when that fragment is built and attached.
			PremierMainActivity.currentPage = 2;
			PremierRecordNewFragment premierHistoryRecordFragment = new PremierRecordNewFragment();
			FragmentManager fragmentHistoryRecordManager = mainActivity
					.getFragmentManager();
			FragmentTransaction fragmentHistoryRecordTransaction = fragmentHistoryRecordManager
					.beginTransaction();
			fragmentHistoryRecordTransaction.replace(R.id.content_pane,
					premierHistoryRecordFragment);
			fragmentHistoryRecordTransaction.commit();
			mainActivity.setFragment(premierHistoryRecordFragment);
			mainActivity
					.setmCurFragmentName("PremierRecordNewFragment");
			break;
		case R.id.premier_menu_civCamera:
			// The camera screen is also blocked during history sync, with the same toast.
			if (PremierMainActivity.isSyncHistory) {
				Toast.makeText(mainActivity,
						getResources().getString(R.string.syncing),
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent startCameraIntent = new Intent(mainActivity,
					CameraActivity.class);
			startActivity(startCameraIntent);
			break;
		case R.id.llPrivacy:
			startActivity(new Intent(getActivity(), FeedBackActivity.class));
			break;
		default:
			break;
		}
	}

	protected void doRunning(int type) {
		Intent intent = null;
		// Google Maps variant only when Play Services is available and the locale is not China
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivity) == ConnectionResult.SUCCESS
				&& !getResources().getConfiguration().locale.getCountry()
						.equals("CN")) {
			intent = new Intent(mainActivity, RunningGMapActivity.class);
		} else {
			intent = new Intent(mainActivity, RunningActivity.class);
		}
		// Stored coordinates fall back to "0.0" when absent, so a first run passes 0.0, 0.0; a
		// stored value that is not a number makes Double.valueOf throw NumberFormatException
		// before the activity starts.
		Double latitude = Double
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						PremierMainActivity.iBraceletplusHelper, "latitude",
						"0.0"));
		Double longitude = Double
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						PremierMainActivity.iBraceletplusHelper, "longitude",
						"0.0"));
		final Bundle bd = new Bundle();
		bd.putInt("type", type);
		bd.putDouble("latitude", latitude);
		bd.putDouble("longitude", longitude);
		intent.putExtras(bd);
		// The activity is started from the fragment with request code 9, so any result goes back
		// to this fragment's onActivityResult with that code.
		startActivityForResult(intent, 9);
	}
}
