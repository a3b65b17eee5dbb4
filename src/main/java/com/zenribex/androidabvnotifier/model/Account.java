package com.zenribex.androidabvnotifier.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenribex.library.db.Model;
import com.zenribex.library.util.CipherUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A mail account. The password is stored encrypted. Name, sticky, active and the weekly activity
 * are kept in preferences by AccountDao, not in the table.
 */
@DatabaseTable(tableName = "account")
public class Account extends Model {

	@DatabaseField
	private String email;

	@DatabaseField
	private String password;

	@DatabaseField
	private Date lastCheckDate;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<Folder> folders;

	private String name;
	private boolean sticky;
	private boolean active = true;
	private boolean undefined;
	private Map<Integer, DayAccountSync> weeklyActivity = new HashMap<Integer, DayAccountSync>();

	public Account() {
		// as AccountDao's default data: active on every day, all day
		for (int day = 0; day < 7; day++) {
			weeklyActivity.put(day, new DayAccountSync(true, 0, 1439, this));
		}
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Stores the password encrypted.
	 */
	public void setPassword(String password) {
		this.password = CipherUtils.encrypt(password);
	}

	public String getPassword() {
		return password;
	}

	public String getPasswordDecode() {
		return password == null ? null : CipherUtils.decrypt(password);
	}

	public Date getLastCheckDate() {
		return lastCheckDate;
	}

	public void setLastCheckDate(Date lastCheckDate) {
		this.lastCheckDate = lastCheckDate;
	}

	public ForeignCollection<Folder> getFolders() {
		return folders;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBestName() {
		return name == null || name.length() == 0 ? email : name;
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * True while the unread counts are stale: the mail was opened after the last check.
	 */
	public boolean isUndefined() {
		return undefined;
	}

	public void setUndefined(boolean undefined) {
		this.undefined = undefined;
	}

	public Map<Integer, DayAccountSync> getWeeklyActivity() {
		return weeklyActivity;
	}

	/**
	 * The unread mails of the folders that are not ignored.
	 */
	public int getNotReadedMailsCount() {
		int count = 0;
		if (folders != null) {
			for (Folder folder : folders) {
				if (!folder.isIgnore()) {
					count += folder.getMailCount();
				}
			}
		}
		return count;
	}
}
