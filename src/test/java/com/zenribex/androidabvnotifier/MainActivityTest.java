/*
 * Drives MainActivity's account list with Robolectric. It covers rows that show name, unread count
 * and last check time; the add-account dialog; the active and sticky toggles with their
 * notifications; the row's quick action; and mail checks against a local IMAP server. Static
 * helpers set the server preference, lay out the list to reach its rows, click dialog buttons, and
 * read an account back from storage while keeping the cache. Checks run in the background, so
 * tests wait on SyncBaseSherlockActivity.isSyncRunning or on the stored state. A GreenMail server,
 * when one was started, is stopped after each test.
 */
package com.zenribex.androidabvnotifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.Folder;
import com.zenribex.library.util.Util;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

	/**
	 * Set only by the test that checks real mail. It is null otherwise, so stopMail does nothing.
	 */
	private GreenMail mail;

	@After
	public void stopMail() {
		if (mail != null) {
			mail.stop();
		}
	}

	/** The check goes to 127.0.0.1 only: a GreenMail port, or port 1 where nothing listens. */
	static void server(int port) {
		// commit writes the preference synchronously, so the server address is in place before the
		// test goes on.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString(Constants.MAIL_SERVER, "imap://127.0.0.1:" + port).commit();
	}

	static View row(Activity activity, int i) {
		ListView list = (ListView) activity.findViewById(R.id.account_list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// A negative index returns the ListView itself, which callers use to count rows with
		// getChildCount.
		return i < 0 ? list : list.getChildAt(i);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** The account as stored: read again from the database and preferences; the cache is kept. */
	static Account reload(long id) throws Exception {
		Account[] found = new Account[1];
		db((accountDao, folderDao) -> {
			// The cache is saved and cleared so queryForId builds the account from storage, then
			// restored so the running activity keeps its own account objects.
			java.util.List<Account> cache = ABVNotifierApplication.accounts;
			ABVNotifierApplication.accounts = null;
			found[0] = (Account) accountDao.queryForId(id);
			ABVNotifierApplication.accounts = cache;
		});
		return found[0];
	}

	@Test
	public void listsStoredAccounts() throws Exception {
		Account work = account("work@abv.bg", "pw");
		account("home@abv.bg", "pw");
		db((accountDao, folderDao) -> {
			folderDao.create(new Folder("INBOX", 1, work));
			Folder spam = new Folder("Spam", 5, work);
			spam.setIgnore(true); // as a check stores a folder of ignore_folders
			folderDao.create(spam);
			work.setName("Work");
			// Date(0) is stored as the last check date, and the row is expected to show it
			// formatted by Util.sdf.
			work.setLastCheckDate(new Date(0));
			accountDao.createOrUpdate(work);
		});
		// Clearing the cache makes the activity load the name, date and folders stored above.
		ABVNotifierApplication.accounts = null;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertEquals(2, ((ViewGroup) row(activity, -1)).getChildCount());
		View first = row(activity, 0);
		// The account's name appears in the day_of_the_week view; "Work" is the name set above.
		assertEquals("Work", text(first, R.id.day_of_the_week));
		// Only INBOX's 1 counts, because Spam's 5 is ignored; a count of 1 uses the singular
		// "email".
		assertEquals("1 email", text(first, R.id.account_adapter_not_readed_mails));
		assertEquals(Util.sdf().format(new Date(0)), text(first, R.id.status_text));
		assertEquals(View.VISIBLE, first.findViewById(R.id.email_image_active).getVisibility());
		View second = row(activity, 1);
		assertEquals("home@abv.bg", text(second, R.id.day_of_the_week));
		assertEquals("0 emails", text(second, R.id.account_adapter_not_readed_mails));
		// An account with no last check date shows "Not checked yet".
		assertEquals("Not checked yet", text(second, R.id.status_text));
		// INBOX newly ignored in the folders screen shows on coming back
		controller.pause();
		Intent folders = new Intent(activity, FolderActivity.class).putExtra("accountId", work.getId().longValue());
		ListView list = (ListView) Robolectric.buildActivity(FolderActivity.class, folders).setup().get().findViewById(R.id.folder_list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Ticks INBOX's ignore box in a separate FolderActivity while MainActivity is paused.
		// After the resume the count falls from 1 to 0, so the list picks up the change when the
		// activity comes back.
		list.getChildAt(0).findViewById(R.id.folder_ignore).performClick();
		controller.resume();
		assertEquals("0 emails", text(row(activity, 0), R.id.account_adapter_not_readed_mails));
	}

	/**
	 * Opens the add-account dialog from the options menu, fills in both fields and confirms it.
	 */
	private static void add(MainActivity activity, String email, String password) {
		activity.onOptionsItemSelected(activity.menu.findItem(R.id.add_account));
		View view = shadowOf(dialog()).getView();
		((EditText) view.findViewById(R.id.account_email)).setText(email);
		((EditText) view.findViewById(R.id.account_password)).setText(password);
		ok();
	}

	@Test
	public void addsAnAccountOrANewPassword() throws Exception {
		account("old@abv.bg", "pw");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// An empty password is rejected with a message dialog, and no row is added, so the list
		// still has one row.
		add(activity, "new@abv.bg", "");
		assertEquals("Fill in the email and the password.", ((TextView) shadowOf(dialog()).getView()).getText().toString());
		assertEquals(1, ((ViewGroup) row(activity, -1)).getChildCount());
		add(activity, "new@abv.bg", "first");
		// Adding an email that already exists replaces its password and does not add a second row.
		add(activity, "new@abv.bg", "second");
		assertEquals("new@abv.bg", text(row(activity, 1), R.id.day_of_the_week));
		assertEquals(2, ((ViewGroup) row(activity, -1)).getChildCount());
		// 2 is the second account stored, the one just added; its decoded password is the later
		// one.
		Account stored = reload(2);
		assertEquals("new@abv.bg", stored.getEmail());
		assertEquals("second", stored.getPasswordDecode());
	}

	/** Waits until the account read again from storage is active and sticky as given. */
	static void saved(long id, boolean active, boolean sticky) throws Exception {
		// reload throws checked exceptions, so inside the polled condition they are rethrown
		// unchecked.
		waitFor(() -> {
			try {
				Account account = reload(id);
				return account.isActive() == active && account.isSticky() == sticky;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void togglesAreSavedAndAskTheStickyQuestion() throws Exception {
		Account sticky = account("sticky@abv.bg", "pw");
		Account plain = account("plain@abv.bg", "pw");
		sticky.setSticky(true);
		db((accountDao, folderDao) -> accountDao.createOrUpdate(sticky));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View row = row(activity, 0);
		// Clicking the active icon of a sticky account asks the sticky_inactive question. After
		// confirming, the account is stored as neither active nor sticky.
		row.findViewById(R.id.accountActive).performClick();
		assertEquals(activity.getString(R.string.sticky_inactive), ((TextView) shadowOf(dialog()).getView()).getText().toString());
		ok();
		assertEquals(View.VISIBLE, row.findViewById(R.id.accountInactive).getVisibility());
		saved(sticky.getId(), false, false);
		// After the reset, dialog() returns null unless a new dialog is shown, which the plain
		// account's check relies on.
		ShadowAlertDialog.reset();
		// Tapping sticky on the inactive account, and confirming, stores it as active and sticky
		// again.
		row.findViewById(R.id.textview_sticky).performClick();
		ok();
		assertEquals(View.VISIBLE, row.findViewById(R.id.accountActive).getVisibility());
		saved(sticky.getId(), true, true);
		ShadowAlertDialog.reset();
		// A plain active account becomes sticky without any dialog.
		row(activity, 1).findViewById(R.id.textview_sticky).performClick();
		assertNull(dialog());
		saved(plain.getId(), true, true);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two notifications, one for each sticky account.
		assertEquals(2, shadowOf(manager).size());
	}

	@Test
	public void mailIconOpensTheAccountsMail() throws Exception {
		account("first@abv.bg", "pw");
		Account second = account("second@abv.bg", "pw");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		row(activity, 1).findViewById(R.id.email_image_inactive).performClick();
		// Moves the main looper clock on by one second, so work posted with a delay of up to a
		// second runs before the started activity is read.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(second.getId().longValue(), intent.getLongExtra("accountId", 0));
	}

	/** Opens the quick action at the row's account name and clicks its item. */
	static void quickAction(MainActivity activity, int row, int item) throws Exception {
		// Tapping the account name opens the row's quick action.
		row(activity, row).findViewById(R.id.day_of_the_week).performClick();
		Object adapter = ((ListView) row(activity, -1)).getAdapter();
		// Reflection reaches the adapter's private mQuickAction and that object's mTrack view
		// group, which holds the item views. From this test's use, item 0 opens folders, 1 checks
		// mail and 2 deletes the account.
		Field quickAction = AccountAdapter.class.getDeclaredField("mQuickAction");
		Field track = net.londatiga.android.QuickAction.class.getDeclaredField("mTrack");
		quickAction.setAccessible(true);
		track.setAccessible(true);
		ViewGroup items = (ViewGroup) track.get(quickAction.get(adapter));
		assertEquals(3, items.getChildCount());
		items.getChildAt(item).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void quickActionOpensFoldersChecksAndDeletes() throws Exception {
		server(1);
		// An empty password is the reason the check reports this account as not valid.
		account("first@abv.bg", "");
		Account second = account("second@abv.bg", "pw");
		second.setSticky(true);
		db((accountDao, folderDao) -> accountDao.createOrUpdate(second));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only second is sticky, so exactly one notification exists before anything is done.
		assertEquals(1, shadowOf(notifications).size());
		quickAction(activity, 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(second.getId().longValue(), intent.getLongExtra("accountId", 0));
		quickAction(activity, 0, 1);
		// The check runs in the background, so the toast is read only after it ends.
		waitFor(() -> !SyncBaseSherlockActivity.isSyncRunning());
		assertEquals("The account first@abv.bg is not valid.", ShadowToast.getTextOfLatestToast());
		quickAction(activity, 1, 2);
		// Confirming the delete removes the row, the stored account and its notification.
		ok();
		assertEquals(1, ((ViewGroup) row(activity, -1)).getChildCount());
		assertNull(reload(second.getId()));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void checkMailCountsUnreadMailAndToastsByStatus() throws Exception {
		// Port 0 with dynamicPort lets the server pick a free port, which is read back with
		// getImap().getPort().
		ServerSetup setup = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort();
		mail = new GreenMail(setup);
		mail.start();
		server(mail.getImap().getPort());
		GreenMailUser good = mail.setUser("good@abv.bg", "good@abv.bg", "secret");
		mail.setUser("bad@abv.bg", "bad@abv.bg", "right");
		for (int i = 0; i < 2; i++) {
			good.deliver(GreenMailUtil.createTextEmail("good@abv.bg", "x@abv.bg", "hi", "text", setup));
		}
		account("good@abv.bg", "secret");
		// This account's stored password differs from the one the server knows, which produces the
		// wrong-password toast.
		account("bad@abv.bg", "wrong");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onOptionsItemSelected(activity.menu.findItem(R.id.check_mail));
		waitFor(() -> !SyncBaseSherlockActivity.isSyncRunning());
		// The first row's account has the 2 delivered messages, which count as unread.
		assertEquals("2 emails", text(row(activity, 0), R.id.account_adapter_not_readed_mails));
		assertNotEquals("Not checked yet", text(row(activity, 0), R.id.status_text));
		assertEquals("Wrong username or password for bad@abv.bg.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseDuringACheckLeavesTheNextCheckFree() throws Exception {
		server(1);
		account("first@abv.bg", "pw");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().onOptionsItemSelected(controller.get().menu.findItem(R.id.check_mail));
		// A second request while the first check is still running is refused with a toast.
		controller.get().onOptionsItemSelected(controller.get().menu.findItem(R.id.check_mail));
		assertEquals("A check is already running.", ShadowToast.getTextOfLatestToast());
		// The activity is paused while the check runs. Once it ends, after the resume, a new check
		// is accepted, so pausing does not leave the running flag set.
		controller.pause();
		waitFor(() -> !SyncBaseSherlockActivity.isSyncRunning());
		controller.resume().get().onOptionsItemSelected(controller.get().menu.findItem(R.id.check_mail));
		assertEquals("Checking mail…", ShadowToast.getTextOfLatestToast());
		waitFor(() -> !SyncBaseSherlockActivity.isSyncRunning());
	}

	@Test
	public void syncAgainChecksTheNamedAccountOnce() throws Exception {
		server(1);
		Account first = account("first@abv.bg", "");
		account("second@abv.bg", "");
		// Builds a new intent on each call, naming first as the account to sync again.
		java.util.function.Supplier<Intent> again = () -> new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("syncagainaccountid", first.getId().longValue());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, again.get()).setup();
		waitFor(() -> !SyncBaseSherlockActivity.isSyncRunning());
		// The only toast is about first, so only that account was checked.
		assertEquals("The account first@abv.bg is not valid.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A new intent carrying the same extra starts the check again.
		controller.newIntent(again.get());
		waitFor(() -> !SyncBaseSherlockActivity.isSyncRunning());
		assertEquals("The account first@abv.bg is not valid.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Recreating the activity shows no toast, so the sync-again request is not repeated.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
