package com.zenribex.androidabvnotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenribex.androidabvnotifier.db.AbvDatabaseCommand;
import com.zenribex.androidabvnotifier.db.AccountDao;
import com.zenribex.androidabvnotifier.db.DatabaseHelper;
import com.zenribex.androidabvnotifier.db.FolderDao;
import com.zenribex.androidabvnotifier.model.ABVData;
import com.zenribex.androidabvnotifier.model.ABVData.MessageStatus;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.DayAccountSync;
import com.zenribex.androidabvnotifier.model.Folder;
import com.zenribex.library.async.Async;
import com.zenribex.library.async.Command;
import com.zenribex.library.util.Shared;
import com.zenribex.library.util.SharedPrefCommand;
import com.zenribex.library.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * The mail check: the target of the repeating alarm, the IMAP check of one account, storing its
 * result and the notifications.
 */
public class SyncOperator extends BroadcastReceiver {

	private static final String TAG = "SyncOperator";
	private static final String TIMEOUT = "20000";

	/**
	 * The screens of the app now in the foreground.
	 */
	private static final Set<String> activities = Collections.synchronizedSet(new HashSet<String>());

	public static void addActivity(String activity) {
		activities.add(activity);
	}

	public static void removeActivity(String activity) {
		activities.remove(activity);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Async.create(context, null, new Command<Boolean>() {
			@Override
			public void executeOnly() {
				try {
					checkAccounts(context);
				} catch (Exception e) {
					Log.e(TAG, "" + e.getMessage(), e);
				}
			}
		}, null, false);
	}

	/**
	 * Checks each active account whose window of today holds now, when the network allowed by the
	 * preferences is there.
	 */
	private static void checkAccounts(final Context context) throws Exception {
		final boolean[] only = new boolean[2];
		Shared.doWithShared(context, new SharedPrefCommand() {
			@Override
			public void execute(SharedPreferences preferences) {
				only[0] = preferences.getBoolean(Constants.IS_WIFI_ONLY, false);
				only[1] = preferences.getBoolean(Constants.IS_3G_ONLY, false);
			}
		});
		if (!Util.isConnected(context) || (only[0] && !Util.isWifi(context)) || (only[1] && !Util.is3g(context))) {
			return;
		}
		final List<Account> accounts = new ArrayList<Account>();
		DatabaseHelper.doWithDatabase(new AbvDatabaseCommand() {
			@Override
			public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
				accounts.addAll(accountDao.queryForAll());
			}
		});
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		for (Account account : accounts) {
			DayAccountSync day = account.getWeeklyActivity().get(now.get(Calendar.DAY_OF_WEEK) - 1);
			if (account.isActive()
					&& (day == null || (day.isActive() && day.getStart() <= minute && minute <= day.getTo()))) {
				try {
					doWithAbvData(syncAccount(account), account, context, null);
				} catch (Exception e) {
					// the other accounts are still checked
					Log.e(TAG, "" + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Logs in to the mail server of the preferences and reads the unread count of every folder.
	 */
	public static ABVData syncAccount(Account account) {
		ABVData data = new ABVData();
		String password = account.getPasswordDecode();
		if (account.getEmail() == null || account.getEmail().length() == 0 || password == null || password.length() == 0) {
			data.setStatus(MessageStatus.INVALID_ACCOUNT);
			return data;
		}
		final String[] server = new String[1];
		Shared.doWithShared(DatabaseHelper.getCONTEXT(), new SharedPrefCommand() {
			@Override
			public void execute(SharedPreferences preferences) {
				server[0] = preferences.getString(Constants.MAIL_SERVER, Constants.DEFAULT_MAIL_SERVER);
			}
		});
		URLName url = new URLName(server[0]);
		Properties properties = new Properties();
		properties.put("mail." + url.getProtocol() + ".connectiontimeout", TIMEOUT);
		properties.put("mail." + url.getProtocol() + ".timeout", TIMEOUT);
		Store store = null;
		try {
			store = Session.getInstance(properties).getStore(url.getProtocol());
			store.connect(url.getHost(), url.getPort(), account.getEmail(), password);
			int unread = 0;
			for (javax.mail.Folder folder : store.getDefaultFolder().list("*")) {
				if ((folder.getType() & javax.mail.Folder.HOLDS_MESSAGES) != 0) {
					int count = folder.getUnreadMessageCount();
					data.getFolders().put(folder.getFullName(), count);
					if (!isIgnored(account, folder.getFullName())) {
						unread += count;
					}
				}
			}
			data.setStatus(unread > 0 ? MessageStatus.OK : MessageStatus.OK_NO_MAIL);
		} catch (AuthenticationFailedException e) {
			data.setStatus(MessageStatus.INVALID_USERNAME_OR_PASSWORD);
		} catch (MessagingException e) {
			Log.e(TAG, "" + e.getMessage(), e);
			data.setStatus(MessageStatus.SERVER_ERROR);
		} finally {
			try {
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
				// closing a failed connection
			}
		}
		return data;
	}

	private static boolean isIgnored(Account account, String folderName) {
		if (account.getFolders() != null) {
			for (Folder folder : account.getFolders()) {
				if (folderName.equals(folder.getName())) {
					return folder.isIgnore();
				}
			}
		}
		return false;
	}

	/**
	 * Stores a successful check, posts the account's notification and reports the status to the
	 * action, when one is given.
	 */
	public static void doWithAbvData(final ABVData abvData, final Account account, Context context,
			ABVCheckerAction action) throws Exception {
		MessageStatus status = abvData.getStatus();
		if (status == MessageStatus.OK || status == MessageStatus.OK_NO_MAIL) {
			final List<String> ignored = Arrays.asList(context.getResources().getStringArray(R.array.ignore_folders));
			DatabaseHelper.doWithDatabase(new AbvDatabaseCommand() {
				@Override
				public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
					if (account.getFolders() == null) {
						// an account stored in this run has no folder collection yet
						accountDao.getDao().assignEmptyForeignCollection(account, "folders");
					}
					for (Map.Entry<String, Integer> entry : abvData.getFolders().entrySet()) {
						List<Folder> folders = folderDao.queryByName(entry.getKey(), account);
						if (folders.isEmpty()) {
							// a new folder takes the ignore flag that ignore_folders gives its name
							Folder folder = new Folder(entry.getKey(), entry.getValue(), account);
							folder.setIgnore(ignored.contains(entry.getKey()));
							account.getFolders().add(folder);
						}
						for (Folder folder : folders) {
							folder.setMailCount(entry.getValue());
							folderDao.update(folder);
						}
					}
					account.setLastCheckDate(new Date());
					account.setUndefined(false);
					accountDao.createOrUpdate(account);
				}
			});
			notify(context, account);
		}
		if (action != null) {
			action.doOnStatus(status);
		}
	}

	/**
	 * A sticky, active account's ongoing notification is refreshed; another account with unread
	 * mail is notified once, while no screen of the app is in the foreground.
	 */
	private static void notify(Context context, Account account) {
		String id = String.valueOf(account.getId());
		if (account.isSticky() && account.isActive()) {
			post(context, account, true);
		} else if (account.getNotReadedMailsCount() > 0 && activities.isEmpty()
				&& !ABVNotifierApplication.shownNotifications.contains(id)) {
			ABVNotifierApplication.shownNotifications.add(id);
			post(context, account, false);
		}
	}

	/**
	 * Posts the ongoing notification of each sticky, active account and removes the notification
	 * of the others.
	 */
	public static void showStickyNotifications(final Context context) {
		try {
			DatabaseHelper.doWithDatabase(new AbvDatabaseCommand() {
				@Override
				public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
					NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					for (Account account : accountDao.queryForAll()) {
						if (account.isSticky() && account.isActive()) {
							post(context, account, true);
						} else {
							String id = String.valueOf(account.getId());
							manager.cancel(id.hashCode());
							ABVNotifierApplication.shownNotifications.remove(id);
						}
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}

	@SuppressWarnings("deprecation")
	private static void post(Context context, Account account, boolean sticky) {
		String id = String.valueOf(account.getId());
		Intent open = new Intent(context, AccountActivity.class);
		open.putExtra("accountIdFromSync", id);
		open.putExtra("ISSTICKY", sticky);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent delete = new Intent("abvnotification");
		delete.putExtra("accountId", id);
		String text = context.getString(R.string.new_mails)
				.replace("{0}", "" + account.getNotReadedMailsCount())
				.replace("{1}", account.getBestName());
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.mail_new)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(sticky)
				.setAutoCancel(!sticky)
				.setContentIntent(PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setDeleteIntent(PendingIntent.getBroadcast(context, id.hashCode(), delete, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id.hashCode(), notification);
	}
}
