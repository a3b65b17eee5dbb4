package com.zenribex.androidabvnotifier;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenribex.androidabvnotifier.db.AbvDatabaseCommand;
import com.zenribex.androidabvnotifier.db.AccountDao;
import com.zenribex.androidabvnotifier.db.DatabaseHelper;
import com.zenribex.androidabvnotifier.db.FolderDao;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.library.util.AlertDialogFactory;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.ReInitingQuickAction;

/**
 * The launcher: the account list, adding accounts, checking them and the per-account quick
 * action menu.
 */
public class MainActivity extends SyncBaseSherlockActivity {

	private static final String SYNC_AGAIN_ACCOUNT_ID = "syncagainaccountid";
	private static final int ACTION_FOLDERS = 1;
	private static final int ACTION_CHECK = 2;
	private static final int ACTION_DELETE = 3;

	private AccountAdapter adapter;
	private List<Account> accounts = new ArrayList<Account>();
	Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		doWithDatabase(new AbvDatabaseCommand() {
			@Override
			public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
				// the cached list itself, so that adds and deletes show
				accounts = accountDao.queryForAll();
			}
		});
		adapter = new AccountAdapter(this, accounts);
		adapter.setQuickAction(createQuickAction());
		((ListView) findViewById(R.id.account_list)).setAdapter(adapter);
		showStickyNotification();
		syncAgain(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the folders screen may have changed the cached accounts' folders
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		syncAgain(intent);
	}

	/**
	 * Checks the account named by the extra syncagainaccountid, once.
	 */
	private void syncAgain(Intent intent) {
		final long accountId = intent.getLongExtra(SYNC_AGAIN_ACCOUNT_ID, 0);
		if (accountId != 0) {
			intent.removeExtra(SYNC_AGAIN_ACCOUNT_ID);
			final Account[] account = new Account[1];
			doWithDatabase(new AbvDatabaseCommand() {
				@Override
				public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
					account[0] = (Account) accountDao.queryForId(accountId);
				}
			});
			if (account[0] != null) {
				startSync(account[0]);
			}
		}
	}

	private QuickAction createQuickAction() {
		QuickAction quickAction = new ReInitingQuickAction(this);
		quickAction.addActionItem(new ActionItem(ACTION_FOLDERS, getString(R.string.folders)));
		quickAction.addActionItem(new ActionItem(ACTION_CHECK, getString(R.string.check_account)));
		quickAction.addActionItem(new ActionItem(ACTION_DELETE, getString(R.string.delete)));
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(View anchor, int actionId) {
				// the anchor is the row; its sticky text carries the account
				Account account = (Account) anchor.findViewById(R.id.textview_sticky).getTag();
				if (actionId == ACTION_FOLDERS) {
					Intent intent = new Intent(MainActivity.this, FolderActivity.class);
					intent.putExtra("accountId", account.getId().longValue());
					startActivity(intent);
				} else if (actionId == ACTION_CHECK) {
					startSync(account);
				} else if (actionId == ACTION_DELETE) {
					deleteAccount(account);
				}
			}
		});
		return quickAction;
	}

	private void deleteAccount(final Account account) {
		alert(getString(R.string.delete_account), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doWithDatabase(new AbvDatabaseCommand() {
					@Override
					public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
						accountDao.deleteById(account.getId());
					}
				});
				adapter.notifyDataSetChanged();
				// the deleted account's notification goes with it
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(String.valueOf(account.getId()).hashCode());
				showStickyNotification();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_activity, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add_account) {
			showAddAccount();
			return true;
		}
		if (item.getItemId() == R.id.check_mail) {
			startSync(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An email already stored gets the new password; else a new account is stored.
	 */
	private void showAddAccount() {
		final View view = getLayoutInflater().inflate(R.layout.add_account, null);
		AlertDialogFactory.getDialog(this, getString(R.string.add_account), view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String email = ((EditText) view.findViewById(R.id.account_email)).getText().toString().trim();
				final String password = ((EditText) view.findViewById(R.id.account_password)).getText().toString();
				dialog.dismiss();
				if (email.length() == 0 || password.length() == 0) {
					alert(getString(R.string.fill_email_and_password));
					return;
				}
				doWithDatabase(new AbvDatabaseCommand() {
					@Override
					public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
						Account account = accountDao.findByEmail(email);
						if (account == null) {
							account = new Account();
							account.setEmail(email);
						}
						account.setPassword(password);
						accountDao.createOrUpdate(account);
					}
				});
				adapter.notifyDataSetChanged();
			}
		}, true);
	}

	private void doWithDatabase(AbvDatabaseCommand command) {
		try {
			DatabaseHelper.doWithDatabase(command);
		} catch (Exception e) {
			error("" + e.getMessage(), e);
		}
	}

	public void showStickyNotification() {
		SyncOperator.showStickyNotifications(this);
	}

	@Override
	protected void updateAccount(Account account) {
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void doSomeStuffAfterSync() {
		adapter.notifyDataSetChanged();
	}
}
