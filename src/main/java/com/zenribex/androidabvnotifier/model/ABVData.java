package com.zenribex.androidabvnotifier.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of one account's check: its status and each folder's unread count by name.
 */
public class ABVData {

	public enum MessageStatus {
		OK, OK_NO_MAIL, INVALID_ACCOUNT, INVALID_USERNAME_OR_PASSWORD, INVALID_USERNAME_OR_PASSWORD1, SERVER_ERROR, RATE_LIMIT_REACHED
	}

	private MessageStatus status;
	private final Map<String, Integer> folders = new LinkedHashMap<String, Integer>();

	public MessageStatus getStatus() {
		return status;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
	}

	public Map<String, Integer> getFolders() {
		return folders;
	}
}
