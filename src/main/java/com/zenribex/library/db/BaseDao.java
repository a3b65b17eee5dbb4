/*
 * Wraps an ORMLite Dao for Model entities and stamps update and creation times before writes.
 * create and createOrUpdate set dateUpdated on every call, and set dateCreated only while it is
 * still 0. update touches dateUpdated alone. Reads pass straight through, and queryForAll casts
 * the raw Model rows to T.
 */
package com.zenribex.library.db;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BaseDao<H extends OrmLiteSqliteOpenHelper, T extends Model, ID> {

    public static final String TAG = "DAO";

    protected final Dao<Model, ID> dao;

    protected final H dbHelper;

    public BaseDao(Dao<Model, ID> dao, H dbHelper) {
        this.dao = dao;
        this.dbHelper = dbHelper;
    }


    public Model queryForId(ID id) throws SQLException {
        return dao.queryForId(id);
    }

    /**
     * Returns the row count reported by the Dao; a creation time the caller already set to nonzero
     * is kept.
     */
    public int create(Model entity) throws SQLException {

        entity.setDateUpdated(System.currentTimeMillis());

        if(entity.getDateCreated() == 0) {
            entity.setDateCreated(System.currentTimeMillis());
        }

        return dao.create(entity);
    }

    public int update(Model entity) throws SQLException {
        entity.setDateUpdated(System.currentTimeMillis());

        return dao.update(entity);
    }


    /**
     * A null id means a new row: that path creates it and may stamp dateCreated. A non-null id
     * updates without touching dateCreated, and the Dao result is dropped.
     */
    public void createOrUpdate(Model entity) throws SQLException {

        if (entity.getId() != null) {
            entity.setDateUpdated(System.currentTimeMillis());

            dao.update(entity);
        } else {
            entity.setDateUpdated(System.currentTimeMillis());

            if(entity.getDateCreated() == 0) {
                entity.setDateCreated(System.currentTimeMillis());
            }

            dao.create(entity);
        }
    }

    public synchronized List<T> queryForAll() throws SQLException {
        return toModel(dao.queryForAll());
    }

    public int deleteById(ID id) throws SQLException {
        return dao.deleteById(id);
    }

    public long count() throws SQLException {
        return dao.countOf();
    }

    public Dao<Model, ID> getDao() {
        return dao;
    }


    /**
     * Copies into a list presized to the input. Each cast to T is unchecked, so a mismatched
     * element fails only when the caller reads it as T.
     */
    protected static <T> List<T> toModel(List<Model> query) {
        List<T> result = new ArrayList<T>(query.size());

        for (int i = 0; i < query.size(); i++) {
            result.add((T) query.get(i));
        }
        return result;
    }
}
