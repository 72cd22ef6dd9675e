/*
 * Lets the user switch logging on or off, view the tail of the Bluetooth log, delete both log
 * files and share the Bluetooth log. The open and close buttons send the same "openLog" command to
 * BluetoothLeService and also flip the shared CommonAttributes.SAVE_NLS_LOG flag, which
 * NLService.logSave checks before writing nls.log. The text view is filled once on creation and
 * again after each successful delete, always from the Bluetooth log only.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.ccband.utils.ScreenShot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class LogActivity extends Activity {
	private Button bt_open, bt_close, bt_delete,bt_share;
	private TextView tv_log;
	/**
	 * Absolute paths of the Bluetooth and notification logs under the external storage root, set
	 * in onCreate before any listener can fire.
	 */
	private String path, pathNls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);

		bt_open = (Button) findViewById(R.id.bt_open);
		bt_close = (Button) findViewById(R.id.bt_close);
		bt_delete = (Button) findViewById(R.id.bt_delete);
		bt_share = (Button) findViewById(R.id.bt_share);
		tv_log = (TextView) findViewById(R.id.tv_log);
		path = Environment.getExternalStorageDirectory().getPath()
				+ "/ccband/logs/ble.log";
		pathNls = Environment.getExternalStorageDirectory().getPath()
				+ "/ccband/logs/nls.log";

		bt_open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button sends the same command and key; only the enablelog boolean
				// differs, so the service handles start and stop through one intent shape.
				Intent intentService = new Intent(LogActivity.this, BluetoothLeService.class);
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "openLog");
				bundle.putBoolean("enablelog", true);
				intentService.putExtras(bundle);

				intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LogActivity.this.startService(intentService);
				// While this is 1, NLService.logSave writes each step to nls.log; the close button
				// sets it back to 0.
				CommonAttributes.SAVE_NLS_LOG = 1;
				Toast.makeText(LogActivity.this,
						"open log", Toast.LENGTH_SHORT).show();
			}
		});
		bt_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentService = new Intent(LogActivity.this, BluetoothLeService.class);
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "openLog");
				bundle.putBoolean("enablelog", false);
				intentService.putExtras(bundle);

				intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LogActivity.this.startService(intentService);
				CommonAttributes.SAVE_NLS_LOG = 0;
				Toast.makeText(LogActivity.this,
						"close log", Toast.LENGTH_SHORT).show();
			}
		});
		bt_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each call shows its own result toast, so one tap gives two toasts, and each
				// successful delete reloads the view.
				deleteLog(path);
				deleteLog(pathNls);
			}
		});

		bt_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This path is relative to external storage, unlike the absolute path field, and
				// only the Bluetooth log is shared.
				ScreenShot.shareLogs(LogActivity.this,"/ccband/logs/ble.log","test");
			}
		});
		initLog();
	}

	/**
	 * A failed delete, for example when the file is already gone, shows "false" and leaves the
	 * view unchanged.
	 */
	private void deleteLog(String p) {
		boolean deleteResult = new File(p).delete();
		Toast.makeText(this, "delete log , result :" + deleteResult, Toast.LENGTH_SHORT).show();
		if (deleteResult) {
			initLog();
		}
	}

	/**
	 * Shows only the Bluetooth log. A missing file gives an empty view rather than "no data",
	 * because readToString catches its own I/O errors; this catch only sees what escapes it.
	 */
	private void initLog() {
		// Replaces the process-wide VM policy with one built from a fresh builder before the log
		// is read.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();

		try {
			tv_log.setText(readToString(path));
		} catch (Exception e) {
			tv_log.setText("no data");
		}
	}

	// reads at most the last 40960 bytes of the file
	private String readToString(String fileName) {
		File file = new File(fileName);
		Long filelength = file.length();
		// Window size in bytes. Example: a 50,000-byte file gives start 9,040 and a 40,960-byte
		// read; a 1,000-byte file gives start 0 and showsize 1,000.
		int showsize = 40960;
		int start = filelength.intValue() - showsize;
		if (start < 0) {
			start = 0;
			showsize = filelength.intValue();
		}
		// The buffer is sized to the window; if opening or reading fails, the exception is only
		// printed and the buffer is still decoded below.
		byte[] filecontent = new byte[showsize];
		try {
			FileInputStream in = new FileInputStream(file);
			in.skip(start);
			in.read(filecontent);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			return new String(filecontent, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.err.println("The OS does not support " + "UTF-8");
			e.printStackTrace();
			// A null result reaches tv_log.setText in initLog.
			return null;
		}
	}
}
