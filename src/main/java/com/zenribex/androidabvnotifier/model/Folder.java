package com.zenribex.androidabvnotifier.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenribex.library.db.Model;

/**
 * A mail folder of an account with its unread count; an ignored folder is left out of the
 * account's count.
 */
@DatabaseTable(tableName = "folder")
public class Folder extends Model {

	@DatabaseField
	private String name;

	@DatabaseField
	private int mailCount;

	@DatabaseField
	private boolean ignore;

	@DatabaseField(foreign = true, columnName = "account_id")
	private Account account;

	public Folder() {
	}

	public Folder(String name, int mailCount, Account account) {
		this.name = name;
		this.mailCount = mailCount;
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public int getMailCount() {
		return mailCount;
	}

	public void setMailCount(int mailCount) {
		this.mailCount = mailCount;
	}

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	public Account getAccount() {
		return account;
	}
}
