/*
 * Robolectric tests walk the start screen, login, password recovery, account creation, dictionary
 * choice, terms, settings and options menus. Each test sets up the ContentServer through
 * TestSupport and the local user through VocabRepository, opens screens with a "vocab_bundle"
 * extra and clicks their views. It then checks the next started intent, the text of the latest
 * dialog, and the server's account records. registerLaterUser stores a matching server account and
 * local user for someone who chose Later, so one test can switch between a signed-in and a Later
 * user after deleteUserCredentials.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.belrenex.android.TestSupport;
import org.belrenex.android.activity.reader.Reader;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.User;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.util.FontSettings;
import org.belrenex.stub.server.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test method is named after the job it covers and runs its steps in order; later steps reuse
 * the user, server accounts and dialogs left by earlier ones.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

	/** The database helper is a process-wide singleton: the next test's provider opens a fresh one. */
	private static <T extends Activity> T open(Class<T> c, Bundle b) {
		// A null bundle is allowed and leaves the extra empty; unlike the library tests' helper,
		// this one runs no services, so tests that need them call TestSupport.runServices
		// themselves.
		return Robolectric.buildActivity(c, new Intent().putExtra("vocab_bundle", b)).setup().get();
	}

	private static Bundle bundle(String dictionaryId, String flag) {
		Bundle b = new Bundle();
		b.putString("dictionaryId", dictionaryId);
		// Only a non-null flag is stored, always as true: bundle(null, "isRegisterLater") yields a
		// null dictionaryId and isRegisterLater true.
		if (flag != null) b.putBoolean(flag, true);
		return b;
	}

	/** Clicks the view, runs the services and returns the next started activity's intent. */
	private static Intent click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		TestSupport.runServices();
		// getNextStartedActivity takes the intent off the shadow's queue, so each click is checked
		// against only what it started, and null means nothing was started.
		return shadowOf(a).getNextStartedActivity();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null before any dialog has been shown; a later dialog must have a tvPopupContent
		// view or the cast call fails.
		return d == null ? null : ((TextView) d.findViewById(R.id.tvPopupContent)).getText().toString();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void assertOpens(Class<?> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
	}

	private static RoboMenu menu(Activity a) {
		// The menu is new on every call and onCreateOptionsMenu's return value is ignored, so a
		// screen that adds nothing gives size 0.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	private static void registerLaterUser(ContentServer server, String dictionaryId) {
		// The server account has a null e-mail, as for a user who chose Later, and the local user
		// carries the same name and password.
		server.addAccount("1vocab.android", "pw", null);
		User user = new User();
		user.setName("1vocab.android");
		user.setPassword("pw");
		// A null dictionary id means no dictionary chosen yet, which sends the launch screen to
		// the dictionary choice.
		user.setDictionaryId(dictionaryId);
		VocabRepository.saveUser(user);
	}

	@Test
	public void j1FirstRunOffersLaterLoginAndCreateAccount() throws Exception {
		TestSupport.server();
		LaunchActivity a = open(LaunchActivity.class, null);
		Intent later = click(a, R.id.later_btn);
		assertOpens(SelectDictionaryActivity.class, later);
		// Only the Later button marks the flow with isRegisterLater for the screens that follow.
		assertTrue(later.getBundleExtra("vocab_bundle").getBoolean("isRegisterLater"));
		assertOpens(LoginActivity.class, click(a, R.id.login_btn));
		assertOpens(CreationAccountActivity.class, click(a, R.id.create_account_btn));
	}

	@Test
	public void j2ReturningUserGoesToDictionaryChoiceOrSyncedLibrary() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		// Giving the account a second, empty book makes the sync below bring the local book count
		// to two.
		server.account(TestSupport.EMAIL).books.put(2L, new java.util.TreeSet<Long>());
		ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class, new Intent()).setup();
		TestSupport.runServices();
		LaunchActivity a = launch.get();
		Intent library = shadowOf(a).getNextStartedActivity();
		assertOpens(MyLibraryActivity.class, library);
		// Coming from a sync, the library is asked to show the statistics popup.
		assertTrue(library.getBundleExtra("vocab_bundle").getBoolean("isShowLSU"));
		assertEquals(2, VocabRepository.getBookIds().size());
		// the sync ended first: no second library 5 s later, not even before the screen is destroyed
		assertTrue(a.isFinishing());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(shadowOf(a).getNextStartedActivity());
		// Destroying the first launch screen keeps it from starting anything once the second
		// launch screen runs.
		launch.pause().stop().destroy();

		VocabRepository.deleteUserCredentials();
		registerLaterUser(server, null);
		a = open(LaunchActivity.class, null);
		assertOpens(SelectDictionaryActivity.class, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void j3LoginChecksFieldsAndOpensTerms() throws Exception {
		TestSupport.server().addAccount(TestSupport.EMAIL, TestSupport.PASSWORD, TestSupport.EMAIL).dictionaryId = "2";
		LoginActivity a = open(LoginActivity.class, new Bundle());
		click(a, R.id.btnLogIn);
		assertEquals(text(R.string.email_or_password_empty), popup());
		// An address without "@" is rejected by its format before the password is checked.
		type(a, R.id.etLoginField, "reader.example.org");
		type(a, R.id.etPasswordField, "wrong");
		click(a, R.id.btnLogIn);
		assertEquals(text(R.string.invalid_mail_text), popup());
		type(a, R.id.etLoginField, TestSupport.EMAIL);
		click(a, R.id.btnLogIn);
		// A well-formed address with the wrong password shows the not-found message from the
		// server's reply.
		assertEquals(text(R.string.recovery_mail_user_not_found_text), popup());
		type(a, R.id.etPasswordField, TestSupport.PASSWORD);
		Intent terms = click(a, R.id.btnLogIn);
		assertOpens(TermsActivity.class, terms);
		// The dictionary id comes from the server account, set to "2" above, not from the empty
		// bundle the screen was opened with.
		assertEquals("2", terms.getBundleExtra("vocab_bundle").getString("dictionaryId"));
		assertTrue(terms.getBundleExtra("vocab_bundle").getBoolean("isLogin"));
		assertEquals(TestSupport.EMAIL, VocabRepository.getUserByName(null).getEmail());
	}

	@Test
	public void j4ForgottenPasswordSendsMailOnlyForKnownAddress() throws Exception {
		TestSupport.server().addAccount(TestSupport.EMAIL, TestSupport.PASSWORD, TestSupport.EMAIL);
		LoginActivity a = open(LoginActivity.class, new Bundle());
		// The trailing space must be trimmed, since the address is expected to count as known.
		type(a, R.id.etLoginField, TestSupport.EMAIL + " ");
		click(a, R.id.tvForgottenPassword);
		assertEquals(text(R.string.success_sent_mail), popup());
		type(a, R.id.etLoginField, "nobody@example.org");
		click(a, R.id.tvForgottenPassword);
		assertEquals(text(R.string.fail_sent_mail), popup());
	}

	@Test
	public void j5CreateAccountOrAttachEmail() throws Exception {
		ContentServer server = TestSupport.server();
		CreationAccountActivity a = open(CreationAccountActivity.class, new Bundle());
		type(a, R.id.etAccountEmailField, "new@example.org");
		type(a, R.id.etAccountPasswordField, "pw1");
		click(a, R.id.btnCreateNewAccount);
		assertEquals("pw1", server.account("new@example.org").password);
		assertEquals("new@example.org", VocabRepository.getUserByName(null).getEmail());
		// The activation message is formatted with "72" as its argument.
		assertEquals(a.getString(R.string.activation_message_popup, "72"), popup());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		assertOpens(SelectDictionaryActivity.class, shadowOf(a).getNextStartedActivity());

		a = open(CreationAccountActivity.class, new Bundle());
		type(a, R.id.etAccountEmailField, "new@example.org");
		type(a, R.id.etAccountPasswordField, "pw2");
		click(a, R.id.btnCreateNewAccount);
		// A second account under the same address is refused with the occupied-name message.
		assertEquals(text(R.string.user_username_occupied), popup());

		VocabRepository.deleteUserCredentials();
		registerLaterUser(server, "1");
		a = open(CreationAccountActivity.class, bundle("1", null));
		type(a, R.id.etAccountEmailField, "later@example.org");
		type(a, R.id.etAccountPasswordField, "pw3");
		// For a Later user this attaches the e-mail to the existing server account instead of
		// making a new one, and OK then leads to the library.
		click(a, R.id.btnCreateNewAccount);
		assertEquals("later@example.org", server.account("1vocab.android").email);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		assertOpens(MyLibraryActivity.class, shadowOf(a).getNextStartedActivity());

		// no network: the e-mail is not attached, and the screen says so
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The password field is left empty here, and the expected popup is still the
		// service-unavailable one.
		a = open(CreationAccountActivity.class, bundle("1", null));
		type(a, R.id.etAccountEmailField, "offline@example.org");
		click(a, R.id.btnCreateNewAccount);
		assertEquals(text(R.string.service_na), popup());
	}

	@Test
	public void j6DictionaryChoiceOpensTerms() throws Exception {
		TestSupport.server();
		SelectDictionaryActivity a = open(SelectDictionaryActivity.class, bundle(null, "isRegisterLater"));
		TestSupport.runServices();
		ListView list = (ListView) a.findViewById(R.id.lvLanguageList);
		assertEquals(2, list.getAdapter().getCount());
		// A click at position 1 with no row view picks the second of the two dictionaries, whose
		// id is "2".
		list.performItemClick(null, 1, 1);
		assertEquals("You have chosen Español. Continue?", popup());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPlainOk).performClick();
		Intent terms = shadowOf(a).getNextStartedActivity();
		assertOpens(TermsActivity.class, terms);
		assertEquals("2", terms.getBundleExtra("vocab_bundle").getString("dictionaryId"));
		assertTrue(terms.getBundleExtra("vocab_bundle").getBoolean("isRegisterLater"));
	}

	@Test
	public void j7TermsAcceptCreatesOrUpdatesAccountAndDeclineForgetsUser() throws Exception {
		ContentServer server = TestSupport.server();
		TermsActivity a = open(TermsActivity.class, bundle("2", "isRegisterLater"));
		// Accepting as a Later user creates the server account under the stored user's name, with
		// dictionary "2" and book 1 already added.
		Intent reader = click(a, R.id.btnAccept);
		assertOpens(Reader.class, reader);
		assertTrue(reader.getBundleExtra("vocab_bundle").getBoolean("isFirstStart"));
		User user = VocabRepository.getUserByName(null);
		assertEquals("2", server.account(user.getName()).dictionaryId);
		assertTrue(server.account(user.getName()).books.containsKey(1L));

		VocabRepository.deleteUserCredentials();
		registerLaterUser(server, null);
		SessionManager.invalidateSession(a); // as SelectDictionaryActivity does before
		a = open(TermsActivity.class, bundle("1", null));
		// For an existing Later user, accepting updates the dictionary id both locally and on the
		// server.
		assertOpens(Reader.class, click(a, R.id.btnAccept));
		assertEquals("1", VocabRepository.getUserDictionaryId());
		assertEquals("1", server.account("1vocab.android").dictionaryId);
		assertTrue(server.account("1vocab.android").books.containsKey(1L));
		// the server listed no dictionary: "0", and the terms still lead on
		a = open(TermsActivity.class, bundle("0", null));
		assertOpens(Reader.class, click(a, R.id.btnAccept));

		a = open(TermsActivity.class, bundle("1", null));
		// Declining finishes the screen and clears the stored dictionary id.
		a.onDecline(null);
		assertTrue(a.isFinishing());
		assertNull(VocabRepository.getUserDictionaryId());
	}

	@Test
	public void j13SettingsStoresFontAndLeadsToAccountCreation() throws Exception {
		registerLaterUser(TestSupport.server(), "1");
		SettingsActivity a = open(SettingsActivity.class, null);
		a.findViewById(R.id.rbFontLarge).performClick();
		// The chosen font is stored as the id of its radio button.
		assertEquals(R.id.rbFontLarge, FontSettings.getFontButtonId(a));
		// A Later user sees the account creation area, and its button passes the user's dictionary
		// id on.
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlCreationAccountArea).getVisibility());
		Intent create = click(a, R.id.btnSettingsCreateAccount);
		assertOpens(CreationAccountActivity.class, create);
		assertEquals("1", create.getBundleExtra("vocab_bundle").getString("dictionaryId"));

		VocabRepository.deleteUserCredentials();
		TestSupport.signIn("FREEAPP");
		a = open(SettingsActivity.class, null);
		// A signed-in user gets the area INVISIBLE, not GONE, so it still takes its place in the
		// layout.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rlCreationAccountArea).getVisibility());
	}

	@Test
	public void j14OptionsMenuOpensLibraryAndSettings() throws Exception {
		// after Later no user is stored yet: the dictionary screen offers no Settings
		TestSupport.server();
		assertEquals(0, menu(open(SelectDictionaryActivity.class, bundle(null, "isRegisterLater"))).size());
		TestSupport.signIn("FREEAPP");
		SettingsActivity settings = open(SettingsActivity.class, null);
		RoboMenu menu = menu(settings);
		// The settings menu has no item 2, which in the library opens settings; its item 1 leads
		// to the library.
		assertNull(menu.findItem(2));
		settings.onOptionsItemSelected(menu.findItem(1));
		assertOpens(MyLibraryActivity.class, shadowOf(settings).getNextStartedActivity());

		MyLibraryActivity library = open(MyLibraryActivity.class, null);
		menu = menu(library);
		assertEquals(text(R.string.menu_item_settings), menu.findItem(2).getTitle());
		library.onOptionsItemSelected(menu.findItem(2));
		assertOpens(SettingsActivity.class, shadowOf(library).getNextStartedActivity());
		// The login screen, opened with a null bundle, adds no menu items.
		assertEquals(0, menu(open(LoginActivity.class, null)).size());
	}
}
