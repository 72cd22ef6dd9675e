/*
 * Runs HttpDownload.download off the main thread and turns its result into a broadcast: a zero
 * return becomes an empty string for success, and any other return becomes "error".
 */
package com.lanratra.ibraceletplus.ccband.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

public class DownloadFile extends AsyncTask<String, String, String> {

	Activity activity;
	String url;
	String filename;
	public DownloadFile(Activity  a,String url,String filename)
	{
		activity = a;
		this.url = url;
		this.filename = filename;
	}
	@Override
	protected String doInBackground(String... aurl) {
		
		// The arguments passed to execute are ignored; url and filename come only from the
		// constructor.
		return HttpDownload.download(url, filename) == 0 ? "" : "error";

	}

	@Override
	protected void onPostExecute(String msg) {
		
		// The download's result picks the broadcast that OtaActivity and OtaFirstAidActivity wait for.
		Intent intent = new Intent(msg.length() == 0 ? "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"
				: "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		activity.sendBroadcast(intent);
		
	}
}
