/*
 * Exercises how accounts and folders are stored through the account and folder DAOs that db passes
 * to each lambda, and how those DAOs work with the static account cache
 * ABVNotifierApplication.accounts. Setting the cache to null makes the next query build objects
 * from storage. A loaded cache lets queries hand back the cached objects. The tests cover password
 * encoding, the one-time ignore_folders step, account settings and weekly data kept in
 * preferences, and deleting a folder from both the cache and the table.
 */
package com.zenribex.androidabvnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.DayAccountSync;
import com.zenribex.androidabvnotifier.model.Folder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest extends TestSupport {

	/**
	 * Clearing the cache makes queryForId build the account from storage, not return an object
	 * held in memory. The previous cache is not put back afterwards.
	 */
	private static Account reload(final long id) throws Exception {
		ABVNotifierApplication.accounts = null;
		// A one-element array carries the result out, because the lambda can only capture
		// effectively final locals.
		final Account[] result = new Account[1];
		db((accountDao, folderDao) -> result[0] = (Account) accountDao.queryForId(id));
		return result[0];
	}

	/**
	 * Creates the folder row directly through the DAO, with the given mail count, for the given
	 * account.
	 */
	private static Folder folder(Account account, String name, int count) throws Exception {
		final Folder folder = new Folder(name, count, account);
		db((accountDao, folderDao) -> folderDao.create(folder));
		return folder;
	}

	@Test
	public void accountWithFoldersIsStoredAndReadBack() throws Exception {
		Account account = account("user@abv.bg", "secret");
		folder(account, "Inbox", 3);
		Folder spam = folder(account, "Trash", 2);
		folder(account, "Work", 4).setIgnore(true);

		// ignore_folders applies once, to folders stored before it did
		SyncOperatorTest.pref(RuntimeEnvironment.getApplication(), "isignoringapplied", false);
		Account loaded = reload(account.getId());
		assertEquals("user@abv.bg", loaded.getEmail());
		// The stored password differs from the plain text, and getPasswordDecode turns it back
		// into the original.
		assertNotEquals("secret", loaded.getPassword());
		assertEquals("secret", loaded.getPasswordDecode());
		List<String> names = new ArrayList<String>();
		for (Folder folder : loaded.getFolders()) {
			names.add(folder.getName() + "=" + folder.getMailCount() + (folder.isIgnore() ? " ignored" : ""));
		}
		// Trash is in ignore_folders; the ignore flag of Work was not stored
		assertEquals("[Inbox=3, Trash=2 ignored, Work=4]", names.toString());
		// 7 is Inbox 3 plus Work 4. Trash's 2 is left out because Trash loaded as ignored.
		assertEquals(7, loaded.getNotReadedMailsCount());
		// spam is the object created before the reload, so marking Trash as ignored changed only
		// the loaded copy.
		assertFalse(spam.isIgnore());
		// the user's choice stays on the next load
		for (Folder folder : loaded.getFolders()) {
			folder.setIgnore(false);
			// Each cleared flag is written back, so the stored rows now say that no folder is
			// ignored.
			db((accountDao, folderDao) -> folderDao.update(folder));
		}
		// 9 is 3 + 2 + 4: the ignore_folders step is not applied to Trash again on this load.
		assertEquals(9, reload(account.getId()).getNotReadedMailsCount());
	}

	@Test
	public void preferencesKeepNameStickyActiveAndWeeklyData() throws Exception {
		final Account account = new Account();
		account.setEmail("new@abv.bg");
		account.setPassword("p");
		// This account is inactive in memory, but the assertion below shows it loads as active.
		account.setActive(false);
		// no account list loaded yet
		db((accountDao, folderDao) -> accountDao.createOrUpdate(account));
		// a new account stores the default data, not its own settings
		Account loaded = reload(account.getId());
		assertTrue(loaded.isActive());
		// 1439 is 23 * 60 + 59, assuming that start and to count minutes from midnight as with 60
		// and 120 below; day 6's default then runs to the last minute of the day.
		assertEquals(1439, loaded.getWeeklyActivity().get(6).getTo());
		// With no name set, getBestName falls back to the email.
		assertEquals("new@abv.bg", loaded.getBestName());

		loaded.setName("Home");
		loaded.setSticky(true);
		loaded.setActive(false);
		// Replaces day 2 with an inactive entry that runs from 60 to 120.
		loaded.getWeeklyActivity().put(2, new DayAccountSync(false, 60, 120, loaded));
		final Account stored = loaded;
		db((accountDao, folderDao) -> accountDao.createOrUpdate(stored));

		Account again = reload(account.getId());
		assertEquals("Home", again.getBestName());
		assertTrue(again.isSticky());
		assertFalse(again.isActive());
		DayAccountSync day = again.getWeeklyActivity().get(2);
		assertFalse(day.isActive());
		assertEquals(60, day.getStart());
		assertEquals(120, day.getTo());
		// Days that were not replaced keep their defaults, so day 3 is still active.
		assertTrue(again.getWeeklyActivity().get(3).isActive());
	}

	@Test
	public void folderQueriesAndDeleteKeepCacheAndTableTogether() throws Exception {
		final Account account = account("user@abv.bg", "secret");
		Folder inbox = folder(account, "Inbox", 1);
		// cached is a separate loaded instance whose folder list the queries and the delete below
		// are checked against.
		final Account cached = reload(account.getId());
		final List<Folder> found = new ArrayList<Folder>();

		// from the cache: the cached account's own folder objects
		db((accountDao, folderDao) -> found.addAll(folderDao.queryByName("Inbox", cached)));
		assertEquals(1, found.size());
		// The folder returned for the cached account is one of that account's own folder objects.
		assertTrue(cached.getFolders().contains(found.get(0)));

		// from the database when no cache is loaded
		ABVNotifierApplication.accounts = null;
		found.clear();
		db((accountDao, folderDao) -> found.addAll(folderDao.queryByName("Inbox", account)));
		// The folder is built from the table this time, so only its id is compared.
		assertEquals(inbox.getId(), found.get(0).getId());

		// Putting cached into a new cache list lets deleteById reach it. The delete must remove
		// the folder from that account's in-memory list as well as from the table.
		ABVNotifierApplication.accounts = new ArrayList<Account>();
		ABVNotifierApplication.accounts.add(cached);
		db((accountDao, folderDao) -> folderDao.deleteById(inbox.getId()));
		assertTrue(cached.getFolders().isEmpty());
		assertTrue(reload(account.getId()).getFolders().isEmpty());
	}
}
