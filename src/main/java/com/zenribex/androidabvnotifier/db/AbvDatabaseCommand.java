/*
 * Callback that receives both DAOs from DatabaseHelper.doWithDatabase and may throw.
 */
package com.zenribex.androidabvnotifier.db;

public interface AbvDatabaseCommand {
	void execute(AccountDao dao, FolderDao folderDao) throws Exception;
}
