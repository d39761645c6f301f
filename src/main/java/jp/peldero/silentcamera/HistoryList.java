/*
 * Shows saved history entries as a list and lets the user pick one or delete several. onCreate
 * reads the serialized list from the history file under the folder from getExternalStoragePath,
 * accepting only the list, entry and byte-array classes, and shows it reversed from file order.
 * Tapping a row returns its URL to the caller as the activity result. The options menu toggles
 * deleteMode, which changes the menu, the row icons and the choice mode. Deleting runs
 * DeleteModeTask, which writes the remaining entries back in file order and then rebuilds the
 * adapter. adapterList is shared by the adapter, the click handler and the task.
 */
package jp.peldero.silentcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;

public class HistoryList extends Activity {

	/**
	 * Starts empty, so a missing or unreadable file gives an empty list. It is later replaced by
	 * the loaded or post-delete list, and every ListAdapter built over it reverses it in place.
	 */
	private ArrayList<PageData> adapterList = new ArrayList<PageData>();
	private ListAdapter adapter;
	private ListView listView;
	private ProgressDialog progressDialog;
	private boolean deleteMode;
	private int dp10, dp20;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.historylist);
		
		// getDimension returns pixels for this screen's density; the cast drops any fraction.
		this.dp10 = (int) getResources().getDimension(R.dimen.size_10dp);
		this.dp20 = (int) getResources().getDimension(R.dimen.size_20dp);
		
		final String filePath = getExternalStoragePath()+"/data/history";
		
		try (final FileInputStream fisp = new FileInputStream(filePath);
			final ObjectInputStream ois = new ObjectInputStream(fisp) {
				@Override
				protected Class<?> resolveClass(final ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					final String name = desc.getName();
					// Any other class in the stream fails the read with InvalidClassException.
					// That is an IOException, caught below, and it leaves the list empty.
					if (!name.equals(ArrayList.class.getName())
							&& !name.equals(PageData.class.getName())
							&& !name.equals(byte[].class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in history");
					}
					return super.resolveClass(desc);
				}
			}) {
			// If the read fails, adapterList keeps its empty list and the list opens empty.
			this.adapterList = (ArrayList<PageData>) ois.readObject();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		}

		listView = new ListView(this);
		listView.setFastScrollEnabled(true);
		listView.setSmoothScrollbarEnabled(true);
		listView.setScrollingCacheEnabled(false);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {

				// In delete mode a tap only toggles the row's check, which CHOICE_MODE_MULTIPLE
				// handles. Position indexes adapterList directly because the adapter shows that
				// list as it is.
				if (deleteMode == false) {
					final Intent data = new Intent();
					data.putExtra("URL", adapterList.get(position).getUrl());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		setContentView(listView);
	}

	@Override
	public boolean onPreparePanel(final int featureId, final View v,
			final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// Group 0 is the default group, so this clears the previously inflated items and keeps the
		// two modes' menus from piling up each time the panel is prepared.
		menu.removeGroup(0);
		if (deleteMode == false) {
			inflater.inflate(R.menu.options_menu_list, menu);
		} else {
			inflater.inflate(R.menu.options_menu_list_delete, menu);
		}
		return super.onPreparePanel(featureId, v, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (deleteMode == false) {
			switch (item.getItemId()) {
			case R.id.menu1:
				onDeleteMode();
				break;
			default:
				break;
			}
		} else {
			switch (item.getItemId()) {
			case R.id.deletemenu1:
				onUncheckAll();
				break;
			case R.id.deletemenu2:
				onCheckAll();
				break;
			case R.id.deletemenu3:
				onReturnMode();
				break;
			case R.id.deletemenu4:
				onDelete();
				break;
			default:
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDeleteMode() {
		deleteMode = true;
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Setting the adapter again rebuilds the rows. getView fixes each icon's size only when it
		// creates a row, so a reused row would keep the other mode's size.
		listView.setAdapter(adapter);
	}

	public void onUncheckAll() {
		// Runs over every position, including rows off screen; DeleteModeTask reads these checked
		// positions.
		for (int i = 0; i < adapterList.size(); i++) {
			listView.setItemChecked(i, false);
		}
	}

	public void onCheckAll() {
		for (int i = 0; i < adapterList.size(); i++) {
			listView.setItemChecked(i, true);
		}
	}

	public void onReturnMode() {
		deleteMode = false;
		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		listView.setAdapter(adapter);
	}

	public void onDelete() {
		final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
		deleteDialog.setMessage(R.string.deletetext);
		deleteDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {


			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final DeleteModeTask deleteTask = new DeleteModeTask();
				deleteTask.execute();
			}
		});
		deleteDialog.setNegativeButton("CANCEL", null);
		deleteDialog.show();
	}

	private static class ViewHolder {
		ImageView favicon;
		TextView tvTitle;
		TextView tvUrl;
		LinearLayout wrapTextLayout;
		LinearLayout wrapFaviconLayout;
	}

	private class ListAdapter extends BaseAdapter {
		private Context context;

		public ListAdapter(final Context context) {
			this.context = context;
			// Reverses the shared list in place, not a copy. With file order [A, B, C] the rows
			// show C, B, A. Any new adapter over the same list flips it again, so DeleteModeTask
			// hands over a list already in file order.
			Collections.reverse(adapterList);
		}

		@Override
		public int getCount() {
			return adapterList.size();
		}

		@Override
		public Object getItem(final int position) {
			return adapterList.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final PageData pageData = (PageData) getItem(position);
			ViewHolder holder;
			// A row is built only when there is no view to reuse. The holder tagged on it keeps
			// its child views, so reuse skips building them.
			if (convertView == null) {
				final LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setPadding(dp10, dp10, dp10, dp10);
				convertView = layout;

				holder = new ViewHolder();
				holder.wrapFaviconLayout = new LinearLayout(context);
				holder.wrapFaviconLayout.setGravity(Gravity.CENTER);
				holder.favicon = new ImageView(context);
				// Delete mode gives the check image a slot twice dp20 on each side; normal mode
				// gives the favicon dp20.
				if (deleteMode == false) {
					holder.wrapFaviconLayout.addView(holder.favicon,
							new LinearLayout.LayoutParams(dp20,dp20));
				} else {
					holder.wrapFaviconLayout.addView(holder.favicon,
							new LinearLayout.LayoutParams(dp20+dp20,dp20+dp20));
				}
				holder.wrapTextLayout = new LinearLayout(context);
				holder.wrapTextLayout.setOrientation(LinearLayout.VERTICAL);
				holder.wrapTextLayout.setPadding(dp10, 0, 0, 0);
				holder.tvTitle = new TextView(context);
				holder.tvTitle.setTextColor(Color.WHITE);
				holder.tvTitle.setTextSize(18.0f);
				holder.tvTitle.setSingleLine();
				holder.tvUrl = new TextView(context);
				holder.tvUrl.setSingleLine();
				holder.wrapTextLayout.addView(holder.tvTitle);
				holder.wrapTextLayout.addView(holder.tvUrl);
				layout.addView(holder.wrapFaviconLayout,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
				layout.addView(holder.wrapTextLayout,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (deleteMode == false) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bmp = null;
				try {
					// A null favicon throws on .length and is caught. Bytes that don't decode give
					// null. Either way bmp stays null and the row shows no image, which also
					// clears a reused row's old icon.
					bmp = BitmapFactory.decodeByteArray(
							pageData.getFavicon(), 0, pageData.getFavicon().length,
							options);
				} catch (final NullPointerException e) {
					e.printStackTrace();
				}
				holder.favicon.setImageBitmap(bmp);
			} else {
				// The checked state comes from the ListView by position, not from the entry.
				final boolean checked = listView.isItemChecked(position);
				if (checked) {
					holder.favicon.setImageResource(R.drawable.btn_check_on);
				} else {
					holder.favicon.setImageResource(R.drawable.btn_check_off);
				}
			}
			holder.tvTitle.setText(pageData.getTitle());
			holder.tvUrl.setText(pageData.getUrl());

			return convertView;
		}
	}
	
	private class DeleteModeTask extends AsyncTask<Void, Void, Void>{
		// The delete works on a copy, so the list the adapter shows is not changed off the UI thread.
		private ArrayList<PageData> list;
		private boolean saved;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(HistoryList.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.deleting));
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			final SparseBooleanArray checked = listView
					.getCheckedItemPositions();
			// The copy is in display order, so its indices line up with the checked row positions.
			list = new ArrayList<PageData>(adapterList);
			// Walks from the end so a removal doesn't shift indices still to be tested. With rows
			// [C, B, A] and position 0 checked, C is removed and [B, A] remains.
			for (int i = list.size() - 1; i > -1; i--) {
				if (checked.get(i)) {
					list.remove(i);
				}
			}

			final String historyPath = getExternalStoragePath() + "/data/history";
			try (final FileOutputStream fosp = new FileOutputStream(
						historyPath);
					final ObjectOutputStream oosp = new ObjectOutputStream(
						fosp)) {
				// Turns display order back into file order before writing, so [B, A] is written as
				// [A, B].
				Collections.reverse(list);
				oosp.writeObject(list);
				oosp.close();
				fosp.close();
				// Reached only after writeObject returns; any IOException leaves it false.
				saved = true;
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Unsaved, the list stays as it is and no success is shown.
			if (!saved) {
				return;
			}
			// list is in file order here. The new adapter reverses it in place to [B, A], the same
			// order the rows had before the delete.
			adapterList = list;
			adapter = new ListAdapter(HistoryList.this);
			listView.setAdapter(adapter);
			final AlertDialog.Builder dialog = new AlertDialog.Builder(HistoryList.this);
			dialog.setMessage(getString(R.string.deletecomp));
			dialog.setPositiveButton("OK", null);
			dialog.show();
		}
		
	}
	
	// 外部SDカードパス取得
	 public String getExternalStoragePath() {
	        // Tries locations in a fixed order and returns the first writable one with the app
	        // folder appended. It checks EXTERNAL_STORAGE2, then EXTERNAL_ALT_STORAGE, then, only
	        // when EXTERNAL_STORAGE_ALL is set, a fixed card path for two particular model
	        // strings. The EXTERNAL_STORAGE fallback is returned without a write check.
	        String path = System.getenv("EXTERNAL_STORAGE2");
	        if (path != null) {

		        final File writeTest = new File(path);

		        if (writeTest.canWrite()) {
		            return path+"/SILENT_CAMERA";
		        }
	        }

	        path = System.getenv("EXTERNAL_ALT_STORAGE");
	        if (path != null) {

		        final File writeTest = new File(path);

		        if (writeTest.canWrite()) {
		            return path+"/SILENT_CAMERA";
		        }
	        }

	        if (System.getenv("EXTERNAL_STORAGE_ALL") != null){

		        if(Build.MODEL.indexOf("IS12S") != -1){
			        final File writeTest = new File("/mnt/ext_card");

			        if (writeTest.canWrite()) {
			            return "/mnt/ext_card/SILENT_CAMERA";
			        }
		        }else if(Build.MODEL.indexOf("SO-03D") != -1){
			        final File writeTest = new File("/mnt/sdcard/external_sd");

			        if (writeTest.canWrite()) {
			            return "/mnt/sdcard/external_sd/SILENT_CAMERA";
			        }
		        }
	        }

	        return System.getenv("EXTERNAL_STORAGE")+"/SILENT_CAMERA";
	 }
}
