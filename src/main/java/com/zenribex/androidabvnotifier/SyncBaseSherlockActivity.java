/*
 * Runs a mail check in a background task, either for one account or for every stored account, and
 * reports each result as a toast or an account refresh. onResume and onPause add and remove the
 * activity's class name with SyncOperator, and onPause also cancels a running task. A static flag,
 * read and written through synchronized static accessors, lets only one sync start at a time
 * across all subclasses. startSync sets the flag before the task runs, and onPostExecute or
 * onCancelled clears it. Subclasses supply updateAccount and may override doSomeStuffAfterSync.
 */
package com.zenribex.androidabvnotifier;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zenribex.androidabvnotifier.db.AbvDatabaseCommand;
import com.zenribex.androidabvnotifier.db.AccountDao;
import com.zenribex.androidabvnotifier.db.DatabaseHelper;
import com.zenribex.androidabvnotifier.db.FolderDao;
import com.zenribex.androidabvnotifier.model.ABVData;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.library.activity.BaseSherlockActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity helper to sync an account. Provide the right callback for the
 * certain Activities.
 * 
 */
public abstract class SyncBaseSherlockActivity extends BaseSherlockActivity {

	/**
	 * Shared by every instance of every subclass; it is read and written only through
	 * isSyncRunning and setSyncRunning.
	 */
	private static boolean syncRunning = false;

	protected ABVCheckerAction<Void, String, Void> task;

	@Override
	protected void onResume() {
		super.onResume();
		SyncOperator.addActivity(getComponentName().getClassName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		SyncOperator.removeActivity(getComponentName().getClassName());
		// The task's onCancelled override clears syncRunning, so a sync cancelled by leaving the
		// screen does not block later calls.
		if (task != null) {
			task.cancel(true);
		}
	}

	/**
	 * Start syncing an account.
	 * 
	 * @param account
	 *            can be null. When the account is null, then all accounts must
	 *            be synced!
	 */
	protected void startSync(final Account account) {
		SyncBaseSherlockActivity activity = this;
		if (isConnected()) {
			// While the flag is set, a second call only shows the active_check toast.
			if (!isSyncRunning()) {
				setSyncRunning(true);
				info("starting syncing");
				task = new ABVCheckerAction<Void, String, Void>() {

					@Override
					protected void onPreExecute() {
						Toast.makeText(activity, R.string.checking_mail,
								Toast.LENGTH_SHORT).show();
					};

					@Override
					protected Void doInBackground(Void... params) {
						try {
							final List<Account> accountsList = new ArrayList<Account>();
							// A null account means every account in the database is queried and
							// checked in turn.
							if (account == null) {
								DatabaseHelper
										.doWithDatabase(new AbvDatabaseCommand() {

											@Override
											public void execute(
													AccountDao accountDao,
													FolderDao folderDao)
													throws Exception {
												accountsList
														.addAll(accountDao
																.queryForAll());
											}
										});
							} else { // only sync selected account
								accountsList.add(account);
							}

							Log.d(logName(), "CONNECTED FOUND "
									+ accountsList.size() + " ACCOUNTS");
							// Returning early still ends the task normally, so onPostExecute
							// clears the flag.
							if (accountsList.size() == 0) {
								Log.d(logName(),
										"syncOperator finished - no accounts");
								return null;
							}
							for (int i = 0; i < accountsList.size(); i++) {
								Account account = accountsList.get(i);
								// Points the task's account field at the account being checked
								// now, so that doOnStatus builds its messages with this account's
								// name and counts.
								setAccount(account);
								try {
									ABVData abvData = SyncOperator
											.syncAccount(account);
									SyncOperator.doWithAbvData(abvData, account,
											activity, this);
								} catch (Exception e) {
									// the error is shown for this account, and the others are still checked
									Log.e(logName(), "" + e.getMessage(), e);
									doOnStatus(null);
								}
							}
						} catch (Exception e) {
							try {
								if (e != null) {
									Log.e(logName(), "" + e);
									e.printStackTrace();
								}
								if (e.getMessage() != null) {
									Log.e(logName(), e.getMessage(), e);
								} else {
									Log.e(logName(),
											"the message is null - see exception for details",
											e);
								}

							} catch (Exception ex) {
								// failures while logging are ignored
							}

						}
						return null;
					}

					@Override
					protected void onProgressUpdate(String... values) {
						// A progress string that starts with "xxx" marks new mail: it triggers
						// updateAccount, and its text is never shown. Any other string is shown as
						// a long toast. Lower-casing with Locale.US keeps the check the same on
						// every device locale.
						if (values[0].toLowerCase(Locale.US).startsWith("xxx")) {
							updateAccount(account);
						} else {
							Toast.makeText(activity, values[0],
									Toast.LENGTH_LONG).show();
						}

					}

					public void doOnStatus(ABVData.MessageStatus status) {

						// The per-account catch passes null, which gives error_checking_mail with
						// {0} replaced by the account's best name.
						if (status == null) {
							publishProgress(activity
									.getString(R.string.error_checking_mail)
									.replace("{0}", account.getBestName()));
						} else {

							switch (status) {
							case OK:
								// For example, 3 unread mails on an account whose best name is
								// Home fill new_mails with {0}=3 and {1}=Home. The string gets the
								// "xxx" prefix, so it leads to updateAccount and not to a toast.
								if (account.getNotReadedMailsCount() > 0) {
									publishProgress("xxx"
											+ activity
													.getString(
															R.string.new_mails)
													.replace(
															"{0}",
															""
																	+ account
																			.getNotReadedMailsCount())
													.replace(
															"{1}",
															account.getBestName()));
								}
								break;
							case OK_NO_MAIL:
								// Handled the same way as OK: only a count above zero publishes
								// anything.
								if (account.getNotReadedMailsCount() > 0) {
									publishProgress("xxx"
											+ activity
													.getString(
															R.string.new_mails)
													.replace(
															"{0}",
															""
																	+ account
																			.getNotReadedMailsCount())
													.replace(
															"{1}",
															account.getBestName()));
								}

								break;
							case INVALID_ACCOUNT:
								publishProgress(activity
										.getString(R.string.invalid_account)
										.replace("{0}", account.getBestName()));
								break;
							// Both password statuses produce the same invalid_password message.
							case INVALID_USERNAME_OR_PASSWORD:
							case INVALID_USERNAME_OR_PASSWORD1:
								publishProgress(activity
										.getString(R.string.invalid_password)
										.replace("{0}", account.getBestName()));
								break;
							// Server and rate-limit messages do not include the account name.
							case SERVER_ERROR:
								publishProgress(activity
										.getString(R.string.server_error));
								break;
							case RATE_LIMIT_REACHED:
								publishProgress(activity
										.getString(R.string.rate_limit_reached));
								break;

							}
						}

					}

					@Override
					protected void onCancelled() {
						// Without this, a cancelled task would leave syncRunning set and block
						// every later startSync.
						setSyncRunning(false);
					}

					@Override
					protected void onPostExecute(Void result) {
						// The flag is cleared before doSomeStuffAfterSync runs, so an override
						// that starts another sync is not refused.
						setSyncRunning(false);
						doSomeStuffAfterSync();
						info("syncing end");
					}

				};

				// the task's own account field hides the parameter inside it
				task.setAccount(account);
				task.execute((Void) null);

			} else {
				toast(getString(R.string.active_check));
			}
		} else {
			// When there is no connection, no task is created and the flag stays as it was.
			toast(getString(R.string.no_internet_connection));
		}

	}

	/**
	 * Do some stuff after the synchronisation.
	 */
	protected void doSomeStuffAfterSync() {
		// OVERRIDE FOR STUFF WHEN AFTER SYNC YOU NEED TO DO STUFF!
	}

	/**
	 * Return true when the sync operation is running.
	 * 
	 * @return true when a sync is running
	 */
	public synchronized static boolean isSyncRunning() {
		return syncRunning;
	}

	/**
	 * Set the sync running status.
	 * 
	 * @param b
	 */
	public static synchronized void setSyncRunning(boolean b) {
		Log.d("Sync", "setSyncRunning " + b);
		syncRunning = b;
	}

	protected abstract void updateAccount(Account account);
}
