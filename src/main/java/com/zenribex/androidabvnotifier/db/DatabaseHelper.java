/*
 * ORMLite SQLite helper for accounts.db, which holds the Account and Folder tables, and the static
 * entry point to them. init must be called with a context first; getHelper then obtains a shared
 * helper from OpenHelperManager, and ORMLite DAOs are created once per entity class and kept in
 * CACHE. doWithDatabase wraps those DAOs in an AccountDao and a FolderDao and passes both to a
 * command. release drops the cached DAOs and the helper, so the next access opens them again.
 */
package com.zenribex.androidabvnotifier.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.Folder;
import com.zenribex.library.db.Model;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "accounts.db";
	private static final int DATABASE_VERSION = 1;
	private static DatabaseHelper HELPER;
	public static Context CONTEXT;
	/**
	 * Keyed by entity class and holding raw-typed DAOs; entries stay until release.
	 */
	private static Map<Class, Dao<Class, Long>> CACHE = new HashMap<Class, Dao<Class, Long>>();
	public static final long LIMIT = 30L;
	
	private static AccountDao ACCOUNT_DAO;
	private static FolderDao FOLDER_DAO;

	/**
	 * Returns null until init has been called.
	 */
	public synchronized static Context getCONTEXT() {
		return CONTEXT;
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Account is created before Folder, and onUpgrade drops them in the reverse order, because
	 * folder rows refer to an account through account_id.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Account.class);
			TableUtils.createTable(connectionSource, Folder.class);
		} catch (SQLException e) {
			Log.e(getLogName(), "Can't create database.");
			throw new RuntimeException(e);
		}
	}

	private String getLogName() {
		return DatabaseHelper.class.getName();
	}

	/**
	 * Any version change discards all stored rows and builds empty tables again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, Folder.class, true);
			TableUtils.dropTable(connectionSource, Account.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(getLogName(), "Can't drop databases.");
			throw new RuntimeException(e);
		}

	}

	/**
	 * Creates the ORMLite DAO on the first request through the helper's connection source; the
	 * unchecked casts let one map hold DAOs for both entity types.
	 */
	private static <T> Dao<Model, Long> getDaoObject(Class<T> clazz) throws SQLException {
		@SuppressWarnings("unchecked")
		Dao<T, Long> dao = (Dao<T, Long>) CACHE.get(clazz);
		if (dao == null) {
			dao = DaoManager.createDao(getHelper().getConnectionSource(), clazz);
			CACHE.put(clazz, (Dao) dao);
		}
		return (Dao<Model, Long>) dao;
	}

	/**
	 * Fails fast when init has not run, so no helper is opened without a context.
	 */
	private static Context getContext() {
		if (CONTEXT == null) {
			throw new RuntimeException("Database context not initialized");
		}
		return CONTEXT;
	}

	/**
	 * Only the first non-null context is kept; later calls are ignored, and a null argument leaves
	 * the context unset.
	 */
	public synchronized static void init(Context context) {
		if (CONTEXT == null) {
			CONTEXT = context;
		}
	}

	private synchronized static DatabaseHelper getHelper() {
		if (HELPER == null) {
			HELPER = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
		}
		return HELPER;
	}
	
	/**
	 * Cached DAOs and the helper are cleared so the next lookup builds them again.
	 */
	public synchronized static void release() {
		CACHE.clear();
		// OpenHelperManager counts each getHelper against releaseHelper; because HELPER was
		// obtained once, one release balances it, and clearing HELPER makes the next getHelper
		// count again.
		OpenHelperManager.releaseHelper();
		HELPER = null;
	}
	
	private static synchronized AccountDao getAccountDao() throws SQLException {
		return ACCOUNT_DAO == null ? new AccountDao(getDaoObject(Account.class), getHelper()) : ACCOUNT_DAO;
	}
	
	private static synchronized FolderDao getFolderDao() throws SQLException {
		return FOLDER_DAO == null ? new FolderDao(getDaoObject(Folder.class), getHelper()) : FOLDER_DAO;
	}
	
	/**
	 * Static synchronized like init, release and getHelper, so commands run one at a time and
	 * never overlap a release.
	 */
	public synchronized static void doWithDatabase(AbvDatabaseCommand command) throws Exception {
		command.execute(DatabaseHelper.getAccountDao(), DatabaseHelper.getFolderDao());
	}
}
