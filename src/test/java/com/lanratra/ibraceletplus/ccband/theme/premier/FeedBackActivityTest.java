/*
 * Drives the feedback screen end to end through a Host whose server records what the app sends.
 * open walks from sign-in through the settings row and the menu button to the screen, submit fills
 * both fields and taps send, and sendAndWait lets time pass until the progress closes. Each test
 * builds and stops its own Host, so nothing carries over between tests, and the server's feedback
 * list is what the checks read.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback, opened from the person centre: the field checks, then the server gets it. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	/**
	 * The three invalid tries follow the order in which the screen checks its fields: empty
	 * content first, then an empty contact, then a contact without an @. Each toast is read
	 * straight after the click without running the looper, so the checks run inside the click, and
	 * none of the tries may reach the server.
	 */
	@Test
	public void feedbackReachesTheServerOnceBothFieldsAreFilled() throws Exception {
		Host host = new Host();
		try {
			Activity feedback = open(host);

			submit(feedback, "", "");
			assertEquals(feedback.getString(R.string.setting_feedback_content_tip), ShadowToast.getTextOfLatestToast());
			submit(feedback, "The band lost its time", "");
			assertEquals(feedback.getString(R.string.setting_feedback_contact_tip), ShadowToast.getTextOfLatestToast());
			submit(feedback, "The band lost its time", "ann.example.com");
			assertEquals(feedback.getString(R.string.setting_feedback_contact_tip_error), ShadowToast.getTextOfLatestToast());
			assertTrue(host.server.feedback().isEmpty());

			sendAndWait(host, feedback);
			// get(0) is the only entry, because the invalid tries before it left the list empty.
			// The contact field is sent both as the username and as the sender.
			Map<String, Object> sent = host.server.feedback().get(0);
			assertEquals("ann@example.com", sent.get("username"));
			assertEquals("The band lost its time", sent.get("feedback"));
			assertEquals("ann@example.com", sent.get("from"));

			AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(done.isShowing());
			// Confirming the done dialog finishes the screen. The zero-length run lets the work
			// the click posts happen before isFinishing is read.
			done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run(Duration.ZERO);
			assertTrue(feedback.isFinishing());
		} finally {
			host.stop();
		}
	}

	/**
	 * Two failures on one screen: an expired session gives the server's error toast, then a
	 * stopped server gives the network toast. In both cases the progress must be dismissed, which
	 * the false isShowing checks prove.
	 */
	@Test
	public void aFailedSubmissionClosesTheProgressAndSaysSo() throws Exception {
		Host host = new Host();
		try {
			Activity feedback = open(host);
			host.server.expireSessions("ann@example.com");
			assertFalse(sendAndWait(host, feedback).isShowing());
			assertEquals(feedback.getString(R.string.error_40001), ShadowToast.getTextOfLatestToast());

			host.server.stop(); // no server answers
			assertFalse(sendAndWait(host, feedback).isShowing());
			assertEquals(feedback.getString(R.string.app_network_error_not_available), ShadowToast.getTextOfLatestToast());
		} finally {
			host.stop();
		}
	}

	/**
	 * Leaving the screen while the post is still under way must not show a result. The post still
	 * arrives exactly once, yet the latest dialog stays the cancelled progress.
	 */
	@Test
	public void noAnswerIsShownOnceTheScreenIsLeft() throws Exception {
		Host host = new Host();
		try {
			Activity feedback = open(host);
			submit(feedback, "The band lost its time", "ann@example.com");
			ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
			progress.cancel(); // Back closes the progress, Back again leaves the screen
			feedback.finish();
			// Runs up to 200 one-second steps until the post lands. The extra second after the
			// loop gives the reply time to be handled, which is when a result dialog would have
			// shown.
			for (int i = 0; i < 200 && host.server.feedback().isEmpty(); i++) {
				host.run(Duration.ofSeconds(1));
			}
			host.run(Duration.ofSeconds(1));
			assertEquals(1, host.server.feedback().size());
			assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			host.stop();
		}
	}

	/**
	 * Signs in, opens settings (row 3), opens the menu, then taps the llPrivacy row, which starts
	 * the feedback screen. host.next returns that started activity.
	 */
	private static Activity open(Host host) {
		host.signIn("ann@example.com", "secret1");
		UserSteps user = new UserSteps(host);
		user.menuRow(3); // settings
		PremierMainActivity main = user.main;
		main.findViewById(R.id.llMenu).performClick();
		host.run(Duration.ZERO);
		main.findViewById(R.id.llPrivacy).performClick();
		return host.next(main);
	}

	/** Sends a valid feedback and lets the app run until its progress closes (at most 200 s); returns the progress. */
	private static ProgressDialog sendAndWait(Host host, Activity feedback) {
		submit(feedback, "The band lost its time", "ann@example.com");
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			host.run(Duration.ofSeconds(1)); // the post runs on its own thread
		}
		return progress;
	}

	/**
	 * setText replaces what the fields held, so each call tests exactly the two given strings.
	 */
	private static void submit(Activity feedback, String content, String contact) {
		((EditText) feedback.findViewById(R.id.et_content)).setText(content);
		((EditText) feedback.findViewById(R.id.et_contact)).setText(contact);
		feedback.findViewById(R.id.llsubmit).performClick();
	}
}
