package com.zenribex.androidabvnotifier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenribex.androidabvnotifier.db.AbvDatabaseCommand;
import com.zenribex.androidabvnotifier.db.AccountDao;
import com.zenribex.androidabvnotifier.db.DatabaseHelper;
import com.zenribex.androidabvnotifier.db.FolderDao;
import com.zenribex.androidabvnotifier.model.Folder;
import com.zenribex.library.async.Async;
import com.zenribex.library.async.Command;
import com.zenribex.library.util.AlertDialogFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Shows one row per Folder. The list passed in is the adapter's backing list, so removing from
 * folders and then calling notifyDataSetChanged drops the row.
 */
public class FolderAdapter extends ArrayAdapter<Folder> {

	private final LayoutInflater mInflater;
	private final FolderActivity context;

	/**
	 * The click flips the folder's ignore flag in memory first, then writes the folder in a
	 * background command. When the update fails, the flag is flipped back and a toast is shown;
	 * either way the checkbox is then set from the folder.
	 */
	private View.OnClickListener onCheckedListener = new View.OnClickListener() {
		public void onClick(final View v) {
			final Folder folder = (Folder) v.getTag();
			folder.setIgnore(!folder.isIgnore());
			context.showStickyNotification(v);

			Async.create(
					v.getContext(),
					null,
					new Command<Boolean>() {
						Boolean result; // the command will only set the result

						// Inner callbacks cannot assign a local variable, so the outcome goes
						// through the result field. Any exception, including one from
						// doWithDatabase itself, gives false.
						public Boolean execute() {
							try {
								DatabaseHelper
										.doWithDatabase(new AbvDatabaseCommand() {

											@Override
											public void execute(AccountDao accountDao,
													FolderDao folderDao) {
												try {
													folderDao.update(folder);
													result = true;
												} catch (SQLException e) {
													Log.e("folderadapter",
															e.getMessage(), e);
													result = false;
												}
											}
										});
							} catch (Exception e) {
								Log.e("folderadapter", e.getMessage(), e);
								result = false;
							}
							return result;
						};
					}, new Command<Boolean>() {
						@Override
						public void executeOnly() {
							if (getResult()) {
								((CheckBox) v).setChecked(folder.isIgnore());
							} else { // result==false on the result object of
										// the command
								folder.setIgnore(!folder.isIgnore());
								((CheckBox) v).setChecked(folder.isIgnore());
								context.showStickyNotification(v);
								Toast.makeText(v.getContext(),
										"Failed to update folder",
										Toast.LENGTH_LONG).show();
							}
						}
					}, false);

		}
	};

	/**
	 * The folder name and both mail icons open the folder's account, passed by its id under the
	 * "accountId" extra.
	 */
	private View.OnClickListener onAccReviewListener = new View.OnClickListener() {
		public void onClick(final View v) {
			Folder f = (Folder) v.getTag();
			Intent intent = new Intent(v.getContext(), AccountActivity.class);
			intent.putExtra("accountId", f.getAccount().getId());
			v.getContext().startActivity(intent);
		}
	};

	private View.OnClickListener onDeleteListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// The row is removed from the list only after the database delete reports success. The
			// dialog is dismissed either way.
			final Folder folder = (Folder) v.getTag();
			AlertDialog dialog = AlertDialogFactory.getDialog(
					v.getContext(),
					v.getContext().getString(R.string.delete_folder),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							Async.create(
									v.getContext())
									.work(new Command<Boolean>() {
										private Boolean result;

										@Override
										public Boolean execute() {
											try {
												DatabaseHelper
														.doWithDatabase(new AbvDatabaseCommand() {
															@Override
															public void execute(
																	AccountDao accountDao,
																	FolderDao folderDao) {
																try {
																	folderDao
																			.deleteById(folder
																					.getId());

																	result = true;
																} catch (SQLException e) {
																	e.printStackTrace();
																	Log.e("folder",
																			e.getMessage(),
																			e);
																	result = false;
																}
															}
														});
											} catch (Exception e) {
												e.printStackTrace();
												Log.e("folder", e.getMessage(),
														e);
												result = false;
											}
											return result;
										}
									}).after(new Command<Boolean>() {
										@Override
										public void executeOnly() {
											if (getResult()) {
												folders.remove(folder);
												FolderAdapter.this.notifyDataSetChanged();
											}
											dialogInterface.dismiss();
										}
									}).execute((Void) null);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
						}
					});
			context.setDialog(dialog);
		}
	};

	private final List<Folder> folders;

	public FolderAdapter(final Context context, final List<Folder> folders) {
		super(context, R.layout.folder_adapter_element, folders);
		// The context must be a FolderActivity, otherwise this cast throws ClassCastException.
		this.context = ((FolderActivity) context);
		this.folders = folders;
		mInflater = LayoutInflater.from(context);
	}

	static class ViewHolder {
		TextView text;
		public CheckBox isIgnore;
		TextView folderMailCount;
		ImageView mailGreen;
		ImageView mailGray;
		ImageView delete;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		View retval = null;
		// Listeners are attached once per inflated row. They find their folder through the view
		// tag, so recycled rows need no new listeners.
		if (convertView == null) {
			retval = mInflater.inflate(R.layout.folder_adapter_element, null);

			// Creates a ViewHolder and stores references to the child
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.text = (TextView) retval.findViewById(R.id.folder_name);
			holder.text.setOnClickListener(onAccReviewListener);

			holder.isIgnore = (CheckBox) retval.findViewById(R.id.folder_ignore);
			holder.isIgnore.setOnClickListener(onCheckedListener);

			holder.folderMailCount = (TextView) retval.findViewById(R.id.folder_mail_count);

			holder.mailGray = (ImageView) retval.findViewById(R.id.email_image_inactive);
			holder.mailGreen = (ImageView) retval.findViewById(R.id.email_image_active);

			holder.mailGray.setOnClickListener(onAccReviewListener);
			holder.mailGreen.setOnClickListener(onAccReviewListener);

			holder.delete = (ImageView) retval.findViewById(R.id.delete_folder);
			holder.delete.setOnClickListener(onDeleteListener);

			// The row root's tag holds the ViewHolder, while each clickable child's tag holds the
			// Folder. These two uses must not be swapped.
			retval.setTag(holder);
		} else {
			retval = convertView;
			holder = (ViewHolder) retval.getTag();
		}

		Folder folder = getItem(position);
		holder.text.setText(folder.getName());
		holder.isIgnore.setChecked(folder.isIgnore());
		// Tags are reset on every bind because a recycled row still carries the folder of its
		// previous position.
		holder.isIgnore.setTag(folder);
		holder.text.setTag(folder);
		holder.delete.setTag(folder);
		holder.mailGray.setTag(folder);
		holder.mailGreen.setTag(folder);
		// Only a count of exactly 1 uses the singular string. 0 and 2 both use the plural, e.g. "0
		// " followed by R.string.emails.
		holder.folderMailCount.setText(folder.getMailCount() + " "
				+ getContext().getString(folder.getMailCount() == 1 ? R.string.email1 : R.string.emails));
		// A count of zero shows the gray icon and hides the green one; any other count does the
		// reverse.
		if (folder.getMailCount() == 0) {
			holder.mailGray.setVisibility(View.VISIBLE);
			holder.mailGreen.setVisibility(View.GONE);
		} else {
			holder.mailGray.setVisibility(View.GONE);
			holder.mailGreen.setVisibility(View.VISIBLE);
		}

		return retval;
	}
}
