/*
 * Hosts a settings screen whose entries open SetIPActivity and LoginActivity for a result, show
 * the app version in a dialog, or ask to exit. The login flag is read from SavePreferences in
 * onCreate and replaced from the LoginActivity result, and the login entry's label follows it. A
 * SlidingMenu on the left leads to other screens. Its items only record the pressed view in
 * onTouch on ACTION_DOWN, and onTouchEvent decides on ACTION_UP whether the gesture was a left
 * swipe, which closes the menu, or a near-still tap, which opens the chosen screen. The activity
 * registers itself with ExitApp so the exit dialog can end it.
 */
package com.alderen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.alderen.utils.Const;
import com.alderen.utils.ExitApp;
import com.alderen.utils.SavePreferences;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements OnTouchListener so the four sliding menu items can report which of them a gesture
 * started on.
 */
public class SettingActivity extends Activity implements View.OnTouchListener{

	/**
	 * TAG holds this activity itself. It is used as the Context for intents, dialogs and assets,
	 * and as the entry registered with ExitApp.
	 */
	private final SettingActivity TAG = this;
	/**
	 * Mirrors the stored login flag and decides which of two texts the login entry shows.
	 */
	private boolean isLogin = false;
	
	private TextView allClass,livingClass,record,setting;
	private ImageView iv_menu;
	private TextView tv_setting,tv_login,tv_about;
	private Button btn_exit;
	
	private SlidingMenu slidingMenu;
	
	/**
	 * onActivityResult does not tell the two request codes apart. Any RESULT_OK reply is read for
	 * an isLogin extra.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_IP = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		ExitApp.getInstance().addActivity(TAG);
		// The flag must be read before the label below is chosen.
		isLogin = SavePreferences.getBoolean(TAG, Const.ISLOGIN);
		
		iv_menu = (ImageView)findViewById(R.id.iv_menu);
		tv_setting = (TextView)findViewById(R.id.tv_setting);
		tv_login = (TextView)findViewById(R.id.tv_login);
		tv_about = (TextView)findViewById(R.id.tv_about);
		btn_exit = (Button)findViewById(R.id.btn_exit);
		
		if(isLogin==true){
			tv_login.setText("更换账户");
		}else{
			tv_login.setText("账户登录");
		}
		
		// Each view gets its own listener instance, but one switch on the view id handles all
		// four.
		tv_setting.setOnClickListener(new myOnClickListener());
		tv_login.setOnClickListener(new myOnClickListener());
		tv_about.setOnClickListener(new myOnClickListener());
		btn_exit.setOnClickListener(new myOnClickListener());
		
		// If the asset cannot be opened, the stack trace is printed and the menu icon keeps
		// whatever the layout gives it.
		try{
			InputStream in = TAG.getAssets().open("css/images/icons-png/bullets-white.png");
	        Bitmap bmp  = BitmapFactory.decodeStream(in);
	        in.close();
	        iv_menu.setImageBitmap(bmp);
		}catch(IOException e){
			e.printStackTrace();
		}
		
		// slidingMenu is only assigned in initMenu at the end of onCreate, but no click can arrive
		// before onCreate returns, so it is set by then.
		iv_menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});
		
		initMenu();
	}
	
	/**
	 * Builds a left menu that can be pulled out by swiping anywhere on the screen, with its offset
	 * taken from a dimension resource. Its item views are looked up through slidingMenu because
	 * they belong to the menu layout, not to the activity content.
	 */
	private void initMenu(){
		
		slidingMenu = new SlidingMenu(this);		//实例化
		slidingMenu.setMode(SlidingMenu.LEFT);	//菜单在左边
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);	//全屏滑动拉出
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setMenu(R.layout.slidingmenu);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		
		allClass = (TextView)slidingMenu.findViewById(R.id.allClass);
		livingClass = (TextView)slidingMenu.findViewById(R.id.livingClass);
		record = (TextView)slidingMenu.findViewById(R.id.record);
		setting = (TextView)slidingMenu.findViewById(R.id.setting);
		
		// These listeners only remember the pressed item; the actual navigation happens when the
		// finger lifts, in onTouchEvent.
		allClass.setOnTouchListener(this);
		livingClass.setOnTouchListener(this);
		record.setOnTouchListener(this);
		setting.setOnTouchListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu toggles the sliding menu with animation. Back first closes an open menu and only
		// otherwise asks about exiting. False is returned for every key.
		switch(keyCode){
			case KeyEvent.KEYCODE_MENU:
				slidingMenu.toggle(true);
				break;
			case KeyEvent.KEYCODE_BACK:
				if(slidingMenu.isMenuShowing()){
					slidingMenu.showContent();
					break;
				}
				isExit();
				break;
		}
		return false;
	}
	
	/**
	 * Routes clicks on the settings, about, login and exit entries by view id; other ids fall
	 * through with no action.
	 */
	private class myOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.tv_setting:
				Intent intent_setting = new Intent(TAG,SetIPActivity.class);
				startActivityForResult(intent_setting, REQUEST_IP);
				break;
			case R.id.tv_about:
				AlertDialog.Builder b = new AlertDialog.Builder(TAG);
				b.setTitle("版本");
				// getAppVersion yields an empty string if the package lookup fails, so the dialog
				// then shows only the prefix.
				b.setMessage("version:" + getAppVersion());
				b.setPositiveButton("确定", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					 
				 });
				b.show();
				break;
			case R.id.tv_login:
				Intent intent_login = new Intent(TAG,LoginActivity.class);
				startActivityForResult(intent_login, REQUEST_LOGIN);
				break;
			case R.id.btn_exit:
				isExit();
				break;
			}
		}
	}
	
	/**
	 * 获取版本号
	 * @return 当前应用的版本号
	 */
    public String getAppVersion() {
        PackageManager pm = getPackageManager();
        PackageInfo packInfo;
        String versionName = "";
		try {
			// Looks up this app's own package with no extra flags. NameNotFoundException leaves
			// versionName at its empty default.
			packInfo = pm.getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        return versionName;
     }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	//登录成功
    	if (resultCode == RESULT_OK) {
			// Other result codes keep the previous flag. A missing extra reads as false. The label
			// is recomputed in both cases.
			isLogin = data.getBooleanExtra("isLogin", false);

		}
    	
    	if(isLogin == true){
    		tv_login.setText("更换账户");
    	}else{
    		tv_login.setText("账户登录");
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    //首先需要设置一个Touch开始时的坐标
    private float startX = 0;
    //mView存储当前点击的目标视图
	private View mView;
	/**
	 * Example: a press at x=200 lifted at x=150 gives 50 > 30, so an open menu closes. Lifted at
	 * x=190 the move is 10 < 30, so with a recorded mView and an open menu the item is opened.
	 * Lifted at x=240, neither test holds and nothing happens. mView is cleared on every lift.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			startX = event.getX();
		}
		if(event.getAction()==MotionEvent.ACTION_UP){
			//手势向左移
			if(startX-event.getX()>30){
				if(slidingMenu.isMenuShowing()){
					slidingMenu.showContent();
				}
			}else{ //手势未向左移动，判定为按下目标视图动作
				//若移动距离太小小于30，则判定为按下
				if(Math.abs(event.getX()-startX)<30 && mView != null){
					if(slidingMenu.isMenuShowing()){
						slideOrClick(mView);
					}
				}
			}
			mView = null; //按下的目标视图只用于这一次抬起
		}
		return false;
	}
	
	/**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    public static int dip2px(Context context, float dpValue) {
      // Rounds by adding 0.5 before truncating. For example, density 1.5 and 25 dp give 37.5 + 0.5
      // = 38 px.
      float scale = context.getResources().getDisplayMetrics().density;
      return (int) (dpValue * scale + 0.5f);
    }
	
	/**
	 * Builds an exit confirmation whose title is a 60 dp high centred TextView. Confirming calls
	 * ExitApp.getInstance().exit(), and cancelling only dismisses the dialog.
	 */
	private void isExit(){
		//自定义之后AlterDialog
		TextView title = new TextView(TAG);
		 title.setText("是否退出微课云？");
		 title.setHeight(dip2px(this, 60));
		 title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

		 AlertDialog.Builder exitDialog = new AlertDialog.Builder(TAG);
		 exitDialog.setCustomTitle(title);
		 exitDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
	
	         @Override
	         public void onClick(DialogInterface dialog, int which) {  
	        	 ExitApp.getInstance().exit();
	         }  
	     });  
	    exitDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
	         @Override
	         public void onClick(DialogInterface dialog, int which) {  
	        	 dialog.dismiss();
	         }
	     });  
	     exitDialog.show();
	}
	
	 /** 
	  * 当触摸滑动时会有多次调用
	 * @param v
	 * 			被触摸的view
	 * @param event*/
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Records the view only on ACTION_DOWN. Returning false leaves the event unconsumed.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			mView = v;
		}
		return false;
	}
	
	/**
	 * The three navigation items start their activity and then close the menu. The setting item
	 * only closes the menu, since this screen is already showing. Unknown ids do nothing.
	 */
	private void slideOrClick(View v){

		switch(v.getId())
		{
			case R.id.allClass:
				Intent intent_video = new Intent(TAG,MainActivity.class);
				startActivity(intent_video);
				slidingMenu.showContent();
				break;
			case R.id.livingClass:
				Intent intent_living = new Intent(TAG,LivingActivity.class);
				startActivity(intent_living);
				slidingMenu.showContent();
				break;
			case R.id.record:
				Intent intent_record = new Intent(TAG,RecordClassroomActivity.class);
				startActivity(intent_record);
				slidingMenu.showContent();
				break;
			case R.id.setting:
				slidingMenu.showContent();
				break;
		}
	}
}
