/*
 * Stand-in for the outside quick-action popup library (not served by any registry): an item of
 * the popup, written from its callers in this project.
 */
package net.londatiga.android;

public class ActionItem {

	private final int actionId;
	private final String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}
}
