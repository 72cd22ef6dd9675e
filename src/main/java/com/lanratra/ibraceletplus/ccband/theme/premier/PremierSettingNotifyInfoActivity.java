/*
 * Builds a settings screen with two tables: seven switch rows whose on/off state is stored through
 * IBraceletplusSQLiteHelper running data, and one row that opens the user manual. onCreate
 * inflates the layout and finds both tables. It then opens the helper before createList, because
 * createList reads each switch's saved value through that helper, and commits the tables once all
 * rows are added. Each switch writes its new state straight back as the string "true" or "false"
 * under the same key it was read from. A click on the first row of the second table starts
 * HtmlContentActivity with the manual's title and raw resource id in the extras.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import me.imid.view.SwitchButton;

public class PremierSettingNotifyInfoActivity extends Activity {

    /**
     * Holds the seven switch rows; their clicks are only logged, since the switches carry the
     * state changes.
     */
    UITableView functionSetting;
    /**
     * Holds the user manual row, whose click at index 0 opens the manual.
     */
    UITableView otherSetting;
    private RelativeLayout rlLocalCity;
    /**
     * Data text view of the user manual row, assigned in createList and set to an empty string
     * there.
     */
    private TextView tvData;

    /**
     * Created once in initDb and captured by every switch listener, so all reads and writes on
     * this screen go through this one instance.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_notify_premier);

        functionSetting = (UITableView) findViewById(R.id.function_setting);
        otherSetting = (UITableView) findViewById(R.id.other_setting);
        // initDb must come first: createList passes iBraceletplusHelper into getRunningData and
        // into the listeners, and it would still be null if the order were swapped.
        initDb();
        createList();

        // Both tables are committed only after createList has added every item to them.
        functionSetting.commit();
        otherSetting.commit();

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        // The back area simply finishes the activity; no result is set for a caller.
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initDb(){
        // Database file name "ibraceletplus.db" and version 2 are handed to the helper; the stored
        // switch values depend on both.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2);
    }

    /**
     * Inflates each row from a shared layout, fills in its title and subtitle, and for switch rows
     * loads the saved state and registers a listener that saves changes. Rows are then wrapped in
     * ViewItem and appended, so their order here is their index in the table.
     */
    private void createList(){

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One listener serves all seven rows of functionSetting, and it only logs the clicked
        // index.
        FunctionSettingClickListener clickListener = new FunctionSettingClickListener();

        functionSetting.setClickListener(clickListener);

        // first item
        RelativeLayout rlAntiLost = (RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);

        // set item title and sub title
        final TextView title = (TextView) rlAntiLost.findViewById(R.id.setting_function_title);
        title.setText(getString(R.string.setting_notify_base_function_anti_lost));

        final TextView subTitle = (TextView) rlAntiLost.findViewById(R.id.setting_function_sub_title);
        subTitle.setText(getString(R.string.setting_notify_base_function_anti_lost_desc));

        // set item Switch
        final View switch_id = rlAntiLost.findViewById(R.id.switch_id);
        // The switch is set up only if the found view is Checkable. It is then cast to
        // SwitchButton, so the layout's switch_id view must be a SwitchButton or the cast throws.
        if(switch_id != null && switch_id instanceof android.widget.Checkable) {
            SwitchButton b = (SwitchButton)switch_id;
            // The stored string is parsed with Boolean.valueOf, which gives true only for "true"
            // in any case. Example: with the default "false" passed in, a missing or unreadable
            // value leaves the switch off. setChecked runs before the listener is attached, so
            // loading the saved state does not write it back.
            b.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(false))));
            b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The key here must match the one read above exactly; a mismatch would save to
                    // one key and load from another, and the switch would appear to reset each
                    // time the screen opens.
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(isChecked));
                }
            });
        }

        final ViewItem viewItemAntiLost = new ViewItem(rlAntiLost);
        functionSetting.addViewItem(viewItemAntiLost);

        // Second row: the same inflate, fill, load, listen pattern as anti-lost, under the key
        // "Enable_Remote_Control_Music" with default false.
        RelativeLayout rlRemoteControlMusic = (RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);

        // set item title and sub title
        final TextView titleRemoteControlMusic = (TextView) rlRemoteControlMusic.findViewById(R.id.setting_function_title);
        titleRemoteControlMusic.setText(getString(R.string.setting_notify_base_function_remote_control_music));

        final TextView subTitleRemoteControlMusic = (TextView) rlRemoteControlMusic.findViewById(R.id.setting_function_sub_title);
        subTitleRemoteControlMusic.setText(getString(R.string.setting_notify_base_function_remote_control_music_desc));

        // set item Switch
        final View switch_idRemoteControlMusic = rlRemoteControlMusic.findViewById(R.id.switch_id);
        if(switch_idRemoteControlMusic != null && switch_idRemoteControlMusic instanceof android.widget.Checkable) {
            SwitchButton b = (SwitchButton)switch_idRemoteControlMusic;
            b.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(false))));
            b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(isChecked));
                }
            });
        }

        final ViewItem viewItemRemoteControlMusic = new ViewItem(rlRemoteControlMusic);
        functionSetting.addViewItem(viewItemRemoteControlMusic);

        // Third row, key "Enable_Remote_Control_Camera", default false.
        RelativeLayout rlRemoteControlCamera = (RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);

        // set item title and sub title
        final TextView titleRemoteControlCamera = (TextView) rlRemoteControlCamera.findViewById(R.id.setting_function_title);
        titleRemoteControlCamera.setText(getString(R.string.setting_notify_base_function_remote_control_camera));

        final TextView subTitleRemoteControlCamera = (TextView) rlRemoteControlCamera.findViewById(R.id.setting_function_sub_title);
        subTitleRemoteControlCamera.setText(getString(R.string.setting_notify_base_function_remote_control_camera_desc));

        // set item Switch
        final View switch_idRemoteControlCamera = rlRemoteControlCamera.findViewById(R.id.switch_id);
        if(switch_idRemoteControlCamera != null && switch_idRemoteControlCamera instanceof android.widget.Checkable) {
            SwitchButton b = (SwitchButton)switch_idRemoteControlCamera;
            b.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(false))));
            b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(isChecked));
                }
            });
        }

        final ViewItem viewItemRemoteControlCamera = new ViewItem(rlRemoteControlCamera);
        functionSetting.addViewItem(viewItemRemoteControlCamera);

        // Fourth row, key "Enable_New_Call", default false.
        RelativeLayout rlNewCall = (RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);

        // set item title and sub title
        final TextView titleNewCall = (TextView) rlNewCall.findViewById(R.id.setting_function_title);
        titleNewCall.setText(getString(R.string.setting_notify_base_function_new_call));

        final TextView subTitleNewCall = (TextView) rlNewCall.findViewById(R.id.setting_function_sub_title);
        subTitleNewCall.setText(getString(R.string.setting_notify_base_function_new_call_desc));

        // set item Switch
        final View switch_idNewCall = rlNewCall.findViewById(R.id.switch_id);
        if(switch_idNewCall != null && switch_idNewCall instanceof android.widget.Checkable) {
            SwitchButton b = (SwitchButton)switch_idNewCall;
            b.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(false))));
            b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(isChecked));
                }
            });
        }

        final ViewItem viewItemNewCall = new ViewItem(rlNewCall);
        functionSetting.addViewItem(viewItemNewCall);

        // Fifth row, key "Enable_New_Sms", default false.
        RelativeLayout rlNewSms = (RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);

        // set item title and sub title
        final TextView titleNewSms = (TextView) rlNewSms.findViewById(R.id.setting_function_title);
        titleNewSms.setText(getString(R.string.setting_notify_base_function_new_sms));

        final TextView subTitleNewSms = (TextView) rlNewSms.findViewById(R.id.setting_function_sub_title);
        subTitleNewSms.setText(getString(R.string.setting_notify_base_function_new_sms_desc));

        // set item Switch
        final View switch_idNewSms = rlNewSms.findViewById(R.id.switch_id);
        if(switch_idNewSms != null && switch_idNewSms instanceof android.widget.Checkable) {
            SwitchButton b = (SwitchButton)switch_idNewSms;
            b.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(false))));
            b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(isChecked));
                }
            });
        }

        final ViewItem viewItemNewSms = new ViewItem(rlNewSms);
        functionSetting.addViewItem(viewItemNewSms);

        // Sixth row, key "Enable_New_Email"; unlike the rows above, its default is true.
        RelativeLayout rlNewEmail = (RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);

        // set item title and sub title
        final TextView titleNewEmail = (TextView) rlNewEmail.findViewById(R.id.setting_function_title);
        titleNewEmail.setText(getString(R.string.setting_notify_base_function_new_email));

        final TextView subTitleNewEmail = (TextView) rlNewEmail.findViewById(R.id.setting_function_sub_title);
        subTitleNewEmail.setText(getString(R.string.setting_notify_base_function_new_email_desc));

        // set item Switch
        final View switch_idNewEmail = rlNewEmail.findViewById(R.id.switch_id);
        if(switch_idNewEmail != null && switch_idNewEmail instanceof android.widget.Checkable) {
            SwitchButton b = (SwitchButton)switch_idNewEmail;
            // Default "true": with nothing stored yet, the email switch shows on, while call and
            // SMS show off.
            b.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Email", String.valueOf(true))));
            b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Email", String.valueOf(isChecked));
                }
            });
        }

        final ViewItem viewItemNewEmail = new ViewItem(rlNewEmail);
        functionSetting.addViewItem(viewItemNewEmail);

        // Seventh and last switch row, the vibrate mode setting, stored under
        // "Enable_Vibrate_Mode".
        RelativeLayout rlVibrateMode = (RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);

        // set item title and sub title
        final TextView title_vibrate_mode = (TextView) rlVibrateMode.findViewById(R.id.setting_function_title);
        title_vibrate_mode.setText(getString(R.string.setting_notify_vibrate_mode));

        final TextView sub_title_vibrate_mode = (TextView) rlVibrateMode.findViewById(R.id.setting_function_sub_title);
        sub_title_vibrate_mode.setText(getString(R.string.setting_notify_vibrate_mode_desc));

        // set item Switch
        final View switch_idVibrateMode = rlVibrateMode.findViewById(R.id.switch_id);
        if(switch_idVibrateMode != null && switch_idVibrateMode instanceof android.widget.Checkable) {
            SwitchButton b = (SwitchButton)switch_idVibrateMode;
            // Also defaults to "true", so vibrate mode shows on until the user turns it off and
            // "false" is saved.
            b.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Vibrate_Mode", String.valueOf(true))));
            b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Vibrate_Mode", String.valueOf(isChecked));
                }
            });
        }

        final ViewItem viewItemVibrateMode = new ViewItem(rlVibrateMode);
        functionSetting.addViewItem(viewItemVibrateMode);


        // The second table gets its own listener, because its row index drives navigation rather
        // than logging only.
        OtherSettingClickListener otherSettingClickListener = new OtherSettingClickListener();

        otherSetting.setClickListener(otherSettingClickListener);

        // first item user manual
        RelativeLayout rlUserManual = (RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view, null);

        // set item title and sub title
        final TextView titleUserManual = (TextView) rlUserManual.findViewById(R.id.setting_function_title);
        titleUserManual.setText(getString(R.string.user_manual));


        final TextView subTitleUserManual = (TextView) rlUserManual.findViewById(R.id.setting_function_sub_title);
        // The manual row has no subtitle, so it is set to an empty string.
        subTitleUserManual.setText("");

        // set item data text
        this.tvData = (TextView) rlUserManual.findViewById(R.id.tvData);
        this.tvData.setText("");


        final ViewItem viewItemUserManual = new ViewItem(rlUserManual);
        // This is the only item added to otherSetting, which makes its index 0, the value
        // OtherSettingClickListener checks.
        otherSetting.addViewItem(viewItemUserManual);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(data == null) {
            return;
        }
    }


    /**
     * Receives clicks on functionSetting rows and logs the index; switch state is saved by the
     * SwitchButton listeners, not here.
     */
    private class FunctionSettingClickListener implements UITableView.ClickListener {

        @Override
        public void onClick(int index) {

            Log.d("FunctionSetting", "item clicked: " + index);
        }



    }

    /**
     * Maps clicks on otherSetting rows to actions; any index other than 0 is only logged.
     */
    private class OtherSettingClickListener implements UITableView.ClickListener {

        @Override
        public void onClick(int index) {
            Log.d("InfoSetting", "item clicked: " + index);

            // open the user manual
            if(index == 0){
                Intent intent = new Intent(PremierSettingNotifyInfoActivity.this, HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                // The title goes in under "title_name" and the raw manual resource under "raw_id".
                // HtmlContentActivity must read the same key names to get the values.
                bundle.putString("title_name", getResources().getString(R.string.user_manual));
                bundle.putInt("raw_id", R.raw.usermanual);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }
}
