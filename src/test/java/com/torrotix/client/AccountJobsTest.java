/*
 * Robolectric tests drive the account screens against a Backend that AppHost starts fresh for each
 * test, with a seeded user 1 (13800138000, password 123456, nickname 小明, 500 points). The helpers
 * open the main screen and its 我 tab, type and click by view id, and wait with AppHost until the
 * backend has served a given action. The next started screen is fetched with AppHost.next, and
 * answer hands a finished screen's result back to the screen that started it. Each test then
 * checks three places: the shown text, the backend's JSON rows and the stored preferences.
 */
package com.torrotix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torrotix.model.UserInfo;
import com.torrotix.server.Backend;
import com.torrotix.utility.CustomProgressDialog;
import com.torrotix.utility.Define;
import com.torrotix.utility.Location;
import com.torrotix.utility.PreferencesConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * backend is replaced in setUp for every test; main is set by openMy or startMain and then
	 * reused by the helpers.
	 */
	private Backend backend;
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new backend with the seeded data, and tearDown stops it, so rows
		// changed by one test do not reach the next.
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	// ---- helpers ----

	private static PreferencesConfig prefs() {
		return PreferencesConfig.getInstance();
	}

	private JsonObject user(String id) {
		// Rows are live JsonObjects, so addProperty on one changes what the backend serves next;
		// tests rely on this to change credit, nickname or version.
		return backend.data.find("userinfo", "userinfoid", id);
	}

	/** The seeded user, stored as a login stores it (for jobs that are not the login). */
	private void logIn() {
		// This stores the seeded row and the password 123456 straight into preferences, so no
		// login request is made; the tests that check the login screen use logInOn instead.
		prefs().saveUserinfo(new Gson().fromJson(user("1"), UserInfo.class), "123456");
	}

	/** Starts the app and opens the tab 我, with the seeded user logged in or nobody. */
	private void openMy(boolean loggedIn) {
		// In the logged-in case the user is stored after startMain but before the tab click, so it
		// is already there when the tab is shown.
		main = AppHost.startMain(backend);
		if (loggedIn) {
			logIn();
		}
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		AppHost.idleFor(300);
	}

	/** Back on the main screen after another one closed. */
	private void resumeMain() {
		// Pausing and then resuming runs the same resume path as when a screen on top closes,
		// without finishing anything.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		AppHost.idleFor(100);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Clicks and waits for the action to be answered. */
	private void clickAndWait(Activity activity, int id, String action) {
		click(activity, id);
		// Being served is not enough: the extra 300 ms lets the answer be handled on the main
		// thread before the test asserts on it.
		AppHost.idleUntil(() -> backend.served(action));
		AppHost.idleFor(300);
	}

	private static String toast() {
		// The latest toast of the whole test, so tests call ShadowToast.reset before waiting for
		// toast() != null, or an older toast would end the wait.
		return ShadowToast.getTextOfLatestToast();
	}

	private static View popup(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Fails when the latest popup was already dismissed, so each call checks the popup that is
		// currently open.
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	/** Answers the screen's last startActivityForResult with what the started screen set. */
	private static void answer(Activity parent, Activity child) {
		ShadowActivity shadow = shadowOf(child);
		// The child must have finished; its result code and intent are what it set, and
		// receiveResult matches child.getIntent() to the parent's request.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Logged out, the 我 tab's name opens the login screen. */
	private ActivityLogin openLogin() {
		openMy(false);
		click(main, R.id.user_name);
		// The login screen is the screen main started last.
		return AppHost.next(main, ActivityLogin.class);
	}

	/** The login screen's 注册 with the number typed and checked. */
	private ActivityRegister1 registerNumber(ActivityLogin login, String telphone) {
		click(login, R.id.register);
		ActivityRegister1 step1 = AppHost.next(login, ActivityRegister1.class);
		type(step1, R.id.cellphone, telphone);
		// find.do is the lookup that decides whether the number is free; a taken number gives a
		// toast and no next screen.
		clickAndWait(step1, R.id.next_step, "/userinfo/find.do");
		return step1;
	}

	/** The code step that a free number leads to, once its code has come. */
	private static ActivityRegister2 codeStep(ActivityRegister1 step1) {
		ActivityRegister2 step2 = AppHost.next(step1, ActivityRegister2.class);
		// verifyResult is filled once the code request is answered, so a test can type the code
		// from the backend.
		AppHost.idleUntil(() -> step2.verifyResult != null);
		return step2;
	}

	/** The code the server sent to the number, as the SMS brings it. */
	private String code(String telphone) {
		// Reads the code from the backend's verifycode table instead of from an SMS.
		return backend.data.find("verifycode", "telphone", telphone).get("code").getAsString();
	}

	private static String wrong(String code) {
		// Always returns a code other than the one given: "0000" gives "1111", and any other code
		// gives "0000".
		return code.equals("0000") ? "1111" : "0000";
	}

	private static void logInOn(ActivityLogin login, String telphone, String password) {
		type(login, R.id.cellphone, telphone);
		type(login, R.id.password, password);
		click(login, R.id.login);
	}

	// ---- 1. log in ----

	@Test
	public void loggingInFromTheProfileShowsTheUserAndAReStartLogsInAgainSilently() {
		ActivityLogin login = openLogin();
		assertEquals("未登录", text(main, R.id.user_name));
		logInOn(login, "13800138000", "123456");
		// A successful login finishes the login screen.
		AppHost.idleUntil(login::isFinishing);
		resumeMain();
		assertEquals("小明", text(main, R.id.user_name));
		assertEquals("我的积分: 500", text(main, R.id.user_score));

		// The credit is raised on the server and the app is started again without logIn; 620 can
		// only show if the restart logged in again with the stored user and stored the new credit.
		user("1").addProperty("personcredit", "620");
		openMy(false);
		AppHost.idleUntil(() -> text(main, R.id.user_score).equals("我的积分: 620"));
		assertEquals("620", prefs().get("personcredit"));
	}

	// ---- 2. register ----

	@Test
	public void registeringCreatesTheAccountLogsItInAndClosesTheChain() {
		ActivityLogin login = openLogin();
		ActivityRegister1 step1 = registerNumber(login, "13900139000");
		ActivityRegister2 step2 = codeStep(step1);
		type(step2, R.id.valid_code, code("13900139000"));
		click(step2, R.id.next_step);
		ActivityRegister3 step3 = AppHost.next(step2, ActivityRegister3.class);
		assertEquals("13900139000", text(step3, R.id.cellphone));
		type(step3, R.id.password, "abc123");
		type(step3, R.id.password_again, "abc123");
		clickAndWait(step3, R.id.commit, "/userinfo/add.do");

		// Results are passed from the innermost screen outwards, one screen up each time, so the
		// last answer reaches the login screen, which must then be finishing.
		answer(step2, step3);
		answer(step1, step2);
		answer(login, step1);
		assertTrue(login.isFinishing());
		JsonObject created = backend.data.find("userinfo", "telphone", "13900139000");
		assertEquals("abc123", created.get("password").getAsString());
		assertEquals(created.get("userinfoid").getAsString(), prefs().get("userinfoid"));
		assertEquals("abc123", prefs().get("password"));
		resumeMain();
		assertEquals("13900139000", text(main, R.id.user_name));
	}

	@Test
	public void theCodeCanBeSentAgainOnlyAfterSixtySeconds() {
		ActivityRegister2 screen = codeStep(registerNumber(openLogin(), "13900139000"));
		Object first = screen.verifyResult;
		// After 10 of the 60 seconds the button shows 50 left, and a click then makes no new
		// request: verifyResult is still the same object.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("重发: 50秒", text(screen, R.id.send_valid_code));
		click(screen, R.id.send_valid_code);
		AppHost.idleFor(300);
		assertSame(first, screen.verifyResult);

		// At 60 seconds the button text resets; a click sends a new request, and one second later
		// the countdown shows 59.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertEquals("发送验证码", text(screen, R.id.send_valid_code));
		click(screen, R.id.send_valid_code);
		AppHost.idleUntil(() -> screen.verifyResult != first);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("重发: 59秒", text(screen, R.id.send_valid_code));
	}

	@Test
	public void theServerSendsNoCodeAndRefusesAWrongOneToRegisterResetOrChangeThePhone() {
		ActivityLogin login = openLogin();
		ActivityRegister2 register = codeStep(registerNumber(login, "13900139000"));
		// The answer holds no code, so the app cannot check a code locally: a wrong code passes
		// the code step, and only the server refuses it at add.do.
		assertNull(register.verifyResult.obj);
		type(register, R.id.valid_code, wrong(code("13900139000")));
		click(register, R.id.next_step);
		ActivityRegister3 password = AppHost.next(register, ActivityRegister3.class);
		type(password, R.id.password, "abc123");
		type(password, R.id.password_again, "abc123");
		clickAndWait(password, R.id.commit, "/userinfo/add.do");
		assertEquals("验证码不正确", toast());
		// The refused registration creates no account.
		assertNull(backend.data.find("userinfo", "telphone", "13900139000"));

		// The login screen is still open beneath the register chain, and the number typed there is
		// carried into the forgotten-password screen.
		type(login, R.id.cellphone, "13800138000");
		click(login, R.id.forget_password);
		ActivityForgetPassword1 forget = AppHost.next(login, ActivityForgetPassword1.class);
		AppHost.idleUntil(() -> forget.verifyResult != null);
		type(forget, R.id.valid_code, wrong(code("13800138000")));
		click(forget, R.id.next_step);
		ActivityForgetPassword2 reset = AppHost.next(forget, ActivityForgetPassword2.class);
		type(reset, R.id.password, "new888");
		clickAndWait(reset, R.id.commit, "/userinfo/mod.do");
		assertEquals("验证码不正确", toast());
		// The refused reset leaves the stored password unchanged.
		assertEquals("123456", user("1").get("password").getAsString());

		logIn();
		resumeMain();
		click(main, R.id.fragment_my_change_cellphone);
		ActivityChangeCellphoneStep1 change = AppHost.next(main, ActivityChangeCellphoneStep1.class);
		type(change, R.id.cellphone, "13700137000");
		click(change, R.id.next_step);
		// Step one of the phone change starts step two only after its lookup is answered, so the
		// wait is for a started screen, not for a served action.
		AppHost.idleUntil(() -> shadowOf(change).peekNextStartedActivity() != null);
		ActivityChangeCellphoneStep2 step2 = AppHost.next(change, ActivityChangeCellphoneStep2.class);
		AppHost.idleUntil(() -> step2.validCodeRet != null);
		type(step2, R.id.valid_code, wrong(code("13700137000")));
		// Cleared so that the wait below ends only on the commit's toast.
		ShadowToast.reset();
		click(step2, R.id.commit);
		AppHost.idleUntil(() -> toast() != null);
		assertEquals("验证码不正确", toast());
		// The refused change leaves the account on its old number.
		assertEquals("13800138000", user("1").get("telphone").getAsString());
	}

	@Test
	public void aTakenNumberIsRefusedWhenRegisteringAndWhenChangingThePhone() {
		ActivityRegister1 register = registerNumber(openLogin(), "13800138000");
		assertEquals("该号码已注册", toast());
		// getNextStartedActivity is null, so no code screen was opened for the taken number.
		assertNull(shadowOf(register).getNextStartedActivity());

		logIn();
		resumeMain();
		click(main, R.id.fragment_my_change_cellphone);
		ActivityChangeCellphoneStep1 change = AppHost.next(main, ActivityChangeCellphoneStep1.class);
		// Cleared so that the toast already shown during registration does not end the wait.
		ShadowToast.reset();
		type(change, R.id.cellphone, "13800138000");
		click(change, R.id.next_step);
		AppHost.idleUntil(() -> toast() != null);
		assertEquals("该号码已注册", toast());
		assertNull(shadowOf(change).getNextStartedActivity());
	}

	// ---- 3. forgotten password ----

	@Test
	public void aForgottenPasswordIsResetWithTheCodeAndOnlyTheNewOneLogsIn() {
		ActivityLogin login = openLogin();
		type(login, R.id.cellphone, "13800138000");
		click(login, R.id.forget_password);
		ActivityForgetPassword1 step1 = AppHost.next(login, ActivityForgetPassword1.class);
		assertEquals("13800138000", text(step1, R.id.cellphone));
		AppHost.idleUntil(() -> step1.verifyResult != null);
		type(step1, R.id.valid_code, code("13800138000"));
		click(step1, R.id.next_step);
		ActivityForgetPassword2 step2 = AppHost.next(step1, ActivityForgetPassword2.class);
		type(step2, R.id.password, "new888");
		click(step2, R.id.commit);
		// The reset screen finishes once the new password is accepted.
		AppHost.idleUntil(step2::isFinishing);
		answer(step1, step2);
		answer(login, step1);
		// The login screen stays open after the reset chain; only a later login finishes it.
		assertFalse(login.isFinishing());

		logInOn(login, "13800138000", "123456");
		AppHost.idleUntil(() -> backend.served("/userinfo/login.do"));
		AppHost.idleFor(300);
		// The old password is refused after the reset.
		assertEquals("密码错误", toast());
		logInOn(login, "13800138000", "new888");
		AppHost.idleUntil(login::isFinishing);
		// After login the stored password is the one just typed.
		assertEquals("new888", prefs().get("password"));
	}

	// ---- 4. change password ----

	@Test
	public void changingThePasswordNeedsTheOldOneAndStoresTheNewOne() {
		openMy(true);
		click(main, R.id.change_password);
		ActivityChangePassword change = AppHost.next(main, ActivityChangePassword.class);
		// The old password is checked before any request: mod.do is never served for a wrong one.
		type(change, R.id.old_password, "000000");
		type(change, R.id.password, "pw2026");
		click(change, R.id.commit);
		assertEquals("原密码不正确", toast());
		assertFalse(backend.served("/userinfo/mod.do"));

		type(change, R.id.old_password, "123456");
		clickAndWait(change, R.id.commit, "/userinfo/mod.do");
		assertTrue(change.isFinishing());
		assertEquals("pw2026", user("1").get("password").getAsString());
		assertEquals("pw2026", prefs().get("password"));

		// The nickname is changed on the server, so the name shown after the restart proves that
		// the new password logged in again.
		user("1").addProperty("nickname", "小明明");
		openMy(false); // the re-login on the next start sends the new password
		AppHost.idleUntil(() -> text(main, R.id.user_name).equals("小明明"));
	}

	// ---- 5. change phone ----

	@Test
	public void changingThePhoneMovesTheAccountToTheNewNumber() {
		openMy(true);
		click(main, R.id.fragment_my_change_cellphone);
		ActivityChangeCellphoneStep1 step1 = AppHost.next(main, ActivityChangeCellphoneStep1.class);
		type(step1, R.id.cellphone, "13700137000");
		clickAndWait(step1, R.id.next_step, "/userinfo/find.do");
		ActivityChangeCellphoneStep2 step2 = AppHost.next(step1, ActivityChangeCellphoneStep2.class);
		AppHost.idleUntil(() -> step2.validCodeRet != null);
		type(step2, R.id.valid_code, code("13700137000"));
		clickAndWait(step2, R.id.commit, "/userinfo/mod.do");
		// The user answered for the phone change has an empty password field.
		assertEquals("", step2.userInfoRet.obj.password);
		answer(step1, step2);
		assertTrue(step1.isFinishing());
		assertEquals("13700137000", user("1").get("telphone").getAsString());
		assertEquals("13700137000", prefs().get("telphone"));

		// After logout, a login screen built on its own logs in with the new number and the old
		// password and lands on the same account, id 1.
		prefs().logout();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		logInOn(login, "13700137000", "123456");
		AppHost.idleUntil(login::isFinishing);
		assertEquals("1", prefs().get("userinfoid"));
	}

	// ---- 6. profile ----

	@Test
	public void theNicknameIsChangedInItsPopup() {
		openMy(true);
		assertEquals("小明", text(main, R.id.user_name));
		click(main, R.id.user_name);
		((TextView) popup(R.id.popup_change_name_edit)).setText("大明");
		popup(R.id.popup_change_name_ok).performClick();
		AppHost.idleUntil(() -> backend.served("/userinfo/mod.do"));
		AppHost.idleFor(300);

		assertEquals("大明", text(main, R.id.user_name));
		assertEquals("大明", user("1").get("nickname").getAsString());
		assertEquals("大明", prefs().get("nickname"));
	}

	@Test
	public void anEmptyNicknameIsRefused() {
		openMy(true);
		click(main, R.id.user_name);
		// Confirms with the edit box left empty.
		popup(R.id.popup_change_name_ok).performClick();
		AppHost.idleFor(300);

		assertEquals("昵称不能为空", toast());
		assertFalse(backend.served("/userinfo/mod.do"));
		assertEquals("小明", text(main, R.id.user_name));
	}

	/** A photo as the gallery or the camera leaves it. */
	private static File picture(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		// A 300x300 JPEG at quality 90, so the path holds a real image file.
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The crop app's answer: the cropped 128x128 picture as "data". */
	private void answerCrop(Uri expected) {
		// The crop request must be the next request started for a result; it is answered with a
		// 128x128 bitmap in the "data" extra.
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(expected, crop.getData());
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)));
	}

	private String uploadedHead(String before) {
		// Waits until the stored head path changes, then checks that the server row and the
		// backend's files hold that same path.
		AppHost.idleUntil(() -> !prefs().get("headpicurl").equals(before));
		String path = prefs().get("headpicurl");
		assertEquals(path, user("1").get("headpicurl").getAsString());
		assertNotNull(backend.data.files.get(path));
		return path;
	}

	/** The head's popup, a photo picked from the gallery, and the crop. */
	private void headFromGallery() throws IOException {
		click(main, R.id.user_head);
		popup(R.id.popup_change_head_photo).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picture is written into the app's cache, and its file Uri is returned as the pick's
		// data.
		Uri picked = Uri.fromFile(picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg")));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		answerCrop(picked);
	}

	@Test
	public void theHeadPictureComesFromTheGalleryOrTheCameraThroughTheCrop() throws IOException {
		openMy(true);
		headFromGallery();
		// /image/head_1.png is the seeded user's head, as the refused-upload test confirms.
		String fromGallery = uploadedHead("/image/head_1.png");

		click(main, R.id.user_head);
		popup(R.id.popup_change_head_photo_take).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app chooses the output Uri; the test writes the photo there and answers with no
		// data, and the crop must then get that same Uri.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(output.getPath()));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		answerCrop(output);
		// Passing the gallery's path makes the wait end only on a second, different upload.
		uploadedHead(fromGallery);
	}

	@Test
	public void aRefusedHeadUploadShowsWhyAndKeepsTheHead() throws IOException {
		// This handler replaces the action's answer; the Fail message is what the test expects to
		// see as the toast.
		backend.on("/userinfo/modheadpic.do", r -> {
			throw new Backend.Fail("图片格式不支持");
		});
		openMy(true);
		headFromGallery();
		AppHost.idleUntil(() -> backend.served("/userinfo/modheadpic.do"));
		AppHost.idleFor(300);
		assertEquals("图片格式不支持", toast());
		// The refused upload leaves the stored head unchanged.
		assertEquals("/image/head_1.png", prefs().get("headpicurl"));
	}

	@Test
	public void theNicknameAndTheHeadEachOpenTheirOwnPopup() {
		openMy(true);
		click(main, R.id.user_name);
		// Cancel closes the name popup; each later popup(...) call checks the newest popup, so
		// each control must open its own kind.
		popup(R.id.popup_change_name_cancel).performClick();
		click(main, R.id.user_head);
		assertNotNull(popup(R.id.popup_change_head_photo));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		click(main, R.id.user_name);
		assertNotNull(popup(R.id.popup_change_name_edit));
	}

	@Test
	public void theMessageSwitchTurnsTheAlertsOffAndOn() {
		openMy(true);
		android.widget.CompoundButton alerts = (android.widget.CompoundButton) main.findViewById(R.id.fragment_my_message_switch);
		assertTrue(alerts.isChecked());
		alerts.setChecked(false);
		// Off is stored as "2" and on as "1", both in preferences and in the server row.
		AppHost.idleUntil(() -> prefs().get("isnewinfoalert").equals("2"));
		assertEquals("2", user("1").get("isnewinfoalert").getAsString());
		alerts.setChecked(true);
		AppHost.idleUntil(() -> prefs().get("isnewinfoalert").equals("1"));
		assertEquals("1", user("1").get("isnewinfoalert").getAsString());
	}

	@Test
	public void shareVersionAboutAndFeedback() {
		openMy(false);
		click(main, R.id.share);
		// Share starts a chooser that wraps an ACTION_SEND intent.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());

		clickAndWait(main, R.id.check_version, "/appversionsinfo/findlatest.do");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The seeded version matches the app, so the app reports that it is already current.
		assertEquals("已经是最新版本", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		JsonObject version = backend.data.table("appversion").get(0).getAsJsonObject();
		// Raising the server's version to 1.1.0 makes the next check offer an update;
		// "udpatecontent" is the field name as the backend stores it.
		version.addProperty("version", "1.1.0");
		version.addProperty("udpatecontent", "修复了若干问题");
		click(main, R.id.check_version);
		// Waits for a dialog other than the dismissed one, since the latest dialog is only
		// replaced once the answer has arrived.
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到最新版本", shadowOf(update).getTitle().toString());
		assertEquals("修复了若干问题", shadowOf(update).getMessage().toString());
		update.dismiss();

		click(main, R.id.fragment_my_about);
		ActivityAbout about = AppHost.next(main, ActivityAbout.class);
		assertEquals("关于", text(about, R.id.bar_title));

		click(main, R.id.feedback);
		ActivityFeedback feedback = AppHost.next(main, ActivityFeedback.class);
		type(feedback, R.id.feedback_text, "送货很快");
		type(feedback, R.id.phone, "13800138000");
		clickAndWait(feedback, R.id.commit, "/feedbackinfo/add.do");
		assertEquals("提交成功", toast());
		assertTrue(feedback.isFinishing());
		JsonObject stored = backend.data.table("feedbackinfo").get(0).getAsJsonObject();
		assertEquals("送货很快", stored.get("content").getAsString());
		assertEquals("13800138000", stored.get("feedbacktel").getAsString());
	}

	@Test
	public void aFailedDownloadOfTheNewVersionClosesItsDialog() {
		backend.data.table("appversion").get(0).getAsJsonObject().addProperty("version", "1.1.0");
		openMy(false);
		clickAndWait(main, R.id.check_version, "/appversionsinfo/findlatest.do");
		// The backend is stopped after the check is answered, so the download started by the
		// positive button cannot reach it.
		backend.stop();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
		Dialog progress = ShadowDialog.getLatestDialog();
		AppHost.idleUntil(() -> !progress.isShowing());
		// The progress dialog closes and the network error text is shown.
		assertEquals(Define.networkErrMsg, toast());
	}

	// ---- 7. log out ----

	@Test
	public void loggingOutClearsTheUserAndOpensTheLogin() {
		openMy(true);
		click(main, R.id.logout);
		popup(R.id.popup_logout_logout).performClick();
		AppHost.idleUntil(() -> backend.served("/userinfo/logout.do"));
		AppHost.idleFor(300);

		// Logout empties the stored id and password.
		assertEquals("", prefs().get("userinfoid"));
		assertEquals("", prefs().get("password"));
		AppHost.next(main, ActivityLogin.class);
		assertEquals("未登录", text(main, R.id.user_name));
		// After logout the name reads 未登录 again and the logout button reads 登录.
		assertEquals("登录", text(main, R.id.logout));
	}

	// ---- 8. check-in ----

	@Test
	public void aCheckInAddsPointsOnceADay() {
		// The check-in shortcut is on the home screen, so the 我 tab is not opened.
		main = AppHost.startMain(backend);
		logIn();
		main.findViewById(R.id.fragment_home_shortcut_checkin).performClick();
		// The shortcut opens the check-in screen only after some delay, so the test waits for a
		// started screen.
		AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		ActivityCheckin checkin = AppHost.next(main, ActivityCheckin.class);
		assertEquals("当前积分: 500分", text(checkin, R.id.credit));
		clickAndWait(checkin, R.id.activity_checkin_button, "/userinfo/sign.do");
		// A check-in adds 10 points: 500 becomes 510.
		assertEquals("积分增加了10分", toast());
		assertEquals("当前积分: 510分", text(checkin, R.id.credit));
		assertEquals("510", user("1").get("personcredit").getAsString());

		// Cleared so that the second check-in's toast ends the wait; the same day it is refused
		// and the credit stays 510.
		ShadowToast.reset();
		click(checkin, R.id.activity_checkin_button);
		AppHost.idleUntil(() -> toast() != null);
		assertEquals("今天已经签到过了,明天再来吧", toast());
		assertEquals("510", user("1").get("personcredit").getAsString());
	}

	// ---- 9. addresses ----

	/** The device's geocoder knows the place, and the app's location asks it again. */
	private void geocode() {
		Address address = new Address(java.util.Locale.CHINA);
		address.setAdminArea("上海市");
		address.setLocality("上海市");
		address.setSubLocality("黄浦区");
		address.setThoroughfare("人民大道");
		address.setSubThoroughfare("200号");
		// Reaches the private geocoder of the Location instance by reflection;
		// ShadowGeocoder.setFromLocation makes getFromLocation return this one address.
		Geocoder geocoder = ReflectionHelpers.getField(Location.getInstance(), "geocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
		// The request runs Location's background handler; the test waits for the province field
		// rather than for the result event.
		de.greenrobot.event.EventBus.getDefault().post(new com.torrotix.event.RequestLocationEventType());
		AppHost.idleUntil(() -> !Location.getInstance().province.isEmpty());
	}

	private ActivityMyAddressList openAddresses(int rows) {
		click(main, R.id.my_address);
		ActivityMyAddressList list = AppHost.next(main, ActivityMyAddressList.class);
		// The list is ready only when the load was served and the adapter holds the expected rows,
		// since the rows arrive after the answer.
		AppHost.idleUntil(() -> backend.served("/receiveaddress/findlistbyuserinfo.do") && rows(list) == rows);
		return list;
	}

	private static ListView listOf(Activity activity) {
		return (ListView) activity.findViewById(R.id.listview_my_address);
	}

	private static int rows(Activity activity) {
		return listOf(activity).getAdapter().getCount();
	}

	/** A row as the user reads it: "name|phone|address". */
	private static String row(Activity activity, int position) {
		ListView list = listOf(activity);
		// Builds the row view from the adapter, so the text does not depend on which rows are laid
		// out on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.address_people_label)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.address_cellphone)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.address_label)).getText();
	}

	private String isdefault(String receiveaddressid) {
		return backend.data.find("receiveaddress", "receiveaddressid", receiveaddressid).get("isdefault").getAsString();
	}

	/** Fills the add form and sends it. */
	private static void submitAddress(ActivityAddAddress form, String name, String phone) {
		type(form, R.id.add_address_people, name);
		type(form, R.id.add_address_cellphone, phone);
		click(form, R.id.add_address);
	}

	/** Back on the list after another screen closed: it reloads, and waits for the rows. */
	private static void backTo(ActivityMyAddressList list, int rows) {
		// A reload shows as a new addressList object, so the test waits until the reference
		// changes.
		Object before = list.addressList;
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		AppHost.idleUntil(() -> list.addressList != before);
		assertEquals(rows, rows(list));
	}

	@Test
	public void addressesAreAddedAskingForTheDefaultOnlyAfterTheFirstAndEdited() {
		// The seeded address 1 is marked deleted, so the list starts empty.
		backend.data.find("receiveaddress", "receiveaddressid", "1").addProperty("deleted", "1");
		openMy(true);
		geocode();
		ActivityMyAddressList list = openAddresses(0);

		click(list, R.id.add_address);
		ActivityAddAddress first = AppHost.next(list, ActivityAddAddress.class);
		// The form is filled from the Location fields: province, city and district joined by
		// spaces, and street plus number.
		assertEquals("上海市 上海市 黄浦区", text(first, R.id.add_address_provincecity));
		assertEquals("人民大道200号", text(first, R.id.add_address_street));
		submitAddress(first, "小红", "13900000001");
		AppHost.idleUntil(first::isFinishing);
		backTo(list, 1);

		click(list, R.id.add_address);
		ActivityAddAddress second = AppHost.next(list, ActivityAddAddress.class);
		type(second, R.id.add_address_street, "南京西路1号");
		submitAddress(second, "小刚", "13900000002");
		// Only the second address asks whether to make it the default; the negative button keeps
		// it at "0", while the first stays "1".
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("将其设为默认收货地址吗?", shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idleUntil(second::isFinishing);
		backTo(list, 2);
		assertEquals("小红|13900000001|上海市 上海市 黄浦区 人民大道200号", row(list, 0));
		assertEquals("小刚|13900000002|上海市 上海市 黄浦区 南京西路1号", row(list, 1));
		String firstId = list.addressList.obj.get(0).receiveaddressid;
		String secondId = list.addressList.obj.get(1).receiveaddressid;
		assertEquals("1", isdefault(firstId));
		assertEquals("0", isdefault(secondId));

		// Clicking row 1 opens that address for editing.
		listOf(list).performItemClick(null, 1, 1);
		ActivityAddress edit = AppHost.next(list, ActivityAddress.class);
		assertEquals("小刚", text(edit, R.id.address_people));
		assertEquals("南京西路1号", text(edit, R.id.address_street));
		type(edit, R.id.address_street, "南京西路2号");
		clickAndWait(edit, R.id.address, "/receiveaddress/mod.do");
		assertTrue(edit.isFinishing());
		backTo(list, 2);
		assertEquals("小刚|13900000002|上海市 上海市 黄浦区 南京西路2号", row(list, 1));
		// Editing the address leaves its isdefault at "0".
		assertEquals("0", isdefault(secondId));
	}

	@Test
	public void theAddressFormChecksItsFields() {
		openMy(true);
		ActivityMyAddressList list = openAddresses(1);
		click(list, R.id.add_address);
		ActivityAddAddress form = AppHost.next(list, ActivityAddAddress.class);
		// no place from the geocoder: a typed street, but no province or city to send
		type(form, R.id.add_address_street, "人民大道200号");
		submitAddress(form, "小红", "13900000001");
		// Without a geocoded place there is nothing to send for province and city, so a typed
		// street alone is refused.
		assertEquals("地址不能为空", toast());

		geocode();
		// The location button fills the place from the Location fields that geocode just set.
		click(form, R.id.add_address_location);
		type(form, R.id.add_address_street, "");
		submitAddress(form, "小红", "13900000001");
		assertEquals("地址不能为空", toast());
		// A street of 51 characters is refused as too long.
		type(form, R.id.add_address_street, "路".repeat(51));
		submitAddress(form, "小红", "13900000001");
		assertEquals("地址超过最大长度", toast());
		type(form, R.id.add_address_street, "人民大道200号");
		submitAddress(form, "", "13900000001");
		assertEquals("姓名不能为空", toast());
		submitAddress(form, "小红", "");
		assertEquals("号码不能为空", toast());
		AppHost.idleFor(300);
		// None of the refused submits reached the server, and the form stays open.
		assertFalse(backend.served("/receiveaddress/add.do"));
		assertFalse(form.isFinishing());
	}

	/** Long-presses a row and picks an item of its context menu. */
	private static void longPress(ActivityMyAddressList list, int position, String item) {
		ListView view = listOf(list);
		AppHost.idleFor(100);
		// Rows exist only after layout, hence the 100 ms of idling; getChildAt counts visible
		// rows, which match positions while the list shows its top.
		assertTrue(view.getChildAt(position).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				// The menu item is found by its text; if no item matches, an AssertionError is
				// thrown.
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	@Test
	public void aLongPressSetsTheDefaultOrDeletesAndADeletedDefaultPassesOn() {
		// A copy of address 1 with another name and isdefault "0" is inserted; insert returns the
		// row with its new id.
		JsonObject second = backend.data.find("receiveaddress", "receiveaddressid", "1").deepCopy();
		second.addProperty("receivename", "小红");
		second.addProperty("isdefault", "0");
		String secondId = backend.data.insert("receiveaddress", "receiveaddressid", second).get("receiveaddressid").getAsString();
		openMy(true);
		ActivityMyAddressList list = openAddresses(2);

		longPress(list, 1, "设为默认");
		// Waits for the request and for the reloaded list to show row 1 as the default; the old
		// default 1 drops to "0".
		AppHost.idleUntil(() -> backend.served("/receiveaddress/moddefault.do") && list.addressList.obj.get(1).isdefault.equals("1"));
		assertEquals("1", isdefault(secondId));
		assertEquals("0", isdefault("1"));

		longPress(list, 1, "删除");
		// Deleting the current default leaves one row, and address 1 (小明) becomes the default
		// again.
		AppHost.idleUntil(() -> rows(list) == 1 && list.addressList.obj.get(0).isdefault.equals("1"));
		assertEquals("小明", list.addressList.obj.get(0).receivename);
		assertEquals("1", isdefault("1"));
	}

	@Test
	public void aDeletedAddressLeavesTheListAtOnceThoughTheReloadFails() {
		JsonObject second = backend.data.find("receiveaddress", "receiveaddressid", "1").deepCopy();
		second.addProperty("receivename", "小红");
		second.addProperty("isdefault", "0");
		backend.data.insert("receiveaddress", "receiveaddressid", second);
		openMy(true);
		ActivityMyAddressList list = openAddresses(2);
		// Set after the first load, so only the reload that follows the delete fails.
		backend.on("/receiveaddress/findlistbyuserinfo.do", r -> {
			throw new Backend.Fail("服务器繁忙");
		});
		longPress(list, 1, "删除");
		AppHost.idleUntil(() -> "服务器繁忙".equals(toast()));
		AppHost.idleFor(100);
		// Even though the reload failed, only one row is left on screen, so the deleted row was
		// taken out without waiting for the reload.
		assertEquals(1, listOf(list).getChildCount());
	}

	@Test
	public void anAddressIsPickedForAnOrderAtTheCheckout() {
		JsonObject second = backend.data.find("receiveaddress", "receiveaddressid", "1").deepCopy();
		second.addProperty("receivename", "小红");
		second.addProperty("address", "南京西路1号");
		second.addProperty("isdefault", "0");
		backend.data.insert("receiveaddress", "receiveaddressid", second);
		JsonObject line = new JsonObject();
		line.addProperty("reluserinfoid", "1");
		line.addProperty("relstoregoodsid", "11");
		line.addProperty("amount", "1");
		// A cart line for user 1, so the checkout has something to confirm.
		backend.data.insert("shoppingcart", "shoppingcartid", line);
		main = AppHost.startMain(backend);
		logIn();
		click(main, R.id.cart);
		ActivityCart1 cart = AppHost.next(main, ActivityCart1.class);
		AppHost.idleUntil(() -> backend.served("/goodsinfo/findgoodslistbyshoppingcart.do"));
		AppHost.idleFor(300);
		click(cart, R.id.activity_cart_operator_commit);
		ActivityConfirmOrder1 confirm = AppHost.next(cart, ActivityConfirmOrder1.class);
		// The confirm screen first shows the default address.
		AppHost.idleUntil(() -> text(confirm, R.id.activity_confirm_order_address_people).equals("小明"));

		click(confirm, R.id.activity_confirm_order_address_item);
		backend.data.tokens.clear(); // the list fails to load
		ShadowToast.reset();
		ActivityMyAddressSelectList back = AppHost.next(confirm, ActivityMyAddressSelectList.class);
		AppHost.idleUntil(() -> "token无效".equals(toast()));
		click(back, R.id.add_address);
		// Even with the failed list, the add button opens the form with the extra "default" set to
		// "n".
		assertEquals("n", AppHost.next(back, ActivityAddAddress.class).getIntent().getStringExtra("default"));
		// The app's current token is accepted again, so the next list load succeeds.
		backend.data.tokens.add(Define.getInstance().getToken());
		click(back, R.id.bar_back);
		assertTrue(back.isFinishing());

		click(confirm, R.id.activity_confirm_order_address_item);
		ActivityMyAddressSelectList select = AppHost.next(confirm, ActivityMyAddressSelectList.class);
		AppHost.idleUntil(() -> rows(select) == 2);
		// Row 1 is the inserted copy, with its own name and street.
		assertEquals("小红|13800138000|上海市 上海市 黄浦区 南京西路1号", row(select, 1));
		listOf(select).performItemClick(null, 1, 1);
		// The select screen finishes after the pick, and its result carries the chosen address
		// back to the confirm screen.
		answer(confirm, select);
		assertEquals("小红", text(confirm, R.id.activity_confirm_order_address_people));
		assertEquals("上海市 上海市 黄浦区 南京西路1号", text(confirm, R.id.activity_confirm_order_address_text));
	}
}
