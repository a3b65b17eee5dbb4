package com.zenribex.androidabvnotifier;

import com.zenribex.androidabvnotifier.db.AbvDatabaseCommand;
import com.zenribex.androidabvnotifier.db.DatabaseHelper;
import com.zenribex.androidabvnotifier.model.Account;

import org.junit.After;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Resets the statics that live across Robolectric tests in one JVM, and helpers the tests share.
 */
public abstract class TestSupport {

	@After
	public void resetStatics() throws Exception {
		DatabaseHelper.release();
		DatabaseHelper.CONTEXT = null;
		ABVNotifierApplication.accounts = null;
		ABVNotifierApplication.shownNotifications.clear();
		SyncBaseSherlockActivity.setSyncRunning(false);
		Field activities = SyncOperator.class.getDeclaredField("activities");
		activities.setAccessible(true);
		((Set<?>) activities.get(null)).clear();
	}

	static void db(AbvDatabaseCommand command) throws Exception {
		DatabaseHelper.doWithDatabase(command);
	}

	static Account account(String email, String password) throws Exception {
		final Account account = new Account();
		account.setEmail(email);
		account.setPassword(password);
		db((accountDao, folderDao) -> {
			accountDao.queryForAll();
			accountDao.createOrUpdate(account);
		});
		return account;
	}

	/**
	 * Runs the main looper until the condition holds: AsyncTasks run on real threads.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}
}
