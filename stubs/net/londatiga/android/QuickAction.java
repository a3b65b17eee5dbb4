/*
 * Stand-in for the outside quick-action popup library (not served by any registry): a small
 * working popup of action items shown at an anchor view, with only the members this project
 * calls. An item's click reports its action id and the anchor the popup was shown at.
 */
package net.londatiga.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

	public static final int VERTICAL = LinearLayout.VERTICAL;

	public interface OnActionItemClickListener {
		void onItemClick(View anchor, int actionId);
	}

	protected final Context mContext;
	protected ViewGroup mTrack;
	protected int mChildPos;
	protected int mInsertPos;
	protected List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;
	private View mAnchor;

	public QuickAction(Context context) {
		this(context, VERTICAL);
	}

	public QuickAction(Context context, int orientation) {
		mContext = context;
		LinearLayout track = new LinearLayout(context);
		track.setOrientation(orientation);
		track.setBackgroundColor(0xFFFFFFFF);
		mTrack = track;
		mWindow = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void addActionItem(final ActionItem item) {
		actionItems.add(item);
		TextView view = new TextView(mContext);
		view.setText(item.getTitle());
		view.setTextColor(0xFF000000);
		view.setPadding(24, 16, 24, 16);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				if (mListener != null) {
					mListener.onItemClick(mAnchor, item.getActionId());
				}
			}
		});
		mTrack.addView(view, mInsertPos);
		mChildPos++;
		mInsertPos++;
	}

	/**
	 * Called by show before the popup opens.
	 */
	protected void onShow() {
	}

	public void show(View anchor) {
		mAnchor = anchor;
		onShow();
		mWindow.showAsDropDown(anchor);
	}
}
