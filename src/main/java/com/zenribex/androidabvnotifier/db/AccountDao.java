/*
 * Serves Account records from the process-wide list ABVNotifierApplication.accounts, which check()
 * fills from the database on first use and which later writes keep in step with the table.
 * Per-account extras (active flag, seven day schedules, name, sticky flag) live not in the table
 * but in SharedPreferences, under the keys AccountData, AccountName and AccountSticky followed by
 * the account id. These extras are read when the list is loaded and written after createOrUpdate.
 * On the first load once a context is set, folders whose names appear in the ignore_folders
 * resource are flagged as ignored, and a preference flag stops this from running again.
 */
package com.zenribex.androidabvnotifier.db;

import android.content.SharedPreferences;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.zenribex.androidabvnotifier.ABVNotifierApplication;
import com.zenribex.androidabvnotifier.R;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.DayAccountSync;
import com.zenribex.androidabvnotifier.model.Folder;
import com.zenribex.library.db.BaseDao;
import com.zenribex.library.db.Model;
import com.zenribex.library.util.Shared;
import com.zenribex.library.util.SharedPrefCommand;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class AccountDao extends BaseDao<OrmLiteSqliteOpenHelper, Account, Long> {

	private static final String ACCOUNT_DATA = "AccountData";
	private static final String ACCOUNT_NAME = "AccountName";
	private static final String ACCOUNT_STICKY = "AccountSticky";
	private static final String SEPARATOR = "_";
	/**
	 * Used when no data is stored: the account active flag, then seven triples of day flag, start
	 * and end, making the 22 fields that populate reads by index.
	 */
	private static final String defaultData = "true_true_0_1439_true_0_1439_true_0_1439_true_0_1439_true_0_1439_true_0_1439_true_0_1439";
	
	protected AccountDao(Dao<Model, Long> ormLiteDao, OrmLiteSqliteOpenHelper dbHelper) throws SQLException {
		super(ormLiteDao, dbHelper);
	}
	
	/**
	 * Scans the cached list rather than the table; returns the first account whose email equals
	 * the argument, or null.
	 */
	public Account findByEmail(String email) throws SQLException {
		check();
		for (Account account : ABVNotifierApplication.accounts) {
			if (account.getEmail().equals(email)) {
				return account;
			}
		}
		return null;
	}
	
	/**
	 * Missing keys fall back to defaultData, an empty name and a sticky flag of false, so an
	 * account that has never been saved still gets a full week.
	 */
	private void loadAccountActiveTime(final Account... accounts) {
		Shared.doWithShared(DatabaseHelper.getCONTEXT(), new SharedPrefCommand() {
			@Override
			public void execute(SharedPreferences shared) {
				for (int i = 0; i < accounts.length; i++) {
					Account acc = accounts[i];
					String data = shared.getString(ACCOUNT_DATA + acc.getId(), defaultData);
					populate(acc, data);
					acc.setName(shared.getString(ACCOUNT_NAME + acc.getId(), ""));
					// The sticky flag is stored as the string "true" or "false", not as a boolean
					// preference; any other text reads as false.
					acc.setSticky(Boolean.valueOf(shared.getString(ACCOUNT_STICKY + acc.getId(), "" + false)));
				}
			}
		});

	}
	
	/**
	 * Index 0 is the account flag and day d uses indexes 3d+1 to 3d+3, so day 2 reads split[7..9].
	 * Fewer than 22 fields throws ArrayIndexOutOfBoundsException, and a non-numeric start or end
	 * throws NumberFormatException.
	 */
	protected void populate(Account account, String data) {
		String[] split = data.split(SEPARATOR);
		
		account.setActive("true".equals(split[0]));
		account.getWeeklyActivity().put(0, new DayAccountSync("true".equals(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]), account));
		account.getWeeklyActivity().put(1, new DayAccountSync("true".equals(split[4]), Integer.parseInt(split[5]), Integer.parseInt(split[6]), account));
		account.getWeeklyActivity().put(2, new DayAccountSync("true".equals(split[7]), Integer.parseInt(split[8]), Integer.parseInt(split[9]), account));
		account.getWeeklyActivity().put(3, new DayAccountSync("true".equals(split[10]), Integer.parseInt(split[11]), Integer.parseInt(split[12]), account));
		account.getWeeklyActivity().put(4, new DayAccountSync("true".equals(split[13]), Integer.parseInt(split[14]), Integer.parseInt(split[15]), account));
		account.getWeeklyActivity().put(5, new DayAccountSync("true".equals(split[16]), Integer.parseInt(split[17]), Integer.parseInt(split[18]), account));
		account.getWeeklyActivity().put(6, new DayAccountSync("true".equals(split[19]), Integer.parseInt(split[20]), Integer.parseInt(split[21]), account));

	}
	
	@Override
	 public void createOrUpdate(Model entity) throws SQLException {
		check();
		// Adds the entity to the cache first, so a new account is visible to lookups; whether it
		// is already present depends on Account.equals.
		if (!ABVNotifierApplication.accounts.contains(entity)) {
			ABVNotifierApplication.accounts.add((Account) entity);
		}
		 // The id is read before the write, so an entity that arrives with a null id counts as new
		 // even if the write gives it one.
		 boolean isSave = entity.getId() == null;
		 super.createOrUpdate(entity);
		 // Runs after the write so the preference keys use the id the entity holds by then.
		 saveActiveTime((Account) entity, isSave);
	}
	
	/**
	 * When isSave is true, defaultData is stored whatever schedule the entity holds; a null name
	 * is stored as an empty string.
	 */
	public static void saveActiveTime(final Account entity, boolean isSave) { 
		final String activeTimeString = isSave ? defaultData : generateActiveTimeString(entity);
		
		Shared.doWithShared(DatabaseHelper.getCONTEXT(), new SharedPrefCommand() {
			@Override
			public void execute(SharedPreferences shared) {
				SharedPreferences.Editor editor = shared.edit();
				editor.putString(ACCOUNT_DATA + entity.getId(), activeTimeString);
				editor.putString(ACCOUNT_NAME + entity.getId(), entity.getName() == null ? "" : entity.getName());
				editor.putString(ACCOUNT_STICKY + entity.getId(), String.valueOf(entity.isSticky()));
				editor.commit();
			}
		});
	}

	/**
	 * For example, an active account with no days set gives "true_" followed by seven
	 * "true_0_1439_" groups; split drops the trailing empty field, so populate reads the text
	 * back.
	 */
	private static String generateActiveTimeString(Account entity) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(entity.isActive()).append(SEPARATOR);
		doForDayOfTheWeek(sb, entity.getWeeklyActivity().get(0));
		doForDayOfTheWeek(sb, entity.getWeeklyActivity().get(1));
		doForDayOfTheWeek(sb, entity.getWeeklyActivity().get(2));
		doForDayOfTheWeek(sb, entity.getWeeklyActivity().get(3));
		doForDayOfTheWeek(sb, entity.getWeeklyActivity().get(4));
		doForDayOfTheWeek(sb, entity.getWeeklyActivity().get(5));
		doForDayOfTheWeek(sb, entity.getWeeklyActivity().get(6));
		
		return sb.toString();
	}

	/**
	 * A missing day writes the same triple that defaultData uses, so the string always has 22
	 * fields.
	 */
	private static void doForDayOfTheWeek(StringBuffer sb, DayAccountSync dayAccountSync) {
		 if (dayAccountSync == null) {
			 sb.append("" + true).append(SEPARATOR)
			 .append("" + 0).append(SEPARATOR)
			 .append("" + 1439).append(SEPARATOR);
		 } else {
			 sb.append("" + dayAccountSync.isActive()).append(SEPARATOR)
			 .append("" + dayAccountSync.getStart()).append(SEPARATOR)
			 .append("" + dayAccountSync.getTo()).append(SEPARATOR);
		 }
	}
	
	/**
	 * Looks only in the cache and returns null for an unknown id; the table is not queried.
	 */
	@Override
	public Model queryForId(Long id) throws SQLException {
		check();
		for (int i = 0; i < ABVNotifierApplication.accounts.size(); i++) {
			if (ABVNotifierApplication.accounts.get(i).getId().equals(id)) {
				return ABVNotifierApplication.accounts.get(i);
			}
		}
		return null;
	}
	
	@Override
	public synchronized List<Account> queryForAll() throws SQLException {
		check();
		return ABVNotifierApplication.accounts;
	}
	
	// Loads the accounts into the application-wide cache on first use.
	private void check() throws SQLException {
		if (ABVNotifierApplication.accounts == null) {
			ABVNotifierApplication.accounts = queryForAllFromDb();
		}
	}
	
	private synchronized List<Account> queryForAllFromDb() throws SQLException {
		final List<Account> accounts = super.queryForAll();
		// Extras are loaded before applyIgnore because it calls saveActiveTime(account, false),
		// which serialises the in-memory schedule; without this step it would write default days
		// over the stored ones.
		loadAccountActiveTime(accounts.toArray(new Account[accounts.size()]));
		// applyIgnore reads resources through CONTEXT, so ignore rules run only once a context is
		// set, and only on the first load, so that the user's later choices stay.
		if (DatabaseHelper.CONTEXT != null) {
			Shared.doWithShared(DatabaseHelper.CONTEXT, new SharedPrefCommand() {
				
				@Override
				public void execute(SharedPreferences shared) {
					// This is one flag for the whole app, not one per account, so accounts added
					// after the first load never go through applyIgnore.
					boolean isIgnoringApplied = shared.getBoolean("isignoringapplied", false);
					if (!isIgnoringApplied) {
						applyIgnore(accounts);
						
						SharedPreferences.Editor editor = shared.edit();
						editor.putBoolean("isignoringapplied", true);
						editor.commit();
					}
				}
			});
		}
		return accounts;
	}
	
	/**
	 * A folder is marked only on an exact name match with an entry in the resource array; marks
	 * are only set, never cleared. An account's preference data is written again only if at least
	 * one of its folders matched.
	 */
	private void applyIgnore(List<Account> accounts) {
		boolean store;
		String[] ignoreArray = DatabaseHelper.CONTEXT.getResources().getStringArray(R.array.ignore_folders);
		for (Account account : accounts) {
			store = false;
			for (Folder f : account.getFolders()) {
				boolean isToIgnore = false;
				for (String ignore : ignoreArray) {
					if (f.getName() != null && f.getName().equals(ignore)) {
						store = true;
						isToIgnore = true;
						break;
					}
				}
				if (isToIgnore) {
					f.setIgnore(isToIgnore);
				}
			}
			if (store) {
				saveActiveTime(account, false);
			}
		}
	}
	
	/**
	 * Unlike createOrUpdate, this writes no preference data, so the account's extras fall back to
	 * the defaults on the next load.
	 */
	@Override
	public int create(Model model) throws SQLException {
		check();
		if (!ABVNotifierApplication.accounts.contains(model)) {
			ABVNotifierApplication.accounts.add((Account) model);
		}
		return super.create(model);
	}

	
	/**
	 * Removes matching entries from the cache first and then deletes the row through the base
	 * class.
	 */
	@Override
	public int deleteById(Long id) throws SQLException {
		check();
		for (int i = 0; i < ABVNotifierApplication.accounts.size(); i++) {
			if (ABVNotifierApplication.accounts.get(i).getId().equals(id)) {
				ABVNotifierApplication.accounts.remove(i);
			}
		}
		return super.deleteById(id);
	}

}
