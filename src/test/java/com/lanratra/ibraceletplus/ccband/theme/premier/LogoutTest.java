/*
 * Checks logging out from the person centre: the session ends on the server, the user's running
 * data is cleared, a logout broadcast goes out, and the login screen starts. The first test
 * reaches the person centre through real pane and list clicks. The second uses UserSteps and
 * rebuilds the main screen while the logout is still running. Both wait on the same running-data
 * entry, giving the logout thread real time through Thread.sleep while host.run moves the app's
 * clock.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.LoginActivity;
import com.lanratra.ibraceletplus.ccband.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job A7: log out from the person centre. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void logoutEndsTheSessionClearsTheUserAndReturnsToLogin() throws Exception {
		Host host = new Host();
		try {
			host.signIn("ann@example.com", "secret1");
			PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
			// the user swipes the menu open, taps the goals row, then the goals screen's menu button
			main.openPane();
			// A 1×1 canvas is enough, because drawing only has to drive the frames. Ten 100 ms
			// steps give the pane one second to open.
			Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			for (int i = 0; i < 10; i++) {
				host.run(Duration.ofMillis(100));
				main.getWindow().getDecorView().draw(frame); // the frames that move the pane
			}
			ListView menu = ((PremierSlideListFragment) main.getSupportFragmentManager().findFragmentById(R.id.slide_list)).getListView();
			// The click passes the child view at position 2, with 2 as both the position and the
			// row id.
			menu.performItemClick(menu.getChildAt(2), 2, 2);
			host.run(Duration.ofMillis(100));
			main.findViewById(R.id.llMenu).performClick();
			host.run(Duration.ofMillis(100));
			// The goals screen's menu button leads to the person centre, whose login row now reads
			// as logout because a user is signed in.
			assertTrue(main.getFragmentManager().findFragmentById(R.id.content_pane) instanceof PremierSettingPersonCenterFragment);
			assertEquals(main.getString(R.string.setting_user_info_logout), ((TextView) main.findViewById(R.id.tvLogin)).getText().toString());

			main.findViewById(R.id.llLogin).performClick();
			// bounded wait for the logout thread (the run's first HTTP client loads its TLS setup slowly)
			for (int i = 0; i < 600 && IBraceletplusSQLiteHelper.getRunningData(null, "", null) != null; i++) {
				// Each turn moves the app's clock 100 ms and sleeps 95 ms of real time, so 600
				// turns bound the sleeping to about 57 s. The loop stops early once the entry
				// reads null.
				host.run(Duration.ofMillis(100));
				Thread.sleep(95);
			}
			// Three more seconds let the rest of the logout run after the entry is gone, before
			// its other effects are checked.
			host.run(Duration.ofSeconds(3));
			assertNull(IBraceletplusSQLiteHelper.getRunningData(null, "", null));
			assertNull(IBraceletplusSQLiteHelper.getRunningData(null, "username", null));
			assertFalse(host.server.hasSession("ann@example.com"));
			boolean told = false;
			// The |= keeps told true once any recorded broadcast carries the logout action.
			for (Intent i : shadowOf(host.app).getBroadcastIntents()) told |= "PREMIER.ACTION_APP_LOGOUT".equals(i.getAction());
			assertTrue(told);
			assertTrue(main.isFinishing());
			// host.next returns the activity started from main, which must be the login screen.
			assertTrue(host.next(main) instanceof LoginActivity);
		} finally {
			host.stop();
		}
	}

	@Test
	public void aLogoutStartedBeforeTheScreenIsRebuiltStillEndsTheSession() throws Exception {
		Host host = new Host();
		try {
			host.signIn("ann@example.com", "secret1");
			UserSteps user = new UserSteps(host);
			user.menuRow(2);
			user.tap(R.id.llMenu);
			user.tap(R.id.llLogin);
			user.main.recreate(); // the phone is turned within the logout's 3 s
			// This is the same bounded wait as in the first test. The logout started on the old
			// screen must still finish after recreate has replaced that screen.
			for (int i = 0; i < 600 && IBraceletplusSQLiteHelper.getRunningData(null, "", null) != null; i++) {
				host.run(Duration.ofMillis(100));
				Thread.sleep(95);
			}
			host.run(Duration.ofSeconds(3));
			assertNull(IBraceletplusSQLiteHelper.getRunningData(null, "", null));
			assertFalse(host.server.hasSession("ann@example.com"));
		} finally {
			host.stop();
		}
	}
}
