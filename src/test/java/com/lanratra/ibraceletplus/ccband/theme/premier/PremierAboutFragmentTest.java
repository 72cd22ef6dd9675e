/*
 * Walks the about screen and the person-centre help links in the Chinese locale. The about
 * fragment shows the version string, and tapping its icon three times starts the log screen. The
 * person centre, opened from the bar's menu button, starts the manual and the user agreement as
 * separate activities, which are read through host.next.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.LogActivity;
import com.lanratra.ibraceletplus.ccband.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** About, opened from the slide menu: the version, three taps to the log screen; the manual and agreement from the person centre. */
@RunWith(RobolectricTestRunner.class)
public class PremierAboutFragmentTest {

	@Test
	@Config(qualifiers = "zh-rCN") // the person centre links the user agreement in Chinese only
	public void aboutShowsTheVersionThreeTapsOpenTheLogAndTheManualOpens() throws Exception {
		Host host = new Host();
		try {
			UserSteps user = new UserSteps(host);
			user.menuRow(7); // about
			PremierMainActivity main = user.main;
			assertTrue(user.content() instanceof PremierAboutFragment);
			// The expected text is R.string.app_ver formatted with the version name and build
			// number the app reports.
			assertEquals(main.getString(R.string.app_ver, "1.0", "20190905"),
					((TextView) main.findViewById(R.id.tvAppVer)).getText().toString());

			// getNextStartedActivity removes one intent per call, so the empty loop drains every
			// start queued so far and the later checks see only the icon taps.
			while (shadowOf(main).getNextStartedActivity() != null) { // the start's permission prompt
			}
			main.findViewById(R.id.iv_icon).performClick();
			main.findViewById(R.id.iv_icon).performClick();
			// peek reads without removing, and after two taps nothing has started yet.
			assertNull(shadowOf(main).peekNextStartedActivity());
			main.findViewById(R.id.iv_icon).performClick();
			assertEquals(LogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

			main.findViewById(R.id.llMenu).performClick();
			host.run(Duration.ZERO);
			main.findViewById(R.id.premier_slide_menu_faq).performClick();
			Activity manual = host.next(main);
			assertTrue(manual instanceof HtmlContentActivity);
			assertEquals(main.getString(R.string.user_manual), ((TextView) manual.findViewById(R.id.tvTitle)).getText().toString());
			// the stand-in shows the pages, or their count where it cannot render
			assertTrue(((ViewGroup) ((ViewGroup) manual.findViewById(R.id.pvManual)).getChildAt(0)).getChildCount() > 0);

			main.findViewById(R.id.tvAgreement).performClick();
			Activity agreement = host.next(main);
			assertEquals(main.getString(R.string.user_agreement), ((TextView) agreement.findViewById(R.id.tvTitle)).getText().toString());
			String page = shadowOf((WebView) agreement.findViewById(R.id.wbHelp)).getLastLoadedUrl();
			assertTrue(page.endsWith("/agreement.html"));
			// Stripping the asset-URL prefix leaves the asset path. open throws if no such asset
			// ships, which fails the test, and the stream is closed at once.
			main.getAssets().open(page.substring("file:///android_asset/".length())).close();
		} finally {
			host.stop();
		}
	}
}
