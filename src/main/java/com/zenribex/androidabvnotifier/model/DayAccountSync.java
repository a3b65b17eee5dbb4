package com.zenribex.androidabvnotifier.model;

/**
 * One day's check window of an account, in minutes of the day (0 to 1439).
 */
public class DayAccountSync {

	private final boolean active;
	private final int start;
	private final int to;
	private final Account account;

	public DayAccountSync(boolean active, int start, int to, Account account) {
		this.active = active;
		this.start = start;
		this.to = to;
		this.account = account;
	}

	public boolean isActive() {
		return active;
	}

	public int getStart() {
		return start;
	}

	public int getTo() {
		return to;
	}
}
