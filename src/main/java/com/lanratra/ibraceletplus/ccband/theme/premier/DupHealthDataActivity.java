/*
 * Lists stored heart-rate or blood-pressure history for the current user and bound device, chosen
 * by the int extra "type" (1 or 2). onCreate sets the title, opens the database helper and builds
 * the list. refreshData then loads the records on a background thread and posts a message to
 * handler, which sets the adapter's row count and redraws the list on the activity's thread. The
 * adapter reads each row straight from the HealthDataHistoryInfos field that the background load
 * replaces.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.ccband.utils.HealthDataHistoryInfos;

public class DupHealthDataActivity extends Activity {

	private TextView title_health, tvConnectState;
    private int type = 1;
    private HealthDataHistoryInfos HealthDataHistoryInfos;
    private listHealthDataViewAdapter listAdapter;
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    private Thread mThread;
    /**
     * Created on the activity's thread, so handleMessage runs there and may touch the list; what 0
     * only redraws, and what 1 also sets the row count.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                listAdapter.notifyDataSetChanged();
                break;
            case 1:
                // refreshData zeroes count first, so this sets it to the item total: with 12
                // records count goes from 0 to 12. If count already reached the total, nothing is
                // added.
                if (listAdapter.count < HealthDataHistoryInfos.getAllItem()
                        .size()) {
                    listAdapter.count += HealthDataHistoryInfos.getAllItem()
                            .size();
                }
                listAdapter.notifyDataSetChanged();
                break;
            }
        }
    };
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏(顶部)
		setContentView(R.layout.activity_healthdata_history);
		
		Bundle extras = this.getIntent().getExtras();
        // The intent must carry extras; a missing "type" reads as 0, which leaves the title unset
        // and makes getView write no text.
        type = extras.getInt("type");
		
		title_health = (TextView) findViewById(R.id.title_health);
		switch (type) {
		case 1:// 心率
			title_health.setText(getResources().getString(R.string.heart_rate_history));
		break;
		case 2:// 血压
			title_health.setText(getResources().getString(R.string.heart_rate_history_Blood));
		break;
		}

		initDb();
		init();
	}
	
    private void initDb() 
    {
		// The field is public and static, so each new instance replaces the one helper that every
		// user of this field shares.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2);
	}

    private void init() {
    	LinearLayout r1_ll_back = (LinearLayout) this
                .findViewById(R.id.llBack);
    	r1_ll_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DupHealthDataActivity.this.finish();
			}
		});
    	
    	ListView listView1 = (ListView) findViewById(R.id.lvContent);
        listAdapter = new listHealthDataViewAdapter(DupHealthDataActivity.this);
        listView1.setAdapter(listAdapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
               
            }
        });
        refreshData();
	}
    
    /**
     * The synchronized method plus the isAlive test keeps at most one load running. A call made
     * during a running load only zeroes count and relies on that load's message to restore it.
     */
    public synchronized void refreshData() {
        listAdapter.count = 0;
        if ((mThread == null) || !mThread.isAlive()) {
            mThread = new Thread() {
                @Override
                public void run() {
                    // getListData always returns true, so the message is always what 1.
                    boolean isData = getListData();
                    Message msg = new Message();
                    if (isData) {
                        msg.what = 1;
                    } else {
                        msg.what = 0;
                    }
                    handler.sendMessage(msg);
                }
            };
            mThread.start();
        }
    }

    public boolean getListData() {
        // The user id and bound device are read through BleFragmentActivity's helper, while the
        // history below is read through this class's helper.
        String userId = IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper, 
                "userid", "");
        IBraceletplusSQLiteHelper
                .getBindedDevices(BleFragmentActivity.iBraceletplusHelper)
                .getAllItems().entrySet().iterator();
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
                .getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String deviceId = "";
        // Colons are stripped from the address, so "AA:BB:CC" becomes "AABBCC"; with no address
        // the id stays empty.
        if (bleDeviceItem.getBleDeviceAddress() != null) {
            deviceId = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
        }
        // Runs on the background thread and replaces the field the adapter reads; count stays 0
        // until the handler message raises it.
        HealthDataHistoryInfos = IBraceletplusSQLiteHelper
                .getHealthDataHistoryInfos(iBraceletplusHelper, type, userId,
                		deviceId);

        return true;
    }
    
    class listHealthDataViewAdapter extends BaseAdapter implements
            AdapterView.OnItemSelectedListener 
    {
        Context local_context;
        private LayoutInflater layoutInflater;
        /**
         * Number of rows shown; set only by refreshData and the handler, not derived from the
         * data.
         */
        int count = 0;
        float xDown = 0;
        float yDown = 0;
        float xUp = 0;
        float yUp = 0;
        private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                ViewHolder vh = (ViewHolder) parent.getTag();
               
            }
        };

        public listHealthDataViewAdapter(Context newconText) {
            layoutInflater = (LayoutInflater) newconText
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            local_context = newconText;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
		@Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

        	// A fresh row is inflated on every call and convertView is never reused, so settings
        	// made for one row never carry over to another.
        	HealthDataHistoryInfoItem healthDataHistoryInfoItem = DupHealthDataActivity.this.HealthDataHistoryInfos.getAllItem().get(position);
            convertView = layoutInflater.inflate(R.layout.heartrate_listitem, null);
            ViewHolder vh = new ViewHolder();
            convertView.setTag(vh);
            vh.title = (TextView) convertView.findViewById(R.id.ItemTitle);
            vh.date = (TextView) convertView.findViewById(R.id.ItemDate);
            vh.bloodMin = (TextView) convertView.findViewById(R.id.blood_min);
            // A null item leaves the freshly inflated row without text.
            if (healthDataHistoryInfoItem != null) {
            	// The casts drop any fractional part of the stored readings.
            	int ivalue = (int)healthDataHistoryInfoItem.value;
            	int ishrinkvalue = (int)healthDataHistoryInfoItem.shrinkvalue;
            	switch (type) {
                case 1:
                    vh.title.setText(String.valueOf(ivalue) + " BPM");
                    vh.date.setText(healthDataHistoryInfoItem.addDate);
                    break;
                // Blood pressure shows value and shrinkvalue as two mmHg lines, enlarges both
                // texts and makes the second line visible.
                case 2:
                	vh.bloodMin.setTextSize(15);
                	vh.title.setTextSize(15);
                	vh.bloodMin.setVisibility(View.VISIBLE);
                	vh.title.setText(String.valueOf(ivalue) + " mmHg");
                	vh.bloodMin.setText(String.valueOf(ishrinkvalue) + " mmHg");
                    vh.date.setText(healthDataHistoryInfoItem.addDate);
                    break;
                }
            }           

            return convertView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        private class ViewHolder {

            TextView title;
            TextView date;
            TextView bloodMin;
        }

    }

}
