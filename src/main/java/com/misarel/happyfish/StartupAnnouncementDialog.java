/*
 * Shows a startup announcement dialog sized to the screen, with a title and a list of description
 * lines shown one per line. Callers fill the static title and list through the static setters.
 * Then showStartupAnnouncementDialog builds the dialog on the UI thread of
 * ApplicationActivity.mActivity. show() reads the title and lines only at that moment, so they
 * must be set before it is called.
 */
package com.misarel.happyfish;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * StartupAnnouncementDialog 游戏启动时候的公告对话框
 * */
public class StartupAnnouncementDialog extends Dialog {
	private String mTitle;
	private List<String> mDescriptions;
	Context mContext;
	static String sTitle ;
	/**
	 * Every dialog built by showStartupAnnouncementDialog gets this same list object, not a copy,
	 * so clearing or adding here changes what the next show() renders.
	 */
	static List<String> sDescriptionList = new ArrayList<String>();
	public StartupAnnouncementDialog(Context context,String title,List<String> description) {
		super(context,R.style.dialogWindowAnim);
		mContext = context;
		mTitle = title;
		mDescriptions = description;
		this.setCanceledOnTouchOutside(false); 
				
		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setWindowAnimations(R.style.dialogWindowAnim);
		this.setCanceledOnTouchOutside(true); //点击dialog外部就dismiss
	}
	public void setTitle(String title){
		mTitle = title;
	}
	public void setDescription(List<String> descriptions){
		mDescriptions = descriptions;
	}
	/**
	 * This is the fraction of the screen left empty on each side. show() subtracts it twice, so
	 * 0.1 gives a window of 80% of the display width and height.
	 */
	public float getPadding(){
		return 0.1f;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout rootLayout = (FrameLayout)LayoutInflater.from(mContext).inflate(R.layout.startup_announcement, null);
		setContentView(rootLayout);	
		
		// close button
		ImageButton buttonClose = (ImageButton)findViewById(R.id.btnClose);
		buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	public void show() {
		// super.show() must run first, because the first call triggers onCreate, which inflates
		// the layout that the findViewById calls below depend on. For example, on a 1280x720
		// display the window becomes 1024x576.
		super.show();
				
		// 设置宽高		
		float padding = getPadding();
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int surfaceW = (int)(display.getWidth() * (1.0f - padding * 2.0f));
		int surfaceH = (int)(display.getHeight()* (1.0f - padding * 2.0f));
		Window dialogWindow = getWindow();
		dialogWindow.setLayout(surfaceW,surfaceH);
		
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(mTitle);
		
		String desc = "";
		TextView textViewDescription = (TextView)findViewById(R.id.textViewDescription);
		// Each line gets a trailing newline, so the lines "a" and "b" give "a\nb\n". An empty list
		// leaves the description blank.
		Iterator<String> itr = mDescriptions.iterator();
		while (itr.hasNext()){
			desc += itr.next() + "\n";
		}
		textViewDescription.setText(desc);
	}
	public static void showStartupAnnouncementDialog(){
		 ApplicationActivity.mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				StartupAnnouncementDialog dialog = new StartupAnnouncementDialog(
						ApplicationActivity.mActivity,sTitle,sDescriptionList);
				dialog.show();
			}
		});        
	}
	
	public static void setAnnouncementTitle(String title){
		sTitle = title;
	}
	public static void clearAnnoucementDescriptions(){
		sDescriptionList.clear();
	}
	public static void addAnnoucementDescription(String desc){
		sDescriptionList.add(desc);
	}
}
