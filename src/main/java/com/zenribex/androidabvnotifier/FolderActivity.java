package com.zenribex.androidabvnotifier;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenribex.androidabvnotifier.db.AbvDatabaseCommand;
import com.zenribex.androidabvnotifier.db.AccountDao;
import com.zenribex.androidabvnotifier.db.DatabaseHelper;
import com.zenribex.androidabvnotifier.db.FolderDao;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.Folder;
import com.zenribex.library.activity.BaseSherlockActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders of the account named by the extra accountId.
 */
public class FolderActivity extends BaseSherlockActivity {

	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_activity);
		final long accountId = getIntent().getLongExtra("accountId", 0);
		final List<Folder> folders = new ArrayList<Folder>();
		try {
			DatabaseHelper.doWithDatabase(new AbvDatabaseCommand() {
				@Override
				public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
					Account account = (Account) accountDao.queryForId(accountId);
					if (account != null) {
						setTitle(account.getBestName());
						if (account.getFolders() != null) {
							folders.addAll(account.getFolders());
						}
					}
				}
			});
		} catch (Exception e) {
			error("" + e.getMessage(), e);
		}
		((ListView) findViewById(R.id.folder_list)).setAdapter(new FolderAdapter(this, folders));
	}

	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void showStickyNotification(View view) {
		SyncOperator.showStickyNotifications(this);
	}
}
