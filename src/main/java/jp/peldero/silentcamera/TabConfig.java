/*
 * Shows five settings screens as tabs and reopens the tab that was last selected. The tab strip
 * sits at the bottom in portrait and runs down the right side in landscape. onCreate builds the
 * layout by hand around the ids that TabHost requires, passes the camera parameter string from its
 * own launch intent on to three of the tabs, adds the tabs, and then restores the saved tag from a
 * private file. onTabChanged writes each new selection to that same file, which is the only state
 * kept between launches. Before Honeycomb, onConfigurationChanged clears everything and repeats
 * the onCreate steps for the new orientation.
 */
package jp.peldero.silentcamera;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TabConfig extends TabActivity implements TabHost.OnTabChangeListener{
	private TabHost tabHost;
	private ViewGroup.LayoutParams tabHostParams;
	private LinearLayout parent;
	private LinearLayout.LayoutParams tabParams;
	private LinearLayout.LayoutParams frameParams;
	private FrameLayout.LayoutParams parentParams;
	private FrameLayout frame;
	/**
	 * Vertical strip used only in landscape; tabWidget below is used only in portrait, and only
	 * one of the two is attached at a time.
	 */
	private SideTabWidget sideTabWidget;
	private TabWidget tabWidget;
	private Intent intent;
	/**
	 * intent1, intent3 and intent4 carry the CAMERAPARAMS extra to Config1, Config3 and Config4;
	 * Config2 and Config5 are started with plain intents and get no extra.
	 */
	private Intent intent1;
	private Intent intent3;
	private Intent intent4;
	private Resources res;
	/**
	 * Width in pixels of the landscape tab strip.
	 */
	private int dp75;
	/**
	 * Read by onConfigurationChanged to decide whether to rebuild the layout.
	 */
	private int osVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//OSの識別
		osVersion = Build.VERSION.SDK_INT;
		//タブに入るActivityへのパラメータの受け渡し
		dp75 = (int) getResources().getDimension(R.dimen.size_75dp);
		intent = getIntent();
		intent1 = new Intent();
		intent3 = new Intent();
		intent4 = new Intent();
		// If the launching intent lacks this extra, params is null and that null is what the three
		// tabs receive.
		String params = intent.getStringExtra("CAMERAPARAMS");
		intent1.putExtra("CAMERAPARAMS", params);
		intent3.putExtra("CAMERAPARAMS", params);
		intent4.putExtra("CAMERAPARAMS", params);
		//タブレイアウトの作成
		tabHost = getTabHost();
		// Existing children are removed so that only the layout built below sits under the host.
		tabHost.removeAllViews();
		tabHostParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		//フレームとタブを入れるレイアウトの作成
		parent = new LinearLayout(this);
		parentParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		frame = new FrameLayout(this);
		// TabHost finds its content area and tab strip by these fixed ids, so the frame and
		// whichever widget is attached must carry them.
		frame.setId(android.R.id.tabcontent);
		sideTabWidget = new SideTabWidget(this);
		tabWidget = new TabWidget(this);
		//向きによってタブ位置の制御
		Configuration configuration = getResources().getConfiguration();
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){	//横向き
			parent.setOrientation(LinearLayout.HORIZONTAL);
			//フレームの設定
			frameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			//タブの設定
			sideTabWidget.setId(android.R.id.tabs);
			sideTabWidget.setOrientation(LinearLayout.VERTICAL);
			sideTabWidget.setBackgroundColor(Color.parseColor("#94969c"));
			tabParams = new LinearLayout.LayoutParams(dp75, LinearLayout.LayoutParams.MATCH_PARENT);
			//Layoutの配置
			parent.addView(frame,frameParams);
			parent.addView(sideTabWidget,tabParams);
			tabHost.addView(parent,parentParams);
		}else{	//縦向きの設定
			//フレームの設定
			parent.setOrientation(LinearLayout.VERTICAL);
			// Height 0 with weight 1 gives the frame the height left after the tab row, which
			// takes only what its indicators need.
			frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
			//タブの設定
			tabWidget.setId(android.R.id.tabs);
			tabWidget.setOrientation(LinearLayout.HORIZONTAL);
			tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			//Layoutの配置
			parent.addView(frame,frameParams);
			parent.addView(tabWidget,tabParams);
			tabHost.addView(parent,parentParams);
		}
		//TabHostに作成されたレイアウトをセット
		setContentView(tabHost,tabHostParams);
		res = getResources();
		//各タブのAdd
		tabHost.addTab(tabHost.newTabSpec("Tab1").setIndicator(getString(R.string.config1),res.getDrawable(R.drawable.ic_menu_camera)).setContent(intent1.setClass(this, Config1.class)));
		tabHost.addTab(tabHost.newTabSpec("Tab2").setIndicator(getString(R.string.config2),res.getDrawable(R.drawable.ic_menu_camera)).setContent(new Intent(this, Config2.class)));
		tabHost.addTab(tabHost.newTabSpec("Tab3").setIndicator(getString(R.string.config3),res.getDrawable(R.drawable.ic_menu_camera)).setContent(intent3.setClass(this, Config3.class)));
		tabHost.addTab(tabHost.newTabSpec("Tab4").setIndicator(getString(R.string.config4),res.getDrawable(R.drawable.ic_menu_always_landscape_portrait)).setContent(intent4.setClass(this, Config4.class)));
		tabHost.addTab(tabHost.newTabSpec("Tab5").setIndicator(getString(R.string.config5),res.getDrawable(R.drawable.ic_menu_always_landscape_portrait)).setContent(new Intent(this, Config5.class)));
		// Stays empty when the file does not exist yet, as on a first launch; then no tag matches
		// and the selection made while adding tabs is kept.
		String tabHistory = "";
		//前回選択したタブを取得
		try{
	    	//選択したタブを保存するファイルを開く
			FileInputStream instream = openFileInput("TABHISTORY.txt");
	    	//開いたファイルを読み出すためのバッファを作成
			BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
	    	//ファイルの内容を読み込み、前回選択したタブを取得
			tabHistory = reader.readLine();
	    	reader.close();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//前回選択したタブをセット
		tabHost.setCurrentTabByTag(tabHistory);
		// Registered only after the restore, so neither adding tabs nor restoring the selection
		// writes back to the history file.
		tabHost.setOnTabChangedListener(this);	//別のタブにいったときのリスナー
	}

	//SideTabの作成
	public class SideTabWidget extends TabWidget {

		public SideTabWidget(Context context) {
			this(context, null);
		}

		public SideTabWidget(Context context, AttributeSet attrs) {
			super(context, attrs);
			// getDimension returns pixels for the current density and the int cast drops the
			// fraction, so 112.5 would become 112.
			setOrientation(LinearLayout.VERTICAL);
		}

		@Override
		public void addView(View child) {
			// Width fills the strip, and height 0 with weight 1 splits its height equally among
			// the indicators, so five tabs in a 500 px strip get 100 px each.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1.0f);
			lp.setMargins(0, 0, 0, 0);
			child.setLayoutParams(lp);
			super.addView(child);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// From Honeycomb on, nothing is rebuilt here and the existing layout stays as it is.
		if(osVersion < Build.VERSION_CODES.HONEYCOMB){
			//画面回転時にレイアウトを外して初期化、各タブのセットしなおし
			// The old tab specs go too, and the listener waits until the last tab is restored.
			tabHost.setOnTabChangedListener(null);
			tabHost.clearAllTabs();
			// Both tab widgets are emptied, whichever one was attached, so the one reattached
			// below gets only the new indicators.
			sideTabWidget.removeAllViews();
			tabWidget.removeAllViews();
			parent.removeAllViews();
			tabHost.removeAllViews();
			//onCreateと同じ処理
			Configuration configuration = getResources().getConfiguration();
			if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){	//横向き
				parent.setOrientation(LinearLayout.HORIZONTAL);
				frameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				sideTabWidget.setId(android.R.id.tabs);
				sideTabWidget.setOrientation(LinearLayout.VERTICAL);
				sideTabWidget.setBackgroundColor(Color.parseColor("#94969c"));
				tabParams = new LinearLayout.LayoutParams(dp75, LinearLayout.LayoutParams.MATCH_PARENT);
				parent.addView(frame,frameParams);
				parent.addView(sideTabWidget,tabParams);
				tabHost.addView(parent,parentParams);
			}else{	//縦向き
				parent.setOrientation(LinearLayout.VERTICAL);
				frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
				tabWidget.setId(android.R.id.tabs);
				tabWidget.setOrientation(LinearLayout.HORIZONTAL);
				tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.addView(frame,frameParams);
				parent.addView(tabWidget,tabParams);
				tabHost.addView(parent,parentParams);
			}
			// Same layout steps as onCreate, with the side or bottom strip chosen from the new
			// orientation.
			setContentView(tabHost,tabHostParams);
			res = getResources();
			tabHost.addTab(tabHost.newTabSpec("Tab1").setIndicator(getString(R.string.config1),res.getDrawable(R.drawable.ic_menu_camera)).setContent(intent1.setClass(this, Config1.class)));
			tabHost.addTab(tabHost.newTabSpec("Tab2").setIndicator(getString(R.string.config2),res.getDrawable(R.drawable.ic_menu_camera)).setContent(new Intent(this, Config2.class)));
			tabHost.addTab(tabHost.newTabSpec("Tab3").setIndicator(getString(R.string.config3),res.getDrawable(R.drawable.ic_menu_camera)).setContent(intent3.setClass(this, Config3.class)));
			tabHost.addTab(tabHost.newTabSpec("Tab4").setIndicator(getString(R.string.config4),res.getDrawable(R.drawable.ic_menu_always_landscape_portrait)).setContent(intent4.setClass(this, Config4.class)));
			tabHost.addTab(tabHost.newTabSpec("Tab5").setIndicator(getString(R.string.config5),res.getDrawable(R.drawable.ic_menu_always_landscape_portrait)).setContent(new Intent(this, Config5.class)));
			String tabHistory = "";
			try{
				FileInputStream instream = openFileInput("TABHISTORY.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
				tabHistory = reader.readLine();
				reader.close();
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			// Reselects the saved tag, so the tab the user was on survives the rebuild as long as
			// the last change was saved.
			tabHost.setCurrentTabByTag(tabHistory);
			tabHost.setOnTabChangedListener(this);
		}
	}


	@Override
	public void onTabChanged(String tabId) {
		//前回選択したタブを保存する
		try{
		    // MODE_PRIVATE replaces the file's previous content, so the file only ever holds the
		    // latest tag.
		    FileOutputStream outstream = openFileOutput("TABHISTORY.txt", Context.MODE_PRIVATE);
		    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outstream));
		    // Writes the host's current tag rather than tabId, with no line break after it, which
		    // readLine still returns as one line.
		    writer.write(tabHost.getCurrentTabTag());
		    writer.flush();
		    writer.close();
		}catch(IOException e) { 
		    e.printStackTrace(); 
		} 
	}
}
