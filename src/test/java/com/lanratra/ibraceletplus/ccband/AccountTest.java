/*
 * Robolectric tests of the splash, login, register and forgot-password screens. setUp gives each
 * test a fresh Host, and tearDown stops it. Through host.server a test adds accounts and reads the
 * requests the app sent; host.run lets the app's pending work progress; host.next follows the
 * activity a screen started. The helpers fill the etName and etPassword fields, tap and wait for a
 * toast, and read stored values. Expected texts come from the app's own string resources, so the
 * assertions hold in any locale.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.theme.premier.PremierAboutActivity;
import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainFragment;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Start and account screens (jobs A1-A6), driven as a user drives them against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Lets the app run until cond holds, at most 60 s (a run's first HTTP client loads its TLS setup slowly). */
	private void await(BooleanSupplier cond) throws InterruptedException {
		// 600 polls of 100 ms of app time give the 60 s bound. The real sleep gives background
		// work, such as the HTTP call, time to finish.
		for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
			host.run(Duration.ofMillis(100));
			Thread.sleep(95);
		}
		// Asserted again so that a timeout fails the test here.
		assertTrue(cond.getAsBoolean());
	}

	/** Taps v and waits for the next toast. */
	private String tapForToast(View v) throws InterruptedException {
		// Counting before the tap makes the wait skip toasts that earlier steps already showed.
		int shown = ShadowToast.shownToastCount();
		v.performClick();
		await(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String stored(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	private static EditText type(Activity a, String name, String pwd) {
		EditText etName = (EditText) a.findViewById(R.id.etName);
		etName.setText(name);
		// A null pwd leaves the password field untouched, as the forgot-password test uses it.
		if (pwd != null) ((EditText) a.findViewById(R.id.etPassword)).setText(pwd);
		return etName;
	}

	private static Activity login() {
		// setup() takes the activity through create, start and resume, so its views and click
		// handlers are ready.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static String started(Activity a) {
		Intent i = shadowOf(a).peekNextStartedActivity();
		// peek doesn't consume the intent; null means no activity was started.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void firstStartGoesToLoginAndLaterStartsToTheMainScreen() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// After 900 ms nothing has been started, and after 1100 ms login has, so the splash moves
		// on between the two.
		host.run(Duration.ofMillis(900));
		assertNull(started(splash));
		host.run(Duration.ofMillis(200));
		assertTrue(host.next(splash) instanceof LoginActivity);
		assertTrue(splash.isFinishing());

		// A second start in the same test goes to the main screen instead, so the choice depends
		// on what the first start left behind.
		Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		host.run(Duration.ofMillis(1100));
		assertEquals(PremierMainActivity.class.getName(), started(again));
	}

	@Test
	public void loginStoresTheSessionAndOpensTheHomeDashboard() throws Exception {
		host.server.addUser("ann@example.com", "secret1");
		Activity login = login();
		type(login, "ann@example.com", "secret1");
		((CheckBox) login.findViewById(R.id.cbPrivacy)).setChecked(true);

		// The toast appears only after the server answers, so this waits through the login
		// request.
		assertEquals(text(R.string.app_login_success), tapForToast(login.findViewById(R.id.llLogin)));
		assertEquals("ann@example.com", stored("username"));
		Map<String, Object> body = (Map<String, Object>) host.server.lastRequest("login").get("body");
		// The request carries the password's MD5 digest, not the typed text.
		assertEquals(SysUtils.calcPasswordMd5("secret1"), body.get("pwd"));
		assertTrue(login.isFinishing());
		Activity main = host.next(login);
		assertTrue(main instanceof PremierMainActivity);
		// The main screen shows the dashboard fragment in content_pane.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_pane) instanceof PremierMainFragment);
		// the main screen asks for the profile with the session token login stored under the key ""
		await(() -> host.server.lastRequest("member_info") != null);
		assertEquals(stored(""), ((Map<String, Object>) host.server.lastRequest("member_info").get("body")).get("tid"));
		// The server also holds an open session for the account.
		assertTrue(host.server.hasSession("ann@example.com"));
	}

	@Test
	public void loginChecksTheFormThePrivacyBoxAndTheServerAnswer() throws Exception {
		host.server.addUser("ann@example.com", "secret1");
		Activity login = login();
		View llLogin = login.findViewById(R.id.llLogin);
		// The checks run in order (empty name, email format, password length), and each one sets
		// an error on its field instead of showing a toast.
		EditText etName = type(login, "", "secret1");
		llLogin.performClick();
		assertEquals(text(R.string.app_login_username_missed), etName.getError().toString());
		type(login, "ann@example", "secret1");
		llLogin.performClick();
		assertEquals(text(R.string.app_login_username_format_invalid), etName.getError().toString());
		type(login, "ann@example.com", "");
		llLogin.performClick();
		// The length message takes the bounds 6 and 20 as format arguments; "" is shorter than 6.
		assertEquals(String.format(text(R.string.app_login_password_len_invalid), 6, 20),
				((EditText) login.findViewById(R.id.etPassword)).getError().toString());

		type(login, "ann@example.com", "secret1");
		// With valid fields but the privacy box unchecked, login is refused before any request is
		// sent.
		assertEquals(text(R.string.privacy_hint), tapForToast(llLogin));
		assertNull(host.server.lastRequest("login"));

		((CheckBox) login.findViewById(R.id.cbPrivacy)).setChecked(true);
		type(login, "ann@example.com", "wrong12");
		// The server's two refusals, wrong password and unknown account, show different toasts.
		assertEquals(text(R.string.app_login_error_password_error), tapForToast(llLogin));
		type(login, "bob@example.com", "secret1");
		assertEquals(text(R.string.app_getback_pwd_error_account_is_not_exists), tapForToast(llLogin));
		// A failed login stores no session token and opens no screen.
		assertNull(stored(""));
		assertNull(started(login));
	}

	@Test
	public void tryWithoutAccountNeedsThePrivacyBox() throws Exception {
		Activity login = login();
		View llTry = login.findViewById(R.id.llTry);
		// Trying without an account also needs the privacy box.
		assertEquals(text(R.string.privacy_hint), tapForToast(llTry));
		assertNull(started(login));

		((CheckBox) login.findViewById(R.id.cbPrivacy)).setChecked(true);
		// Ticking the box stores the choice at once, before any button is tapped.
		assertEquals("true", stored("P_ENABLE_PRIVACY"));
		llTry.performClick();
		Activity main = host.next(login);
		assertTrue(main instanceof PremierMainActivity);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_pane) instanceof PremierMainFragment);
		// A trial stores no session token.
		assertNull(stored(""));
	}

	/** Opens the page a link opens and checks its title and that the page it loads is in the assets. */
	private void page(Activity login, int link, String titleName, int title, String url) throws Exception {
		login.findViewById(link).performClick();
		// The link tells the page screen which page to show through the title_name extra.
		assertEquals(titleName, shadowOf(login).peekNextStartedActivity().getStringExtra("title_name"));
		Activity about = host.next(login);
		assertTrue(about instanceof PremierAboutActivity);
		assertEquals(text(title), ((TextView) about.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("file:///android_asset/" + url, shadowOf((WebView) about.findViewById(R.id.wbHelp)).getLastLoadedUrl());
		try (InputStream in = host.app.getAssets().open(url)) {
			// Reading the asset directly makes the test fail when a loaded path isn't packaged
			// with the app.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
		}
		about.findViewById(R.id.ivBack).performClick();
		assertTrue(about.isFinishing());
		// Back closes only the page and leaves login open.
		assertFalse(login.isFinishing());
	}

	@Test
	public void privacyPageOpens() throws Exception {
		Activity login = login();
		// Without a locale qualifier, the agreement link is hidden.
		assertEquals(View.GONE, login.findViewById(R.id.tvAgreement).getVisibility());
		page(login, R.id.tvPrivacy, "user_privacy", R.string.privacy, "web/en/privacy.html");
	}

	@Test
	@Config(qualifiers = "zh")
	public void agreementPageOpensInChinese() throws Exception {
		Activity login = login();
		assertEquals(View.VISIBLE, login.findViewById(R.id.tvAgreement).getVisibility());
		// The zh qualifier shows the agreement link and picks the zh-rHK asset folder for both
		// pages.
		page(login, R.id.tvAgreement, "user_agreement", R.string.user_agreement, "web/zh-rHK/agreement.html");
		page(login, R.id.tvPrivacy, "user_privacy", R.string.privacy, "web/zh-rHK/privacy.html");
	}

	@Test
	public void registerThenLogInWithTheNewAccount() throws Exception {
		Activity login = login();
		login.findViewById(R.id.llRegister).performClick();
		Activity register = host.next(login);
		assertTrue(register instanceof RegisterActivity);
		View llRegister = register.findViewById(R.id.llRegister);
		type(register, "cat@example", "pass123");
		llRegister.performClick();
		assertEquals(text(R.string.app_login_username_format_invalid),
				((EditText) register.findViewById(R.id.etName)).getError().toString());
		type(register, "cat@example.com", "pass1");
		llRegister.performClick();
		assertEquals(String.format(text(R.string.app_login_password_len_invalid), 6, 20),
				((EditText) register.findViewById(R.id.etPassword)).getError().toString());
		// Invalid forms send nothing to the server.
		assertNull(host.server.lastRequest("register"));

		type(register, "cat@example.com", "pass123");
		assertEquals(text(R.string.app_register_success), tapForToast(llRegister));
		assertTrue(host.server.isRegistered("cat@example.com"));
		// After registering, the email is stored and the app returns to login.
		assertEquals("cat@example.com", stored("username"));
		Activity again = host.next(register);
		assertTrue(again instanceof LoginActivity);

		type(again, "cat@example.com", "pass123");
		((CheckBox) again.findViewById(R.id.cbPrivacy)).setChecked(true);
		assertEquals(text(R.string.app_login_success), tapForToast(again.findViewById(R.id.llLogin)));
		// The new account logs in at once with the password it registered.
		assertEquals(PremierMainActivity.class.getName(), started(again));
	}

	@Test
	public void registerRefusesAUsedEmailAndBackReturnsToLogin() throws Exception {
		host.server.addUser("ann@example.com", "secret1");
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, "ann@example.com", "other12");
		// A used email is refused by the server, and no screen opens.
		assertEquals(text(R.string.app_register_error_account_already_in_use),
				tapForToast(register.findViewById(R.id.llRegister)));
		assertNull(started(register));
		register.findViewById(R.id.llBack).performClick();
		// Back leads to login even though register was opened directly here.
		assertTrue(host.next(register) instanceof LoginActivity);
	}

	@Test
	public void forgotPasswordAsksTheServerForAKnownEmail() throws Exception {
		host.server.addUser("ann@example.com", "secret1");
		Activity login = login();
		login.findViewById(R.id.llForgetPassword).performClick();
		Activity forget = host.next(login);
		assertTrue(forget instanceof ForgetPwdActivity);
		View llForgetPwd = forget.findViewById(R.id.llForgetPwd);
		// "ann@" fails the format check before any request is sent.
		EditText etName = type(forget, "ann@", null);
		llForgetPwd.performClick();
		assertEquals(text(R.string.app_login_username_format_invalid), etName.getError().toString());

		type(forget, "bob@example.com", null);
		assertEquals(text(R.string.app_getback_pwd_error_account_is_not_exists), tapForToast(llForgetPwd));
		assertNull(started(forget));

		type(forget, "ann@example.com", null);
		assertEquals(text(R.string.app_getback_pwd_success), tapForToast(llForgetPwd));
		// The username reaches the server URL-encoded, with @ as %40.
		assertEquals("ann%40example.com",
				((Map<String, Object>) host.server.lastRequest("getback_password").get("body")).get("username"));
		// A successful reset stores the email and returns to login.
		assertEquals("ann@example.com", stored("username"));
		assertTrue(host.next(forget) instanceof LoginActivity);
	}
}
