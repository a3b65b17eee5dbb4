package com.zenribex.androidabvnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zenribex.androidabvnotifier.model.ABVData;
import com.zenribex.androidabvnotifier.model.ABVData.MessageStatus;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.DayAccountSync;
import com.zenribex.androidabvnotifier.model.Folder;
import com.zenribex.library.util.Shared;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

/**
 * The mail check against a GreenMail IMAP server on 127.0.0.1, the alarm's check and the
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncOperatorTest extends TestSupport {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private GreenMail mail;
	private GreenMailUser user;

	@Before
	public void startServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		mail.start();
		user = mail.setUser("a@abv.bg", "a@abv.bg", "pw");
		pref(app, Constants.MAIL_SERVER, "imap://127.0.0.1:" + port);
	}

	@After
	public void stopServer() {
		mail.stop();
	}

	@Test
	public void checkCountsUnreadMailOfEachFolderAndStoresIt() throws Exception {
		ImapHostManager imap = mail.getManagers().getImapHostManager();
		imap.getInbox(user).appendMessage(message(), new Flags(Flags.Flag.SEEN), new Date());
		user.deliver(message());
		user.deliver(message());
		imap.createMailbox(user, "Work").appendMessage(message(), new Flags(), new Date());
		Account account = account("a@abv.bg", "pw");
		ABVData data = SyncOperator.syncAccount(account);
		assertEquals(MessageStatus.OK, data.getStatus());
		assertEquals("{INBOX=2, Work=1}", data.getFolders().toString());
		SyncOperator.doWithAbvData(data, account, app, null);
		assertNotNull(account.getLastCheckDate());
		assertEquals(3, account.getNotReadedMailsCount());
		// unread mail in ignored folders only is no mail; a known folder gets its new count
		for (Folder folder : account.getFolders()) {
			folder.setIgnore(true);
		}
		user.deliver(message());
		data = SyncOperator.syncAccount(account);
		assertEquals(MessageStatus.OK_NO_MAIL, data.getStatus());
		SyncOperator.doWithAbvData(data, account, app, null);
		ABVNotifierApplication.accounts = null;
		db((accounts, folders) -> {
			StringBuilder stored = new StringBuilder();
			for (Folder folder : accounts.queryForAll().get(0).getFolders()) {
				stored.append(folder.getName()).append('=').append(folder.getMailCount()).append(' ');
			}
			assertEquals("INBOX=3 Work=1 ", stored.toString());
		});
	}

	@Test
	public void refusedLoginMissingPasswordAndNoServer() throws Exception {
		Account account = account("a@abv.bg", "wrong");
		ABVData data = SyncOperator.syncAccount(account);
		assertEquals(MessageStatus.INVALID_USERNAME_OR_PASSWORD, data.getStatus());
		SyncOperator.doWithAbvData(data, account, app, null);
		assertNull(account.getLastCheckDate());
		assertEquals(MessageStatus.INVALID_ACCOUNT, SyncOperator.syncAccount(account("a@abv.bg", "")).getStatus());
		mail.stop();
		assertEquals(MessageStatus.SERVER_ERROR, SyncOperator.syncAccount(account("a@abv.bg", "pw")).getStatus());
	}

	@Test
	public void alarmChecksTheActiveAccountsDueNowAndNotifies() throws Exception {
		user.deliver(message());
		// a new account's first check already leaves out the folders of ignore_folders
		mail.getManagers().getImapHostManager().createMailbox(user, "Spam").appendMessage(message(), new Flags(), new Date());
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_WEEK) - 1;
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		Account inactive = account("a@abv.bg", "pw"), later = account("a@abv.bg", "pw"), due = account("a@abv.bg", "pw");
		inactive.setActive(false);
		later.getWeeklyActivity().put(today, new DayAccountSync(true, minute + 2, minute + 3, later));
		due.getWeeklyActivity().remove(today);
		alarm();
		assertNull(inactive.getLastCheckDate());
		assertNull(later.getLastCheckDate());
		assertEquals(1, due.getNotReadedMailsCount());
		String id = String.valueOf(due.getId());
		assertEquals(1, shadowOf(nm).size());
		Notification notification = shadowOf(nm).getNotification(id.hashCode());
		assertEquals("1 new mails in a@abv.bg", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AccountActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getStringExtra("accountIdFromSync"));
		assertFalse(open.getBooleanExtra("ISSTICKY", true));
		Intent delete = shadowOf(notification.deleteIntent).getSavedIntent();
		assertEquals("abvnotification", delete.getAction());
		assertEquals(id, delete.getStringExtra("accountId"));
	}

	@Test
	public void alarmChecksOnlyOnTheNetworkThePreferencesAllow() throws Exception {
		Account account = account("a@abv.bg", "pw");
		pref(app, Constants.IS_WIFI_ONLY, true);
		alarm(); // Robolectric's network is mobile
		assertNull(account.getLastCheckDate());
		pref(app, Constants.IS_WIFI_ONLY, false);
		pref(app, Constants.IS_3G_ONLY, true);
		alarm();
		assertNotNull(account.getLastCheckDate());
	}

	@Test
	public void accountIsNotifiedAgainOnlyAfterItsNotificationIsDismissed() throws Exception {
		user.deliver(message());
		Account account = account("a@abv.bg", "pw");
		check(account);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		nm.cancelAll();
		check(account);
		assertEquals(0, shadowOf(nm).size());
		// low memory releases the database, which opens again, and keeps the receiver
		app.onLowMemory();
		notification.deleteIntent.send();
		ShadowLooper.idleMainLooper();
		check(account);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void whileAScreenIsShownOnlyStickyAccountsAreNotified() throws Exception {
		user.deliver(message());
		Account plain = account("a@abv.bg", "pw"), sticky = account("a@abv.bg", "pw");
		sticky.setSticky(true);
		check(plain);
		// the screen posts the sticky account's ongoing notification and removes the others
		Robolectric.buildActivity(MainActivity.class).setup();
		int stickyId = String.valueOf(sticky.getId()).hashCode();
		assertEquals(1, shadowOf(nm).size());
		assertTrue((shadowOf(nm).getNotification(stickyId).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		check(plain);
		check(sticky);
		assertEquals(1, shadowOf(nm).size());
		assertEquals("1 new mails in a@abv.bg", shadowOf(shadowOf(nm).getNotification(stickyId)).getContentText());
	}

	private MimeMessage message() {
		return GreenMailUtil.createTextEmail("a@abv.bg", "b@abv.bg", "hi", "text", mail.getImap().getServerSetup());
	}

	private void check(Account account) throws Exception {
		SyncOperator.doWithAbvData(SyncOperator.syncAccount(account), account, app, null);
	}

	private void alarm() throws Exception {
		app.sendBroadcast(new Intent(app, SyncOperator.class));
		drain();
	}

	static void pref(Context context, String key, Object value) {
		Shared.doWithShared(context, preferences -> {
			SharedPreferences.Editor editor = preferences.edit();
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else {
				editor.putString(key, (String) value);
			}
			editor.commit();
		});
	}

	/**
	 * Delivers pending broadcasts, waits for the AsyncTasks started so far (they run in order) and
	 * runs their onPostExecute.
	 */
	static void drain() throws Exception {
		ShadowLooper.idleMainLooper();
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
	}
}
