/*
 * Folder DAO that prefers the folder collections of cached accounts over the table once
 * ABVNotifierApplication.accounts is loaded. queryByName searches the matching account's folders
 * and queries the table by name and account_id only while that cache is null. deleteById removes
 * the folder from any cached collection before deleting the row, and the other overrides pass
 * straight to the base class.
 */
package com.zenribex.androidabvnotifier.db;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zenribex.androidabvnotifier.ABVNotifierApplication;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.Folder;
import com.zenribex.library.db.BaseDao;
import com.zenribex.library.db.Model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FolderDao extends BaseDao<OrmLiteSqliteOpenHelper, Model, Long> {

	protected FolderDao(Dao<Model, Long> ormLiteDao, OrmLiteSqliteOpenHelper dbHelper) throws SQLException {
		super(ormLiteDao, dbHelper);
	}

	public List<Folder> queryByName(String name, Account account) throws SQLException {
		// With the cache loaded, an account that is not in it yields an empty list without a
		// database query.
		if (ABVNotifierApplication.accounts != null) {
			for (int i = 0; i < ABVNotifierApplication.accounts.size(); i++) {
				if (ABVNotifierApplication.accounts.get(i).getId().equals(account.getId())) {
					List<Folder> result = new ArrayList<Folder>();
					Collection<Folder> folders = ABVNotifierApplication.accounts.get(i).getFolders();
					for (Folder folder : folders) {
						if (folder.getName().equals(name)) {
							result.add(folder);
						}
					}
					return result;
					
				}
			}
			return Collections.emptyList();
		}
		// Reached only before AccountDao has loaded the cache.
		QueryBuilder<Model, Long> queryBuilder = dao.queryBuilder();
		queryBuilder.where().eq("name", name).and().eq("account_id", account.getId());
		return toModel(queryBuilder.query());		
	}
	
	@Override
	public int create(Model data) throws SQLException {
		return super.create(data);
	}

	@Override
	public void createOrUpdate(Model model) throws SQLException {
		super.createOrUpdate(model);
	}
	
	@Override
	public int update(Model data) throws SQLException {
		return super.update(data);
	}

	@Override
	public int deleteById(Long id) throws SQLException {
		if (ABVNotifierApplication.accounts != null) {
			for (int i = 0; i < ABVNotifierApplication.accounts.size(); i++) {
				Collection<Folder> folders = ABVNotifierApplication.accounts.get(i).getFolders();
				for (Folder folder : folders) {
					// The loop stops right after the removal, because taking another step of the
					// for-each iterator over a changed collection would throw
					// ConcurrentModificationException.
					if (folder.getId().equals(id)) {
						folders.remove(folder);
						break;
					}
				}	
			}
			
		}
		
		return super.deleteById(id);
	}

}
