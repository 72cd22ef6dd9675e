/*
 * Shows the bundled user manual PDF in the phone's language, with a back button and a title taken
 * from the launching intent. init maps the locale to one of three asset names and loads only the
 * first five pages.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnDrawListener;

import java.util.Locale;

public class HtmlContentActivity extends Activity {

	private String title_name;
	private int raw_id;
    private String TAG = "User manual activity";

    private String deviceVersion="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        // Both extras are read without a null check on the bundle, so the launching intent must
        // carry extras.
        title_name = extras.getString("title_name");
		raw_id = extras.getInt("raw_id");
		setContentView(R.layout.activity_html_content);
		init();
	}

	private void init() {
		LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(title_name);

		// Chinese maps to "zh", Japanese to "jp" and anything else to "en"; e.g. a Japanese device
		// loads "usermanual_jp.pdf".
		String language = Locale.getDefault().getLanguage();
		if (language.equalsIgnoreCase("zh")) {
			language = "zh";
		} else if(language.equalsIgnoreCase("ja")) {
			language = "jp";
		} else {
			language = "en";
		}
		PDFView pdfView = (PDFView)findViewById(R.id.pvManual);
		pdfView.fromAsset("usermanual_"+language+".pdf")
				.pages(0, 1, 2, 3, 4)
				.onDraw(new OnDrawListener() {
					@Override
					public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {

					}}).load();
	}
	/**
	 * Same lookup as on the feedback screen, but through PremierMainActivity's static helper:
	 * firmware data stored under "device_fw_" plus the MAC without colons.
	 */
	public String getdeviceVersion() {
		BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper);
		String mac = "";
		if (deviceInfo.getBleDeviceAddress() != null) {
			mac = deviceInfo.getBleDeviceAddress();
			mac = mac.replaceAll(":", "");
		}
		return IBraceletplusSQLiteHelper.getRunningData(
				PremierMainActivity.iBraceletplusHelper, "device_fw_" + mac, deviceVersion);
	}
}
