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
		
		HttpDownload.download(url, filename);
		return "";

	}

	@Override
	protected void onPostExecute(String msg) {
		
		// Sent whatever download did, because its result is never kept.
		Intent intent = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		activity.sendBroadcast(intent);
		
	}
}
