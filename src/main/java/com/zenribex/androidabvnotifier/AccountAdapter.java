package com.zenribex.androidabvnotifier;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenribex.androidabvnotifier.db.AbvDatabaseCommand;
import com.zenribex.androidabvnotifier.db.AccountDao;
import com.zenribex.androidabvnotifier.db.DatabaseHelper;
import com.zenribex.androidabvnotifier.db.FolderDao;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.library.async.Async;
import com.zenribex.library.async.Command;
import com.zenribex.library.util.AlertDialogFactory;
import com.zenribex.library.util.Util;

import java.util.List;

import net.londatiga.android.QuickAction;

public class AccountAdapter extends ArrayAdapter<Account> implements AnimationListener {
	private QuickAction mQuickAction;
	private final LayoutInflater mInflater;

	static Animation animZoomIn = null;

	public AccountAdapter(Context context, List<Account> objects) {
		super(context, R.layout.account_adapter_element, objects);
		mInflater = LayoutInflater.from(context);
		animZoomIn = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.account_adapter_element, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.day_of_the_week);
			holder.text.setOnClickListener(openMenuListener);
			holder.textviewSticky = (TextView) convertView.findViewById(R.id.textview_sticky);
			holder.notReadedMails = (TextView) convertView.findViewById(R.id.account_adapter_not_readed_mails);
			holder.dateSynced = (TextView) convertView.findViewById(R.id.status_text);
			holder.mailGray = (ImageView) convertView.findViewById(R.id.email_image_inactive);
			holder.mailGreen = (ImageView) convertView.findViewById(R.id.email_image_active);
			holder.mailGray.setOnClickListener(openMailListener);
			holder.mailGreen.setOnClickListener(openMailListener);
			holder.accountGreen = (ImageView) convertView.findViewById(R.id.accountActive);
			holder.accountRed = (ImageView) convertView.findViewById(R.id.accountInactive);
			holder.accountGreen.setOnClickListener(statusClick);
			holder.accountRed.setOnClickListener(statusClick);
			holder.textviewSticky.setOnClickListener(stickyClick);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Account account = getItem(position);
		holder.textviewSticky.setTag(account);
		holder.mailGreen.setTag(account.getId());
		holder.mailGray.setTag(account.getId());
		holder.accountGreen.setTag(account);
		holder.accountRed.setTag(account);
		fillAccountData(holder, account);
		return convertView;
	}

	public void fillAccountData(ViewHolder holder, Account account) {
		holder.text.setText(account.getBestName());
		if (account.isUndefined()) {
			holder.notReadedMails.setText(" - ");
		} else {
			holder.notReadedMails.setText(account.getNotReadedMailsCount() + " " + this.getContext().getString(account.getNotReadedMailsCount() == 1 ? R.string.email1 : R.string.emails));
		}
		holder.textviewSticky.setCompoundDrawablesWithIntrinsicBounds(
			account.isSticky() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 0, 0, 0);

		if (account.getNotReadedMailsCount() == 0 || account.isUndefined()) {
			holder.mailGray.setVisibility(View.VISIBLE);
			holder.mailGreen.setVisibility(View.GONE);
		} else {
			holder.mailGray.setVisibility(View.GONE);
			holder.mailGreen.setVisibility(View.VISIBLE);
		}

		if (account.isActive()) {
			holder.accountGreen.setVisibility(View.VISIBLE);
			holder.accountRed.setVisibility(View.GONE);
		} else {
			holder.accountGreen.setVisibility(View.GONE);
			holder.accountRed.setVisibility(View.VISIBLE);
		}

		if (account.getLastCheckDate() == null) {
			holder.dateSynced.setText(R.string.not_synced_yet);
		} else {
			holder.dateSynced.setText(Util.sdf().format(account.getLastCheckDate()));
		}
	}

	private final OnClickListener openMenuListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mQuickAction != null) {
				mQuickAction.show((View) v.getParent());
			}
		}
	};

	private final OnClickListener statusClick = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Account tag = (Account) v.getTag();
			tag.setActive(!tag.isActive());

			if (!tag.isActive() && tag.isSticky()) {
				AlertDialogFactory.getDialog(getContext(),
					getContext().getString(R.string.sticky_inactive),
					// YES
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int whichButton) {
							tag.setSticky(false);
							dialog.dismiss();
							doActivate(v, tag);
							((MainActivity) getContext()).showStickyNotification();

							TextView sticky = (TextView) ((View) v.getParent().getParent()).findViewById(R.id.textview_sticky);
							sticky.setCompoundDrawablesWithIntrinsicBounds(
								tag.isSticky() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background,
								0, 0, 0);
						}

					}, // NO
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							doActivate(v, tag);
						}

					});

			} else {
				doActivate(v, tag);
			}

		}

		private void doActivate(final View v, final Account tag) {
			final LinearLayout ll = (LinearLayout) (v.getParent());
			ll.findViewById(R.id.accountActive).setVisibility(tag.isActive() ? View.VISIBLE : View.GONE);
			ll.findViewById(R.id.accountInactive).setVisibility(!tag.isActive() ? View.VISIBLE : View.GONE);

			Async.create(v.getContext(), null, new Command<Boolean>() {
				@Override
				public void executeOnly() {
					try {
						DatabaseHelper.doWithDatabase(new AbvDatabaseCommand() {
							@Override
							public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
								accountDao.createOrUpdate(tag);
							}
						});
					} catch (Exception e) {
						Log.e("AccountAdapter", e.getMessage(), e);
					}
				}
			}, null, false);
		}
	};

	private OnClickListener stickyClick = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Account tag = (Account) v.getTag();
			tag.setSticky(!tag.isSticky());

			if (tag.isSticky() && !tag.isActive()) {
				AlertDialogFactory.getDialog(getContext(),
					getContext().getString(R.string.sticky_inactive),
					// YES
					new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, int whichButton) {
							tag.setActive(true);
							dialog.dismiss();
							doSticky(v, tag);
							View parent = (View) v.getParent();
							parent.findViewById(R.id.accountActive).setVisibility(tag.isActive() ? View.VISIBLE : View.GONE);
							parent.findViewById(R.id.accountInactive).setVisibility(tag.isActive() ? View.GONE : View.VISIBLE);
						}
					}, // NO
					new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							doSticky(v, tag);
						}

					});
			} else {
				doSticky(v, tag);
			}
		}

		private void doSticky(final View v, final Account tag) {
			((TextView) v).setCompoundDrawablesWithIntrinsicBounds(
				tag.isSticky() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background,
				0, 0, 0);

			Async.create(v.getContext(), null, new Command<Boolean>() {
				@Override
				public void executeOnly() {
					try {
						DatabaseHelper.doWithDatabase(new AbvDatabaseCommand() {
							@Override
							public void execute(AccountDao accountDao, FolderDao folderDao) throws Exception {
								accountDao.createOrUpdate(tag);
							}
						});
					} catch (Exception e) {
						Log.e("AccountAdapter", e.getMessage(), e);
					}
				}
			}, null, false);

			((MainActivity) getContext()).showStickyNotification();
		}
	};
	private final static OnClickListener openMailListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			v.startAnimation(animZoomIn);
			animZoomIn.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Long accountId = (Long) v.getTag();
					Intent intent = new Intent(v.getContext().getApplicationContext(), AccountActivity.class);
					intent.putExtra("accountId", accountId);
					v.getContext().startActivity(intent);
					v.refreshDrawableState();
					v.setAnimation(null);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	};

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		animation.reset();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	public void setQuickAction(QuickAction quickAction) {
		this.mQuickAction = quickAction;
	}

	static class ViewHolder {
		TextView text;
		TextView textviewSticky;
		TextView notReadedMails;
		TextView dateSynced;
		ImageView mailGreen;
		ImageView mailGray;
		ImageView accountGreen;
		ImageView accountRed;
	}
}
