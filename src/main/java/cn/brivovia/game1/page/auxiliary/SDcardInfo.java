/*
 * Inflates a storage panel with a size text and a progress bar for memory and for the sdcard.
 * updateInfo turns the path list into display pairs through FileUtil.getStorageInfo, but first
 * calls updateWarnings, which swaps each row's normal bar for a warning bar once the ratio passes
 * 80 percent. The active fields remember which bar of each row is visible, so progress values are
 * always written to the shown one. Both constructors run updateInfo once with the application's
 * sdcard check list.
 */
package cn.brivovia.game1.page.auxiliary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.List;

/**
 * SDcard以及内存容量信息
 */
public class SDcardInfo extends LinearLayout {

	private View layout;
	private RelativeLayout memoryLayout;
	private RelativeLayout sdcardLayout;
	private TextView memorySizeText;
	private TextView sdcardSizeText;
	private ProgressBar memoryBar;
	private ProgressBar activeMemoryBar;
	private ProgressBar sdcardBar;
	private ProgressBar activeSdcardBar;
	private ProgressBar memoryWarnBar;
	private ProgressBar sdcardWarnBar;

	public SDcardInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initView(context);
	}

	public SDcardInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		layout = LayoutInflater.from(context).inflate(
				R.layout.main_sdcard_info, null);
		addView(layout);
		bindViews();
		updateInfo(BrivoViaClientApplication.getInstance().getSdcardCheckList());
	}

	private void bindViews() {
		sdcardLayout = (RelativeLayout) findViewById(R.id.rlSdcard);
		memoryLayout = (RelativeLayout) findViewById(R.id.rlMemory);
		memorySizeText = (TextView) findViewById(R.id.tvMemorySize);
		sdcardSizeText = (TextView) findViewById(R.id.tvSDCardSize);
		memoryBar =  (ProgressBar) findViewById(R.id.pbMemorySize);
		sdcardBar = (ProgressBar) findViewById(R.id.pbSdcardSize);
		memoryWarnBar = (ProgressBar) findViewById(R.id.pbMemorySizeWarn);
		sdcardWarnBar = (ProgressBar) findViewById(R.id.pbSdcardSizeWarn);
		
		// The normal bars are active until updateWarnings finds a ratio above 80 percent.
		activeMemoryBar = memoryBar;
		activeSdcardBar = sdcardBar;
	}

	/**
	 * 
	 * @param pathList 各存储的容量信息列表
	 */
	public void updateInfo(List pathList) {
		List filePairList = FileUtil.getStorageInfo(pathList);
		// Runs before any progress is set, so the values below go to the bar that will end up
		// visible.
		updateWarnings(pathList);
		
		// A null result leaves every view as it is; with one entry the sdcard row is hidden and
		// that entry fills only the memory row.
		if (filePairList == null || filePairList.size() <= 1) {
			if (filePairList != null) {
				sdcardLayout.setVisibility(View.GONE);
				Pair pair = (Pair) filePairList.get(0);
				memorySizeText.setText((CharSequence) pair.first);
				activeMemoryBar.setProgress((Integer) pair.second);
			}
		} else {
			// With two or more entries, the first pair goes to the sdcard row and the second to
			// the memory row, as checkSdcardSize lists the external storage first.
			Pair memoryPair = (Pair) filePairList.get(1);
			Pair sdPair = (Pair) filePairList.get(0);
			sdcardSizeText.setText((CharSequence) sdPair.first);
			activeSdcardBar.setProgress((Integer) sdPair.second);
			memorySizeText.setText((CharSequence) memoryPair.first);
			activeMemoryBar.setProgress((Integer) memoryPair.second);

		}
		sdcardSizeText.setVisibility(View.VISIBLE);
	}
	
	private void updateWarnings(List pathList){
		if(pathList != null && pathList.size() > 1){
			Pair memoryPair = (Pair) pathList.get(1);
			Pair sdPair = (Pair) pathList.get(0);
			if(memoryPair != null) {
				// The sdcard bar is re-evaluated only when the two entries' second values differ;
				// equal values leave the sdcard bar as it was.
				if(sdPair != null && !((Long)memoryPair.second).equals(sdPair.second)){
					// Each pair holds two Long values, and first divided by second times 100 gives
					// a percentage: 45 over 50 gives 90, which is above 80 and selects the warning
					// bar.
					double preSd = (double)((Long)sdPair.first)/(Long)sdPair.second*100;
					
					// The old bar is hidden before the reference moves, so exactly one bar per row
					// stays visible.
					activeSdcardBar.setVisibility(View.GONE);
					if(preSd > 80){
						activeSdcardBar = sdcardWarnBar;
					}else{
						activeSdcardBar = sdcardBar;
					}
					activeSdcardBar.setVisibility(View.VISIBLE);
				}
				
				double pre = (double)((Long)memoryPair.first)/(Long)memoryPair.second*100;
				activeMemoryBar.setVisibility(View.GONE);
				if(pre > 80){
					activeMemoryBar = memoryWarnBar;
				}else{
					activeMemoryBar = memoryBar;
				}
				activeMemoryBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
