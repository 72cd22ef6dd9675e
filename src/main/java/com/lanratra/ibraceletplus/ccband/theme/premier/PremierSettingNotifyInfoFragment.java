/*
 * Builds the band settings screen as two UITableView lists: on/off switches for phone-side
 * functions, and reminder rows that open other screens when tapped. Each switch reads its starting
 * state from the running-data store through IBraceletplusSQLiteHelper and writes the new value
 * back when toggled. Two switches also start BluetoothLeService with a "cmd" extra so the band
 * gets the new settings. Some rows appear only when the decoded device version string allows them.
 * Calls run in a fixed order: onCreateView, then init, then initDb before createList, and the
 * tables are committed last.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.BluetoothLeService;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.OtaActivity;
import com.lanratra.ibraceletplus.ccband.OtaFirstAidActivity;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.MatchUtil;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;
import com.wangjie.wheelview.ABTextUtil;

import me.imid.view.SwitchButton;

/**
 * A Fragment shown inside PremierMainActivity's content_pane; it assumes that host type and casts
 * getActivity() to it throughout.
 */
public class PremierSettingNotifyInfoFragment extends Fragment {
    private String TAG = PremierSettingNotifyInfoFragment.class.getSimpleName();

    /**
     * Set in onCreateView and used later by the click listener and the two service-starting
     * methods, so those depend on onCreateView having run first.
     */
    private PremierMainActivity mainActivity = null;

    private String newPwd;
    private String oldPwd;
    private String newPwd2;

    private Thread changePwdThread;

    /**
     * Two tables filled by createList and drawn by commit in init: functionSetting holds the
     * switch rows and accountSetting holds the rows that open other screens.
     */
    UITableView functionSetting;
    UITableView accountSetting;

    /**
     * Reassigned to each popup row's value label in turn, so once createList returns it points at
     * the label of the last row built.
     */
    private TextView tvData;

    private RelativeLayout rlLocalCity;
    /**
     * Shared database helper copied from PremierMainActivity in initDb; every running-data read
     * and write in this class goes through it, apart from showNewFwVersion, which uses
     * BleFragmentActivity's helper.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper = null;

    /**
     * Row-type tags stored on each ViewItem with setType; AccountSettingClickListener switches on
     * these values to pick the screen to open, so each value must stay distinct.
     */
    private final int sleep_preference = 101;
    private final int firmware_version = 102;
    private final int alarm_notify = 103;
    private final int user_manual = 104;
    private final int all_notification = 105;
    private final int menu_sedentary_alarm = 106;
    private final int firmware_version_first_aid = 107;
    private final int heart_threshold = 108;//心率阈值

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View _rootView = inflater.inflate(
                R.layout.fragment_setting_notify_premier, container, false);
        // getActivity() returns null when the fragment is not attached; returning null then skips
        // building the view.
        mainActivity = (PremierMainActivity) getActivity();
        if (mainActivity == null) {
            return null;
        }

        // 返回
        LinearLayout llMenu = (LinearLayout) _rootView.findViewById(R.id.llMenu);

        llMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PremierMainActivity ma = (PremierMainActivity) getActivity();
                if (ma == null) {
                    return;
                }

                // The back row swaps content_pane to the person-center fragment, then records the
                // new fragment and its name on the activity so its record of the current fragment
                // matches what is shown.
                PremierSettingPersonCenterFragment fragment = new PremierSettingPersonCenterFragment();
                ma.getFragmentManager().beginTransaction()
                        .replace(R.id.content_pane, fragment).commit();
                ma.setFragment(fragment);
                ma.setmCurFragmentName("PremierSettingPersonCenterFragment");
            }
        });

        // Runs after the back listener is set; init needs _rootView because it looks up both
        // tables in it.
        init(_rootView);
        return _rootView;
    }

    private void init(View _view) {
        functionSetting = (UITableView) _view.findViewById(R.id.function_setting);
        accountSetting = (UITableView) _view.findViewById(R.id.account_setting);

        // Must come before createList, because every switch there reads its state through
        // iBraceletplusHelper.
        initDb();
        // 设置项列表
        createList();
        // Called only after createList has added every row, so each table is built from the
        // complete list.
        functionSetting.commit();
        accountSetting.commit();
    }

    private void initDb() {
        // Copies the activity's static helper rather than opening a new one, so this fragment and
        // the activity share one database connection.
        iBraceletplusHelper = PremierMainActivity.iBraceletplusHelper;
    }

    // 创建设置项列表
    private void createList() {
        PremierMainActivity ma = (PremierMainActivity) getActivity();
        if (ma == null)
            return;

        // Decoded once and used to gate the music and camera rows and the feature flags. Only a
        // 12-character result is checked further, and only its characters at indices 4 to 7 are
        // passed on.
        String strCurDeviceVersion = SysUtils.hexStr2Str(PremierMainActivity.getdeviceVersion());

        LayoutInflater factory = (LayoutInflater) ma
                .getSystemService(ma.LAYOUT_INFLATER_SERVICE);

        // -------------------------------------基础功能设置-----------------------------------------------
        functionSetting
                .setClickListener(new FunctionSettingClickListener());

        // 防丢器设置
        RelativeLayout rlAntiLost = (RelativeLayout) factory.inflate(
                R.layout.setting_function_switch_view, null);
        TextView title = (TextView) rlAntiLost
                .findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.setting_notify_base_function_anti_lost));
        View switchView = rlAntiLost.findViewById(R.id.switch_id);
        final ViewItem vi = new ViewItem(rlAntiLost);

        // 默认值
        boolean bEnableAntiLost = false;
        // Stores "false" under Enable_Anti_Lost each time the list is built, whatever value was
        // stored before.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Anti_Lost",
                String.valueOf(bEnableAntiLost));

        // 手机音乐控制
        RelativeLayout rlRemindMusic = (RelativeLayout) factory.inflate(
                R.layout.setting_function_switch_view, null);
        // The music title view is kept on the activity in tvMusic, not in a local variable, so the
        // activity code can reach the same view.
        ma.tvMusic = (TextView) rlRemindMusic
                .findViewById(R.id.setting_function_title);
        ma.tvMusic
                .setText(getString(R.string.setting_notify_base_function_remote_control_music));

        // An empty default means no package has been chosen; then the title gets no icon and its
        // click listener is cleared in the else branch.
        String packageName = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "P_ENABLE_REMOTE_PACKAGENAME_MUSIC", "");
        if (!packageName.isEmpty()) {
            try {
                // The chosen app's icon is scaled to 24 dp square and drawn to the right of the
                // title with 8 dp padding; setBounds is required because setCompoundDrawables uses
                // the drawable's bounds as given.
                Drawable png = getActivity().getPackageManager().getApplicationIcon(packageName);
                png.setBounds(0, 0, ABTextUtil.dip2px(getActivity(), 24),
                        ABTextUtil.dip2px(getActivity(), 24));
                ma.tvMusic.setCompoundDrawables(null, null, png, null);
                ma.tvMusic.setCompoundDrawablePadding(ABTextUtil
                        .dip2px(getActivity(), 8));

                // Tapping the title reads the stored package name again at click time and shows it
                // in a toast, so a change made after the list was built still appears.
                ma.tvMusic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String packageInfo = IBraceletplusSQLiteHelper.getRunningData(
                                iBraceletplusHelper, "P_ENABLE_REMOTE_PACKAGENAME_MUSIC", "");

                        Toast.makeText(getActivity(), packageInfo, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                // If the stored package is no longer installed, no icon is drawn and no listener
                // is set by this branch.
                e.printStackTrace();
            }
        } else {
            // Clearing the listener removes any toast handler set on this view before.
            ma.tvMusic.setOnClickListener(null);
        }

        switchView = rlRemindMusic.findViewById(R.id.switch_id);
        // A null or non-Checkable view skips the switch setup, but the row is still added below,
        // only without a working toggle.
        if (switchView != null && switchView instanceof Checkable) {
            SwitchButton cb;
            cb = (SwitchButton) switchView;

            // 默认值
            boolean bEnableRemoteControlMusic = false;
            // Boolean.valueOf returns true only for "true" in any letter case, so a missing key
            // falls back to the "false" default and any other stored text also reads as false.
            bEnableRemoteControlMusic = Boolean.valueOf(IBraceletplusSQLiteHelper
                    .getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music",
                            String.valueOf(bEnableRemoteControlMusic)));
            cb.setChecked(bEnableRemoteControlMusic);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // The new state is saved before anything else runs; turning the switch on also
                    // calls show() on the activity's adUser.
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                            "Enable_Remote_Control_Music", String.valueOf(isChecked));
                    if (isChecked)
                        ma.adUser.show();
                }
            });
        }
        ViewItem viRemoteControlMusic = new ViewItem(rlRemindMusic);

        // With a 12-character version, the row is shown only if MatchUtil accepts characters 4 to
        // 7. Any other length, including an empty string, shows the row unconditionally.
        if (strCurDeviceVersion.length() == 12) {
            if (MatchUtil.supportMusic(strCurDeviceVersion.substring(4, 8)))
                functionSetting.addViewItem(viRemoteControlMusic);
        } else {
            functionSetting.addViewItem(viRemoteControlMusic);
        }
        // 相机控制
        RelativeLayout rlRemindVideo = (RelativeLayout) factory.inflate(
                R.layout.setting_function_switch_view, null);
        title = (TextView) rlRemindVideo
                .findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.setting_notify_base_function_remote_control_camera));
        switchView = rlRemindVideo.findViewById(R.id.switch_id);
        if (switchView != null && switchView instanceof Checkable) {
            SwitchButton cb;
            cb = (SwitchButton) switchView;

            // 默认值
            boolean bEnableRemoteControlCamera = false;
            bEnableRemoteControlCamera = Boolean.valueOf(IBraceletplusSQLiteHelper
                    .getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera",
                            String.valueOf(bEnableRemoteControlCamera)));
            cb.setChecked(bEnableRemoteControlCamera);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                            "Enable_Remote_Control_Camera", String.valueOf(isChecked));
                    // Besides saving the value, the static flag on BleFragmentActivity is updated
                    // so the new camera setting takes effect without reading the database again.
                    BleFragmentActivity.bEnableRemoteControlCamera = isChecked;
                }
            });
        }
        ViewItem viRemoteControlVideo = new ViewItem(rlRemindVideo);
        // Same version gate as the music row, using MatchUtil.supportCamera on the same four
        // characters.
        if (strCurDeviceVersion.length() == 12) {
            if (MatchUtil.supportCamera(strCurDeviceVersion.substring(4, 8)))
                functionSetting.addViewItem(viRemoteControlVideo);
        } else {
            functionSetting.addViewItem(viRemoteControlVideo);
        }

        // 来电提醒
        RelativeLayout rlIncomingCall = (RelativeLayout) factory.inflate(
                R.layout.setting_function_switch_view, null);
        title = (TextView) rlIncomingCall
                .findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.setting_notify_base_function_new_call));
        switchView = rlIncomingCall.findViewById(R.id.switch_id);
        if (switchView != null && switchView instanceof Checkable) {
            SwitchButton cb;
            cb = (SwitchButton) switchView;

            // 默认值
            boolean bEnableNewCall = false;
            bEnableNewCall = Boolean.valueOf(IBraceletplusSQLiteHelper
                    .getRunningData(iBraceletplusHelper, "Enable_New_Call",
                            String.valueOf(bEnableNewCall)));
            cb.setChecked(bEnableNewCall);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Call",
                            String.valueOf(isChecked));
                }
            });
        }
        ViewItem viIncomingCall = new ViewItem(rlIncomingCall);
        // Incoming-call and SMS rows have no version gate and are always added; their switches
        // only store the value.
        functionSetting.addViewItem(viIncomingCall);

        // 短信提醒
        RelativeLayout rlNewSms = (RelativeLayout) factory.inflate(
                R.layout.setting_function_switch_view, null);
        title = (TextView) rlNewSms.findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.setting_notify_base_function_new_sms));
        switchView = rlNewSms.findViewById(R.id.switch_id);
        if (switchView != null && switchView instanceof Checkable) {
            SwitchButton cb;
            cb = (SwitchButton) switchView;

            // 默认值
            boolean bEnableNewSms = false;
            bEnableNewSms = Boolean.valueOf(IBraceletplusSQLiteHelper
                    .getRunningData(iBraceletplusHelper, "Enable_New_Sms",
                            String.valueOf(bEnableNewSms)));
            cb.setChecked(bEnableNewSms);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Sms",
                            String.valueOf(isChecked));
                }
            });
        }
        ViewItem viNewSms = new ViewItem(rlNewSms);
        functionSetting.addViewItem(viNewSms);

        // 抬腕亮屏
        RelativeLayout rlScreenLight = (RelativeLayout) factory.inflate(R.layout.setting_function_switch_view, null);
        title = (TextView) rlScreenLight.findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.setting_notify_Bright_Screen));
        switchView = rlScreenLight.findViewById(R.id.switch_id);
        if (switchView != null && switchView instanceof Checkable) {
            SwitchButton mSwitchButton = (SwitchButton) switchView;

            // 默认值
            boolean bEnableTorn = false;
            // Stored under the key Turnthewrist_switch; the same text must be used wherever this
            // setting is read back.
            bEnableTorn = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Turnthewrist_switch", String.valueOf(bEnableTorn)));
            mSwitchButton.setChecked(bEnableTorn);

            mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Turnthewrist_switch", String.valueOf(isChecked));
                    // Saved first, then the service is asked to push device parameters, so the
                    // service can read the new value from the store.
                    write9BCMD();
                }
            });
        }
        ViewItem viScreenLight = new ViewItem(rlScreenLight);
        functionSetting.addViewItem(viScreenLight);

        // Both static flags are set to true before the version check, so a version string that is
        // not 12 characters long leaves both features shown. isSupportNewFeatures receives
        // characters 4 to 7 and can change the flags.
        SysUtils.issupport_automatic_detection = true;
        SysUtils.issupport_heart_threshold = true;
        if (strCurDeviceVersion.length() == 12) {
            SysUtils.isSupportNewFeatures(strCurDeviceVersion.substring(4, 8));
        }
        // Read after isSupportNewFeatures, so it holds that call's result for a 12-character
        // version.
        if (SysUtils.issupport_automatic_detection) {
            RelativeLayout rlAutoCheck = (RelativeLayout) factory.inflate(R.layout.setting_function_switch_view, null);
            title = (TextView) rlAutoCheck.findViewById(R.id.setting_function_title);
            title.setText(getString(R.string.automatic_detection_switch));
            switchView = rlAutoCheck.findViewById(R.id.switch_id);
            if (switchView != null && switchView instanceof Checkable) {
                SwitchButton mSwitchButton = (SwitchButton) switchView;
                boolean bAutomaticDetectionSwitist = false;
                bAutomaticDetectionSwitist = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "automatic_detection_switch", String.valueOf(bAutomaticDetectionSwitist)));
                mSwitchButton.setChecked(bAutomaticDetectionSwitist);
                mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "automatic_detection_switch", String.valueOf(isChecked));
                        // Saved first, then the FF parameter command is requested, so the service
                        // can read the stored value.
                        writeFFCMD();
                    }
                });
            }
            ViewItem viAutoCheck = new ViewItem(rlAutoCheck);
            functionSetting.addViewItem(viAutoCheck);
        }

        // --------------------------------------------提醒设置---------------------------------------
        accountSetting.setClickListener(new AccountSettingClickListener());

        //通知
        RelativeLayout rlApp = (RelativeLayout) factory.inflate(
                R.layout.setting_function_popup_view, null);
        title = (TextView) rlApp.findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.message_push));
        tvData = (TextView) rlApp.findViewById(R.id.tvData);
        tvData.setText("");
        ViewItem viApp = new ViewItem(rlApp);
        // The type, not the row position, decides which screen the click listener opens, so rows
        // may be hidden or reordered without breaking the mapping.
        viApp.setType(all_notification);
        accountSetting.addViewItem(viApp);

        // Shares the static flag set just before isSupportNewFeatures, so a 12-character version
        // can hide this row.
        if (SysUtils.issupport_heart_threshold) {
            // 心率阈值
            RelativeLayout rlHeartAlarm = (RelativeLayout) factory.inflate(
                    R.layout.setting_function_popup_view, null);
            title = (TextView) rlHeartAlarm.findViewById(R.id.setting_function_title);
            title.setText(getString(R.string.heart_alarm));
            tvData = (TextView) rlHeartAlarm.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem viHeartAlarm = new ViewItem(rlHeartAlarm);
            viHeartAlarm.setType(heart_threshold);
            accountSetting.addViewItem(viHeartAlarm);
        }

        // 久坐提醒
        RelativeLayout rlSedentarayAlarm = (RelativeLayout) factory.inflate(
                R.layout.setting_function_popup_view_noicon, null);
        title = (TextView) rlSedentarayAlarm.findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.setting_notify_alarm_sit_long));
        tvData = (TextView) rlSedentarayAlarm.findViewById(R.id.tvData);
        tvData.setText("");
        switchView = rlSedentarayAlarm.findViewById(R.id.switch_id);
        // The sedentary row has both a switch and a click target. The switch stores
        // Enable_Alarm_Idle, as the idle screen's switch does, while a tap on the row opens that
        // screen through its type.
        if (switchView != null && switchView instanceof Checkable) {
            SwitchButton cb;
            cb = (SwitchButton) switchView;

            // 默认值
            boolean bAlarmSitLong = false;
            bAlarmSitLong = Boolean.valueOf(IBraceletplusSQLiteHelper
                    .getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle",
                            String.valueOf(bAlarmSitLong)));
            cb.setChecked(bAlarmSitLong);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                            "Enable_Alarm_Idle", String.valueOf(isChecked));
                }
            });
        }
        ViewItem viSedentaryMenu = new ViewItem(rlSedentarayAlarm);
        // A tap outside the switch opens the idle alarm screen by way of this type.
        viSedentaryMenu.setType(menu_sedentary_alarm);
        accountSetting.addViewItem(viSedentaryMenu);

        // 睡眠偏好
        RelativeLayout rlSleepPreference = (RelativeLayout) factory.inflate(
                R.layout.setting_function_popup_view, null);
        title = (TextView) rlSleepPreference.findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.setting_sleep_preference));
        tvData = (TextView) rlSleepPreference.findViewById(R.id.tvData);
        tvData.setText("");
        ViewItem viSleepPreference = new ViewItem(rlSleepPreference);
        viSleepPreference.setType(sleep_preference);
        accountSetting.addViewItem(viSleepPreference);

        // 闹钟提醒
        RelativeLayout rlAlarmNotify = (RelativeLayout) factory.inflate(
                R.layout.setting_function_popup_view, null);
        title = (TextView) rlAlarmNotify.findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.setting_notify_alarm_notify));
        tvData = (TextView) rlAlarmNotify.findViewById(R.id.tvData);
        tvData.setText("");
        ViewItem viAlarmNotify = new ViewItem(rlAlarmNotify);
        viAlarmNotify.setType(alarm_notify);
        accountSetting.addViewItem(viAlarmNotify);

        // 固件版本
        RelativeLayout rl_FwVersion = (RelativeLayout) factory.inflate(
                R.layout.setting_function_popup_view, null);
        title = (TextView) rl_FwVersion.findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.upgrade_new_firmware_version));
        tvData = (TextView) rl_FwVersion.findViewById(R.id.tvData);
        // Returns "●" when the stored server version is newer than the band's, otherwise an empty
        // string, which leaves the label blank.
        String strIsNewFw = showNewFwVersion();
        {
            // The red color is applied whether or not the mark is present; an empty text simply
            // shows nothing.
            tvData.setText(strIsNewFw);
            tvData.setTextColor(getResources().getColor(R.color.red));
        }

        ViewItem viFwVersion = new ViewItem(rl_FwVersion);
        viFwVersion.setType(firmware_version);
        accountSetting.addViewItem(viFwVersion);

        // 急救固件升级
        RelativeLayout rl_FwVersion_First_Aid = (RelativeLayout) factory.inflate(
                R.layout.setting_function_popup_view, null);
        title = (TextView) rl_FwVersion_First_Aid.findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.ota_first_aid_device_update_content));
        tvData = (TextView) rl_FwVersion_First_Aid.findViewById(R.id.tvData);
        tvData.setText("");

        ViewItem viFwVersionFirstAid = new ViewItem(rl_FwVersion_First_Aid);
        // Opens OtaFirstAidActivity on tap; the label stays empty because no version check is done
        // for this row.
        viFwVersionFirstAid.setType(firmware_version_first_aid);
        accountSetting.addViewItem(viFwVersionFirstAid);


    }

    /**
     * Starts BluetoothLeService with cmd "updateDeviceParams" in the extras; the service acts on
     * the command when it receives the intent. mainActivity must be set, which onCreateView does.
     */
    private void write9BCMD() {
        final Intent intent = new Intent(mainActivity, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "updateDeviceParams");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startService(intent);
    }

    /**
     * Same pattern as write9BCMD, but it sends cmd "setDeviceParamsFF".
     */
    private void writeFFCMD() {

        final Intent intent = new Intent(mainActivity, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "setDeviceParamsFF");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startService(intent);
    }

    /**
     * Maps a tapped row to a screen through the type stored on its ViewItem. Types with no case,
     * or rows that never had a type set, fall through to the default branch and do nothing.
     */
    private class AccountSettingClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {
            // index is the tapped position in accountSetting; the row is fetched from that table,
            // so the index must come from the same table.
            ViewItem vi = accountSetting.getViewItem(index);
            int type = vi.getType();
            Intent intent = new Intent();

            switch (type) {
                case sleep_preference:
                    intent.setClass(mainActivity,
                            SleepPreferenceActivity.class);
                    startActivity(intent);
                    break;
                case heart_threshold:
                    intent.setClass(mainActivity, HeartSetActivity.class);
                    startActivity(intent);
                    break;
                case firmware_version:
                    intent.setClass(mainActivity, OtaActivity.class);
                    startActivity(intent);

                    break;
                case firmware_version_first_aid:
                    intent.setClass(mainActivity, OtaFirstAidActivity.class);
                    startActivity(intent);

                    break;
                case alarm_notify:
                    intent.setClass(mainActivity,
                            DupSettingAlarmsInfoActivity.class);
                    // The alarm and idle screens both start with request code 1, while the other
                    // screens are started without asking for a result.
                    startActivityForResult(intent, 1);
                    break;
                case user_manual:
                    intent.setClass(mainActivity, HtmlContentActivity.class);
                    // The user-manual screen gets its title through the "title_name" extra.
                    Bundle bundle = new Bundle();
                    bundle.putString("title_name", getResources().getString(R.string.user_manual));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case all_notification:
                    intent.setClass(mainActivity, AppShowNotificationActivity.class);
                    startActivity(intent);
                    break;
                case menu_sedentary_alarm:
                    intent.setClass(mainActivity, DupSettingAlarmIdleInfoActivity.class);
                    startActivityForResult(intent, 1);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Function rows use their own switches, so a tap on a row only logs its index.
     */
    private class FunctionSettingClickListener implements UITableView.ClickListener {

        @Override
        public void onClick(int index) {
            Log.d("FunctionSetting", "item clicked: " + index);
        }

    }

    // 检查是否有新的固件版本
    private String showNewFwVersion() {
        // Compares two version strings read from the running-data store, with keys built from the
        // band's address. Only characters from index 9 onward take part in the comparison.
        String newServerFwVer;
        String newDeviceFwVer;
        String sNewFw = "";
        // Reads the stored band through BleFragmentActivity's helper, not this fragment's field.
        BleDeviceItem ble = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

        String address = "";
        // Colons are removed so the address can be used as a key suffix; with no stored address
        // the suffix is empty.
        if (ble.getBleDeviceAddress() != null) {
            address = ble.getBleDeviceAddress().replaceAll(":", "");
        }
        // 获取服务器版本信息
        newServerFwVer = IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper,
                String.format("P_ServiceFwVersion_%1$s", address), "");
        Log.i("mytest", "newServerFwVer 获取本地保存服务器版本：" + newServerFwVer);

        int curServerVersionInt = 0;
        int curDeviceVersionInt = 0;

        // 版本号从第 9 个字符开始
        char[] curServerVersion = newServerFwVer.toCharArray();
        String curServerVersionStr = "";
        // Each character from index 9 on is replaced by its decimal char code and the codes are
        // joined. For example, characters '1','2','3' give "49"+"50"+"51" = "495051". A server
        // string of 9 characters or fewer gives "".
        for (int i = 9; i < curServerVersion.length; i++) {
            curServerVersionStr = curServerVersionStr + String.valueOf((int) curServerVersion[i]);
        }

        // 获取设备版本信息
        newDeviceFwVer = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_" + address, "");
        // Converted with hexStr2Str before the length check; only a 12-character result goes on to
        // the comparison, otherwise the method returns "".
        newDeviceFwVer = SysUtils.hexStr2Str(newDeviceFwVer);

        if (newDeviceFwVer != null && newDeviceFwVer.length() == 12) {
            char[] curDeviceVersion = newDeviceFwVer.toCharArray();
            String curDeviceVersionStr = "";
            // A 12-character device string always yields exactly three codes, from indices 9, 10
            // and 11, built the same way as the server part.
            for (int i = 9; i < curDeviceVersion.length; i++) {
                curDeviceVersionStr = curDeviceVersionStr + String.valueOf((int) curDeviceVersion[i]);
            }
            try {
                // An empty string, or a long tail whose joined codes exceed the int range, makes
                // parsing throw; the value then stays 0.
                curServerVersionInt = Integer.valueOf(curServerVersionStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                curDeviceVersionInt = Integer.valueOf(curDeviceVersionStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Strict comparison: equal versions, or a server value of 0 because of a failed parse,
            // produce no mark.
            if (curServerVersionInt > curDeviceVersionInt) {
                sNewFw = "●";
            }

        }
        return sNewFw;
    }
}
