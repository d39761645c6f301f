/*
 * Shows the bookmarks saved on external storage as a list, and when a row is tapped it hands that
 * bookmark's URL back to the calling activity and closes. onCreate reads the bookmarks once, as
 * one serialized list, into adapterList. The adapter then reverses that list in place, so rows
 * appear in the reverse of the stored order. The deleteMode flag is shared by the click handler,
 * the options menu and getView; in delete mode rows show a check image and multiple choice is on.
 * Deleting runs DeleteModeTask, which writes a pruned copy back to the same file and swaps it in
 * only if the write succeeded.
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
import android.view.ViewGroup.LayoutParams;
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
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class BookmarkList extends Activity {

    private ProgressDialog progressDialog;
    /**
     * Holds the bookmarks in display order once a ListAdapter has been built, since its
     * constructor reverses this list in place; it stays empty when the file cannot be read.
     */
    private ArrayList<PageData> adapterList = new ArrayList<PageData>();
    private ListView listView;
    private ListAdapter adapter;

    /**
     * Pixel values of 10dp and 20dp, used for row padding and icon size in getView.
     */
    private int dp10, dp20;

    /**
     * True while rows are being picked for deletion; taps then no longer return a URL, and getView
     * draws check images instead of favicons.
     */
    private boolean deleteMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトル
        setTitle(R.string.bookmarklist);

        // dpからpxへの変換
        dp10 = (int)getResources().getDimension(R.dimen.size_10dp);
        dp20 = (int)getResources().getDimension(R.dimen.size_20dp);

        // ブックマークの読み出し
        String filePath = getExternalStoragePath() + "/data/bookmark";
        // Any read failure is only logged, so the activity still opens with an empty list.
        try(FileInputStream fisp = new FileInputStream(filePath);
            ObjectInputStream ois = new ObjectInputStream(fisp)){
            adapterList = (ArrayList<PageData>)ois.readObject();
        }catch(FileNotFoundException e){e.printStackTrace();
        }catch(IOException e){e.printStackTrace();
        }catch(ClassNotFoundException e){e.printStackTrace();
        }

        // ListViewの生成
        listView = new ListView(this);
        listView.setFastScrollEnabled(true);
        listView.setSmoothScrollbarEnabled(true);
        listView.setScrollingCacheEnabled(false);
        listView.setVerticalFadingEdgeEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
             	// 呼び出し元にブックマークのURLを返す
                if(!deleteMode){
                    Intent data = new Intent();
                    data.putExtra("URL", adapterList.get(position).getUrl());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        // アダプタ
        adapter = new ListAdapter(this);
        // Built here, after the list is loaded, because the constructor reverses adapterList;
        // building it before loading would leave the stored order on screen.
        listView.setAdapter(adapter);

        // Viewのセット
        setContentView(listView);
    }

	@Override
	public boolean onPreparePanel (int featureId, View view, Menu menu){
		MenuInflater inflater = getMenuInflater();
		// Clears the items inflated on the previous call (default group 0), so each prepare shows
		// only the menu for the current mode instead of piling both up.
		menu.removeGroup(0);
		if(!deleteMode){
			inflater.inflate(R.menu.options_menu_list, menu);
		}else{
			inflater.inflate(R.menu.options_menu_list_delete, menu);
		}
		return super.onPreparePanel(featureId, view, menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(!deleteMode){
            switch(item.getItemId()){
                case R.id.menu1:
                	onDeleteMode();
                    break;
            }
        }else{
            switch(item.getItemId()){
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
            }
        }
        return super.onOptionsItemSelected(item);
    }

	// 削除モード
    public void onDeleteMode(){
        deleteMode = true;
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Setting the same adapter again makes the list build its rows afresh, so getView picks
        // the larger icon and the check images; the constructor does not run again, so the order
        // is not reversed a second time.
        listView.setAdapter(adapter);
    }
    
    // すべての選択を解除
    public void onUncheckAll(){
        // Positions run from 0 to the list size, matching the rows one to one.
        for(int i = 0; i < adapterList.size(); i++){
            listView.setItemChecked(i, false);
        }
    }
    
	// すべて選択
    public void onCheckAll(){
        for(int i = 0; i < adapterList.size(); i++){
            listView.setItemChecked(i, true);
        }
    }
    
	// 削除モード終了
    public void onReturnMode(){
        deleteMode = false;
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Re-setting the adapter rebuilds the rows with the small favicon layout again.
        listView.setAdapter(adapter);
    }

    // 削除の実行
    public void onDelete(){
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
        deleteDialog.setMessage(R.string.deletetext);
    	deleteDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
                // The task starts only on OK; the negative button has no listener and just closes
                // the dialog.
                DeleteModeTask deleteTask = new DeleteModeTask();
                deleteTask.execute();
    		}
    	});
        deleteDialog.setNegativeButton("CANCEL", null);
    	deleteDialog.show();
    }

    // 外部ストレージのパス
    public String getExternalStoragePath(){
    	// Checks candidate roots in a fixed order and returns the first one that can be written,
    	// with SILENT_CAMERA appended; the model checks map EXTERNAL_STORAGE_ALL onto a fixed card
    	// path for two device models.
    	String path;
        // サブストレージが書き込み可能な場合
    	if((path = System.getenv("EXTERNAL_STORAGE2")) != null){
    		File writeTest = new File(path);
    		if(writeTest.canWrite()){
    			return path + "/SILENT_CAMERA";
    		}
    	}
        // EXTERNAL_ALT_STORAGE
    	if((path = System.getenv("EXTERNAL_ALT_STORAGE")) != null){
    		File writeTest = new File(path);
    		if(writeTest.canWrite()){
    			return path + "/SILENT_CAMERA";
    		}
    	}
        // EXTERNAL_STORAGE_ALL
    	if((path = System.getenv("EXTERNAL_STORAGE_ALL")) != null){
    		if(Build.MODEL.indexOf("IS12S") != -1){
    			path = "/mnt/ext_card";
    			File writeTest = new File(path);
    			if(writeTest.canWrite()){
    				return path + "/SILENT_CAMERA";
    			}
    		}else if(Build.MODEL.indexOf("SO-03D") != -1){
				path = "/mnt/sdcard/external_sd";
    			File writeTest = new File(path);
    			if(writeTest.canWrite()){
    				return path + "/SILENT_CAMERA";
    			}
    		}
    	}
        // 普通に取得
    	path = System.getenv("EXTERNAL_STORAGE");
    	// Reached when no earlier candidate is writable; this root is not write-tested.
    	return path + "/SILENT_CAMERA";
    }

    /**
     * Deletes the rows checked in delete mode on a background thread while a spinner is shown;
     * list and saved carry the result from doInBackground to onPostExecute.
     */
    private class DeleteModeTask extends AsyncTask<Void, Void, Void>{
        // 表示中のリストは変えずにコピーから削除する
        private ArrayList<PageData> list;
        private boolean saved;

        @Override
        protected void onPreExecute() {
            // 削除中ダイアログの準備
            progressDialog = new ProgressDialog(BookmarkList.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.deleting));
            progressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // DeleteModeの処理
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            // The copy is in display order, the same order as the checked positions, so index i in
            // both refers to the same bookmark.
            list = new ArrayList<PageData>(adapterList);
            // 後ろから削除する
            for(int i = list.size() - 1; i > -1; i--){
                // Going from the last index down keeps lower indices valid: with checks at 1 and 3
                // of 5 rows, removing 3 first leaves item 1 in place, while removing 1 first would
                // shift the old item 3 to index 2.
                if(checked.get(i)){
                	list.remove(i);
                }
            }

            // 順番を元に戻して外部ストレージへ
            String bookmarkPath = getExternalStoragePath() + "/data/bookmark";
            try(FileOutputStream fosp = new FileOutputStream(bookmarkPath);
                ObjectOutputStream oosp = new ObjectOutputStream(fosp)){
                // Turns the display order back into stored order before writing, matching the file
                // that onCreate reads.
                Collections.reverse(list);
                oosp.writeObject(list);
                oosp.close();
                fosp.close();
                // Set only after writeObject returns, so any failure leaves it false and
                // onPostExecute keeps the old list.
                saved = true;
            }catch(FileNotFoundException e){e.printStackTrace();
            }catch(IOException e){e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // 削除中ダイアログの終了
            progressDialog.dismiss();
            // 保存できなければリストはそのまま
            if(!saved){
                return;
            }

            // リストの更新
            adapterList = list;
            // adapterList is now in stored order, and the new adapter's constructor reverses it
            // back to display order.
            adapter = new ListAdapter(BookmarkList.this);
            listView.setAdapter(adapter);

            // 削除完了のダイアログ
            AlertDialog.Builder dialog = new AlertDialog.Builder(BookmarkList.this);
            dialog.setMessage(getString(R.string.deletecomp));
            dialog.setPositiveButton("OK", null);
            dialog.show();
        }
    }

    private class ListAdapter extends BaseAdapter{
        private Context context;

        /**
         * Reverses the shared adapterList in place, so each new instance flips the order once; it
         * must be given a list in stored order to show the display order.
         */
        public ListAdapter(Context context) {
        	this.context = context;
            // 順番を表示する用に反転
            Collections.reverse(adapterList);
        }
        
        @Override
        public int getCount() {
            return adapterList.size();
        }

        @Override
        public Object getItem(int position) {
            return adapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            PageData pageData = (PageData)getItem(position);
            // Views are built only when no recycled row is passed in; the icon size chosen here
            // follows the mode at build time, which is why mode changes reset the adapter.
            if(convertView == null){
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setPadding(dp10, dp10, dp10, dp10);
                convertView = layout;
                holder = new ViewHolder();
                holder.wrapFaviconLayout = new LinearLayout(context);
                holder.wrapFaviconLayout.setGravity(Gravity.CENTER);
                holder.favicon = new ImageView(context);
                // A 20dp square for a favicon, or a 40dp square for the check image in delete
                // mode.
                if(!deleteMode){
                    holder.wrapFaviconLayout.addView(holder.favicon, new LinearLayout.LayoutParams(dp20, dp20));
                }else{
                    holder.wrapFaviconLayout.addView(holder.favicon, new LinearLayout.LayoutParams(dp20 + dp20, dp20 + dp20));
                }
                holder.wrapTextLayout = new LinearLayout(context);
                holder.wrapTextLayout.setOrientation(LinearLayout.VERTICAL);
                holder.wrapTextLayout.setPadding(dp10, 0, 0, 0);
                holder.tvTitle = new TextView(context);
                holder.tvTitle.setTextColor(Color.WHITE);
                holder.tvTitle.setTextSize(18f);
                holder.tvTitle.setSingleLine();
                holder.tvUrl = new TextView(context);
                holder.tvUrl.setSingleLine();
                holder.wrapTextLayout.addView(holder.tvTitle);
                holder.wrapTextLayout.addView(holder.tvUrl);
                layout.addView(holder.wrapFaviconLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                layout.addView(holder.wrapTextLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            if(!deleteMode){
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bmp = null;
                // A bookmark without favicon bytes throws here; bmp stays null, which clears any
                // image left in a recycled row.
                try{
                    bmp = BitmapFactory.decodeByteArray(pageData.getFavicon(), 0, pageData.getFavicon().length, options);
                }catch(NullPointerException e){e.printStackTrace();
                }
                holder.favicon.setImageBitmap(bmp);
            }else{
                // The check image follows the ListView's own checked state for this position.
                boolean checked = listView.isItemChecked(position);
                if(checked){
                    holder.favicon.setImageResource(R.drawable.btn_check_on);
                }else{
                    holder.favicon.setImageResource(R.drawable.btn_check_off);
                }
            }
            holder.tvTitle.setText(pageData.getTitle());
            holder.tvUrl.setText(pageData.getUrl());
            return convertView;
        }
    }

    /**
     * Caches the child views of one row on its tag, so recycled rows are refilled without being
     * rebuilt.
     */
    private static class ViewHolder{
        LinearLayout wrapFaviconLayout;
        LinearLayout wrapTextLayout;
        ImageView favicon;
        TextView tvTitle;
        TextView tvUrl;
    }
}
