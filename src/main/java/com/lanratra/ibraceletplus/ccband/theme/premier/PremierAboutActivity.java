/*
 * Shows the privacy policy or the user agreement as a local HTML page in a WebView, chosen by the
 * "title_name" extra. initView sets the title, configures the WebView and builds the asset path
 * from the page type and the device and app languages.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.R;

import java.util.Locale;

public class PremierAboutActivity extends Activity {
	TextView tvTitle;
	WebView wbHelp;
	private String title_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
		title_name = extras.getString("title_name");
		setContentView(R.layout.activity_about);
		initView();
	}

	private void initView() {
		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvTitle = (TextView)findViewById(R.id.tvTitle);
		wbHelp = (WebView)findViewById(R.id.wbHelp);
		// Loading the URL here and returning true keeps every followed link inside this WebView
		// instead of handing it to another app.
		wbHelp.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
        // Remote debugging of web contents is turned on only for debuggable builds on KitKat or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings webSettings = wbHelp.getSettings();
        // Set web view to allow javascript
        webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		String language = Locale.getDefault().getLanguage();
		String appLanguage = getResources().getString(R.string.app_lang);
		String pageUrl = "";
		// Chinese devices get "zh" when the app language resource is "chs" and "zh-rHK" otherwise,
		// and all others get "en"; e.g. an English device opening the agreement loads
		// web/en/agreement.html from assets.
		if("user_privacy".equalsIgnoreCase(title_name)) {
			tvTitle.setText(R.string.privacy);
			if("zh".equalsIgnoreCase(language)) {
                if("chs".equalsIgnoreCase(appLanguage)) {
                    language = "zh";
                } else {
                    language = "zh-rHK";
                }
			} else {
				language = "en";
			}
			pageUrl = String.format("file:///android_asset/web/%s/privacy.html", language);
		} else if("user_agreement".equalsIgnoreCase(title_name)) {
			tvTitle.setText(R.string.user_agreement);
			if("zh".equalsIgnoreCase(language)) {
                if("chs".equalsIgnoreCase(appLanguage)) {
                    language = "zh";
                } else {
                    language = "zh-rHK";
                }
			} else {
				language = "en";
			}
			pageUrl = String.format("file:///android_asset/web/%s/agreement.html", language);
		}
		wbHelp.loadUrl(pageUrl);
	}
}
