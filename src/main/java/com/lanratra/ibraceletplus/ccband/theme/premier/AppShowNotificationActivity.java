/*
 * Shows a fixed list of messaging apps, each with a switch that records whether notifications from
 * that package are wanted, stored in the SQLite running data under "nls_" plus the package name.
 * onCreate builds the lists, attaches the adapter, and wires two tab labels that switch the
 * adapter's data and type through updateAppList. It also wires a row that opens the
 * notification-listener settings. When this app is not among the enabled notification listeners, a
 * dialog offers to open those settings.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.CommonAttributes;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import java.util.ArrayList;
import java.util.List;

import me.imid.view.SwitchButton;

public class AppShowNotificationActivity extends Activity {
	private List<PackageInfo> customApps;
	private List<PackageInfo> systemApps;
	private ListView lv;
	MyAdapter adapter;
	private TextView customAppsBtn;
	private TextView systemAppsBtn;
	private TextView index_port1;
	private TextView index_port2;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Row package names; index i here must match index i in saPackageName, because getView labels
	 * each row by its position in that array.
	 */
	private String[] saPackage = {
			CommonAttributes.NOTIFICATION_PACKAGE_WECHAT,
			CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ,
			CommonAttributes.NOTIFICATION_PACKAGE_FACEBOOK,
			CommonAttributes.NOTIFICATION_PACKAGE_TWITTER,
			CommonAttributes.NOTIFICATION_PACKAGE_LINE,
			CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP,
			CommonAttributes.NOTIFICATION_PACKAGE_SKYPE,
			CommonAttributes.NOTIFICATION_PACKAGE_INSTAGRAM,
			CommonAttributes.NOTIFICATION_PACKAGE_LINKEDIN };
	private String[] saPackageName = { "Wechat", "QQ", "Facebook", "Twitter",
			"Line", "Whatsapp", "Skype", "Instagram", "LinkedIn" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appshownotificationactivity);
		// 找到两个TextView
		customAppsBtn = (TextView) this.findViewById(R.id.button01);
		systemAppsBtn = (TextView) this.findViewById(R.id.button02);

		index_port1 = (TextView) this.findViewById(R.id.index_port1);
		index_port2 = (TextView) this.findViewById(R.id.index_port2);
		// The two indicator views mark the active tab; the custom tab starts selected, matching
		// the adapter built below.
		index_port1.setVisibility(View.VISIBLE);
		index_port2.setVisibility(View.INVISIBLE);

		// 找到ListView
		lv = (ListView) this.findViewById(R.id.lv);
		// 加载自定义和系统应用
		loadApps();
		// 初始化自定义应用（默认）
		adapter = new MyAdapter(this, customApps);
		lv.setAdapter(adapter);

		customAppsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAppList(customApps, 1);
				index_port1.setVisibility(View.VISIBLE);
				index_port2.setVisibility(View.INVISIBLE);
			}
		});

		systemAppsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows zero rows, since loadApps creates systemApps empty and nothing adds to it.
				updateAppList(systemApps, 0);
				index_port1.setVisibility(View.INVISIBLE);
				index_port2.setVisibility(View.VISIBLE);
			}
		});

		LinearLayout r1_ll_back = (LinearLayout) this.findViewById(R.id.llBack);
		r1_ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppShowNotificationActivity.this.finish();

			}
		});

		LinearLayout set_notification_ll = (LinearLayout) this
				.findViewById(R.id.set_notification);
		set_notification_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(
						"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));

			}

		});
		// Assigned here in onCreate, before the list's first layout pass, so it is set by the time
		// getView reads switch states through it.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				"ibraceletplus.db", null, 2);
		
		// Checked on every creation, so the prompt comes back each time the screen opens until
		// access is granted.
		if (!isEnabledNotificationListener())
			showConfirmDialog();

	}

	// 加载自定义和系统应用
	private void loadApps() 
	{
		// Only customApps is filled: one bare PackageInfo per saPackage entry, carrying just the
		// package name, so nothing is looked up from installed apps and the list always has nine
		// rows.
		customApps = new ArrayList<PackageInfo>();
		systemApps = new ArrayList<PackageInfo>();
		for (int i = 0; i < saPackage.length; i++) 
		{
			PackageInfo info = new PackageInfo();
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = saPackage[i];
			customApps.add(info);
		}
	}
	
	private void updateAppList(List<PackageInfo> data, int type) 
	{
		// The list and the type change together; getCount depends only on the type, so both must
		// be set before the refresh.
		adapter.setData(data, type);//设置数据
		adapter.notifyDataSetChanged();//刷新列表
	}

	// 定义一个类 继承BaseAdapter桥梁
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private List<PackageInfo> apps;
		private int type=1;

		// 初始化
		private MyAdapter(Context context, List<PackageInfo> apps) 
		{
			this.mInflater = LayoutInflater.from(context);
			this.apps = apps;
		}

		public void setData(List<PackageInfo> data, int type) 
		{
			this.apps = data;
			this.type = type;
		}

		@Override
		public int getCount() 
		{
			// The row count comes from the outer list chosen by type, not from apps, so setData
			// must pass the list that matches its type.
			if (type == 0) {
				return systemApps.size();
			} 
			else {
				return customApps.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the PackageInfo, so callers get no app object from
			// here.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			  // 声明ViewHolder变量holder
			final ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
			// only when no old view is offered.
			if (convertView == null)
			 {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item, null);
				holder.appicon = (ImageView) convertView.findViewById(R.id.appicon);
				holder.appName = (TextView) convertView.findViewById(R.id.appName);
				holder.MsgSwitchButton = (SwitchButton) convertView.findViewById(R.id.MsgSwitchButton);
				holder.packageName = (TextView) convertView.findViewById(R.id.packageName);
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ApplicationInfo info = apps.get(position).applicationInfo;
			holder.packageName.setText(info.packageName);//设置程序包名
			// Position 2, for example, takes "Facebook" from saPackageName for the third package.
			holder.appName.setText(saPackageName[position]); 
			holder.MsgSwitchButton.setId(position);
			final String packageName = info.packageName;
			// The stored string is parsed as a boolean with "false" as the default, so a package
			// never toggled shows as off.
			Boolean sbOn = Boolean.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "nls_" + packageName,
							String.valueOf(false)));
			// The listener is replaced before setChecked, so a recycled switch cannot fire its
			// previous row's listener and overwrite that package's setting. If setChecked then
			// fires this listener, it only writes the same value back.
			holder.MsgSwitchButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@SuppressLint("ShowToast") 
						public void onCheckedChanged(CompoundButton button,
								boolean isChecked) 
						{
							IBraceletplusSQLiteHelper.addRunningData(
									iBraceletplusHelper, "nls_" + packageName,
									String.valueOf(isChecked));
						}

					});
			holder.MsgSwitchButton.setChecked(sbOn);
			return convertView;
		}
	}

	static class ViewHolder {
		public ImageView appicon;
		public TextView appName;
		public TextView packageName;
		public SwitchButton MsgSwitchButton;
	}

	/**
	 * Reads the secure setting that lists enabled listeners as colon-separated flattened component
	 * names, such as "a.b/a.b.S:c.d/c.d.T". It returns true once any entry belongs to this app's
	 * package. A null or empty setting, or no match, gives false.
	 */
	private boolean isEnabledNotificationListener() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(),
				"enabled_notification_listeners");
		String[] names = null;
		if ((flat != null) && (flat.length() > 0)) {
			names = flat.split(":");
		}
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if ((cn != null) && (TextUtils.equals(pkgName, cn.getPackageName()))) {
					return true;
				}
			}
		}
		return false;

	}

	private void showConfirmDialog() {
		// OK opens the notification-listener settings; Cancel only closes the dialog, and the
		// check runs again on the next onCreate.
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_access_notification_permission_title)
				.setMessage(
						R.string.app_access_notification_permission_message)
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								startActivity(new Intent(
										"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));

							}
						})
				.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) 
							{
							}
						}).show();

	}
}
