package net.londatiga.android;

import android.content.Context;

import java.util.ArrayList;

/**
 * Re-initiating quick action widget. This version removes the items and then add them one by
 * one in onShow().
 * 
 */
public class ReInitingQuickAction extends QuickAction {

	public ReInitingQuickAction(Context context) {
		super(context);
	}
	
	public ReInitingQuickAction(Context context, int orientation) {
		super(context, orientation);
	}

	@Override
    protected void onShow() {
    	super.onShow();
    	
    	// Positions restart at zero to match the emptied track.
    	mChildPos 	= 0;
		mInsertPos 	= 0;

		mTrack.removeAllViews();
		
		// Copy first: actionItems is cleared below, then each item is added back through
		// addActionItem.
		ArrayList<ActionItem> localItems = new ArrayList<ActionItem>(actionItems);
		
		actionItems.clear();
		
		for (int i = 0; i < localItems.size(); i++) {
			addActionItem(localItems.get(i));
		}
    }
}
