/*
 * Drives FolderActivity for one account. The list shows each stored folder with its mail count.
 * Ticking a folder's ignore box is saved to its row in the background. Tapping a folder name opens
 * AccountActivity for the account. The delete button asks for confirmation before it removes the
 * folder. row lays the ListView out so that its child views exist, and stored reads a folder
 * straight from its table.
 */
package com.zenribex.androidabvnotifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.Folder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest extends TestSupport {

	private ListView list;

	/**
	 * A ListView creates row views only during layout, so measuring and laying it out at 480x800
	 * first makes getChildAt return rows. getChildAt returns null past the last row, which the
	 * wait after the delete relies on.
	 */
	private android.view.View row(int i) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(i);
	}

	/**
	 * Reads through the DAO returned by getDao. It returns null once the row is gone, which the
	 * last assertion uses.
	 */
	private static Folder stored(long id) throws Exception {
		Folder[] found = new Folder[1];
		db((accountDao, folderDao) -> found[0] = (Folder) folderDao.getDao().queryForId(id));
		return found[0];
	}

	@Test
	public void savesIgnoreOpensMailAndDeletesAfterConfirmation() throws Exception {
		Account account = account("a@abv.bg", "pw");
		Folder inbox = new Folder("INBOX", 3, account), old = new Folder("Old", 1, account);
		db((accountDao, folderDao) -> {
			folderDao.create(inbox);
			folderDao.create(old);
		});
		// Clearing the cache makes the activity load the account and the folders just created from
		// storage.
		ABVNotifierApplication.accounts = null;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderActivity.class).putExtra("accountId", account.getId().longValue());
		ActivityController<FolderActivity> controller = Robolectric.buildActivity(FolderActivity.class, intent).setup();
		list = (ListView) controller.get().findViewById(R.id.folder_list);
		assertEquals("3 emails", ((TextView) row(0).findViewById(R.id.folder_mail_count)).getText().toString());
		CheckBox ignore = (CheckBox) row(0).findViewById(R.id.folder_ignore);
		ignore.performClick();
		// The ignore flag is saved in the background, so the test polls the stored row until the
		// flag is set.
		waitFor(() -> {
			try {
				return stored(inbox.getId()).isIgnore();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(ignore.isChecked());
		row(0).findViewById(R.id.folder_name).performClick();
		Intent mail = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), mail.getComponent().getClassName());
		assertEquals(account.getId().longValue(), mail.getLongExtra("accountId", 0));
		row(1).findViewById(R.id.delete_folder).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Pausing the activity must dismiss the open confirmation dialog. After the resume, the
		// button is clicked again to get a new dialog.
		controller.pause();
		assertFalse(dialog.isShowing());
		controller.resume();
		row(1).findViewById(R.id.delete_folder).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming removes "Old", the second row, so the test waits until the list has only one
		// row left.
		waitFor(() -> row(1) == null);
		assertEquals("INBOX", ((TextView) row(0).findViewById(R.id.folder_name)).getText().toString());
		assertNull(stored(old.getId()));
	}
}
