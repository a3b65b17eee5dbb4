package com.zenribex.library.db;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the stored entities: a generated id, null until the entity is stored, and the times
 * of creation and of the last update in milliseconds.
 */
public abstract class Model {

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private long dateCreated;

    @DatabaseField
    private long dateUpdated;

    public Long getId() {
        return id;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateUpdated(long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }
}
