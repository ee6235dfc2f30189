/*
 * Runs a full-screen landscape camera preview and records video into a file, then hands its path
 * back to the calling activity. The camera is opened in onCreate, and in onResume if null; onPause
 * and surfaceDestroyed stop it and null the field, and surface callbacks start the preview when it
 * is non-null. A popup bar shown on each window focus gain holds the start/stop button and an
 * elapsed-time label that a Timer updates through mHandler. Stopping a recording by the button
 * calls finishWithResult; stopping it in onPause does not.
 */
package com.alderen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.utils.ExitApp;
import com.alderen.utils.MovieRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MainRecordActivity extends Activity implements SurfaceHolder.Callback{
	
	/**
	 * Set on the window at the end of onCreate, together with the full-screen flag.
	 */
	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000; //需要自己定义标志
	private final MainRecordActivity TAG = this;
	protected int typeid;
	/**
	 * Null whenever the camera has been released; each use checks for this.
	 */
	private Camera mCamera;
	private MovieRecorder recorder;// 录像核心类
	private SurfaceView sv_camera;// 视图显示容器
	private SurfaceHolder surfaceHolder;// 显示Surface的抽象接口
	private ImageButton btn_start;// 开始
	private TextView tv_time;// 记时控件
	private PopupWindow popupWindow;// 录制按钮栏
	/**
	 * Created anew by setTime on each recording start and cancelled when recording stops.
	 */
	Timer timer;
	PowerManager powerManager = null;
	WakeLock wakeLock = null;
	/**
	 * Whole seconds since recording started, incremented by the timer thread.
	 */
	private long time = 0;
	/**
	 * Runs on the main thread; what 0 carries the formatted time string from the timer thread into
	 * tv_time.
	 */
	private Handler mHandler = new Handler() {

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				tv_time.setText((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// Storage directory is created before the window and views are set up.
			new MovieRecorder().createSDCardDir(TAG);	
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	        WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        getWindow().setFormat(PixelFormat.TRANSLUCENT);
			setContentView(R.layout.record_view);
			ExitApp.getInstance().addActivity(TAG);
			
			// 摄像视图
			sv_camera = (SurfaceView) findViewById(R.id.sv_camera);
			surfaceHolder = sv_camera.getHolder(); // 得到SurfaceHolder对象
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 并设置Buffer
			surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
			
			// Opened here and again in onResume. onPause and surfaceDestroyed release the camera and
			// null the field.
			mCamera = Camera.open();
			setCameraParams();
		
			// 录制视频核心类
			recorder = new MovieRecorder();
	
			//屏幕常亮
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);  
			// Acquired in onResume and released in onPause if held, keeping the screen on while
			// visible.
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"MyLock");   
			// 屏蔽Home键
		    getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED,
		    		FLAG_HOMEKEY_DISPATCHED); 
	}
	
	private void setTime(){
		// Resets the count, then ticks every 1000 ms with no initial delay, so the label first
		// shows one second elapsed.
		time = 0;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				time ++;
				// The count becomes milliseconds for the formatter, e.g. 75 ticks give 75000 ms,
				// shown as 01:15 in the minute and second fields.
				long myTime = time * 1000;
				Message msg = new Message();
				TimeZone tz = TimeZone.getTimeZone("ETC/GMT-8");
				SimpleDateFormat aFormat = new SimpleDateFormat("HH:mm:ss");
				aFormat.setTimeZone(tz);
				msg.what = 0;
				msg.obj = aFormat.format(myTime);
				mHandler.sendMessage(msg);
			}

		}, 0, 1000);
	}
	
	@Override
	protected void onResume() {
		  // Acquired on every resume, matching the release in onPause.
		  this.wakeLock.acquire();  
		  super.onResume(); 
		// 重新打开onPause释放的摄像头，界面仍在时直接恢复预览
		if(mCamera == null){
			// onPause released the camera, so it is reopened and reconfigured here.
			mCamera = Camera.open();
			setCameraParams();
			if(surfaceHolder != null){
				// surfaceHolder is still set unless surfaceDestroyed ran, so the preview restarts
				// on the existing surface without waiting for a new callback.
				surfaceCreated(surfaceHolder);
			}
		}
	}

	@Override
	protected void onPause() {
		//如果持有就释放
		  if (this.wakeLock.isHeld()) {  
		  this.wakeLock.release();  
		  }  
		// A recording ends before its camera is freed, and its timer with it.
		if(recorder.isRecording){
			recorder.stopRecording();
			timer.cancel();
		}
		// Preview stops before release, and the field is nulled so later callbacks skip the
		// camera.
		if(mCamera != null){
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed here so the popup does not outlive the activity.
		if(popupWindow != null){
			popupWindow.dismiss();
		}
		super.onDestroy();
	}
	
	protected void refreshViewByRecordingState(){
		// Sets the button icon to match isRecording: stop icon while recording, start icon
		// otherwise.
		if(recorder.isRecording){
			recorder.isRecording = true;
			btn_start.setImageResource(R.drawable.record_stop);
		}else{
			recorder.isRecording = false;
			btn_start.setImageResource(R.drawable.record_start);
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Keeps the holder for onResume and starts the preview if a camera is open.
		surfaceHolder = holder;
		try {
			if(mCamera != null){
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}		
		} catch (Exception e) {
			Log.e("main", e.toString());
			// On a preview setup failure the camera is released and the field nulled.
			mCamera.release();
			mCamera = null;
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder = holder;
		if(mCamera != null){
			// Parameters are reapplied and the preview restarted each time the surface changes.
			setCameraParams();
			mCamera.startPreview(); // 开始预览
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nulling the holder tells onResume there is no surface to restart the preview on.
		surfaceHolder = null;
		if(mCamera != null ){
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	//返回结果
	private void finishWithResult(String path) {		
		// The path is given both as a string extra and as a file Uri in the result data.
		Intent intent = new Intent();
		intent.putExtra("path", path);
		Uri startDir = Uri.fromFile(new File(path));
		intent.setDataAndType(startDir, "vnd.android.cursor.dir/lysesoft.andexplorer.file");
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@SuppressLint("NewApi")
	private void showRecordBtn(){
		// Any earlier bar is dismissed first, since this runs on each focus gain.
		if(popupWindow != null){
			popupWindow.dismiss();
		}
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.recordbar, null);
		btn_start = (ImageButton) view.findViewById(R.id.btn_start1);
		tv_time = (TextView) view.findViewById(R.id.tv_time1);
		btn_start.setOnClickListener(new mRecordClickListener());
		refreshViewByRecordingState();
		
		popupWindow= new PopupWindow(TAG);
		popupWindow.setContentView(view);
		popupWindow.setOutsideTouchable(false);
		// 80 dp wide, e.g. 120 px at density 1.5, and as tall as the parent.
		popupWindow.setWidth(Dp2Px(80));
		popupWindow.setHeight(LayoutParams.FILL_PARENT);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(null); // 这样写就能把透明背景去除  
		LinearLayout parent =  (LinearLayout)findViewById(R.id.parent);
		boolean hasMenuKey = ViewConfiguration.get(TAG).hasPermanentMenuKey();
		// On SDK levels above 20 without a permanent menu key, the bar is placed 40 dp in from the
		// right edge; otherwise it sits flush right.
		if(getAndroidSDKVersion()>20){
			if(hasMenuKey){
				popupWindow.showAtLocation(parent, Gravity.RIGHT, 0, 0);
			}else{
				popupWindow.showAtLocation(parent, Gravity.RIGHT, Dp2Px(40), 0);
			}
		}else{
			popupWindow.showAtLocation(parent, Gravity.RIGHT, 0, 0);
		}
	}
	
	//dp转px
	public int Dp2Px(float dp) {
        // Rounds to nearest: 80 dp at density 1.5 gives 120.5, cast to 120 px.
        final float scale = TAG.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * 获取到Android系统的版本号
	 */
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			// If the SDK string does not parse, 0 is returned, which puts showRecordBtn in its
			// flush-right branch.
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			Log.e("main", e.toString());
		}
		return version;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs each time the window gains focus, replacing the bar shown before. The popup needs
		// the parent's window to be attached before it can be shown.
		if(hasFocus){
			showRecordBtn();
		}
	}
	
	//设置录像参数
	public void setCameraParams(){
		// Continuous video focus is set only if the camera lists it as supported.
		if(mCamera != null){
			Parameters params = mCamera.getParameters();
			List<String> FocusModes = params.getSupportedFocusModes();
			if (FocusModes.contains("continuous-video")) {
				params.setFocusMode("continuous-video");	 // 设置连续自动聚焦
			}
			// Called from onCreate, onResume and surfaceChanged, so these settings are reapplied
			// after every reopen or surface change.
			params.set("orientation", "portrait");
			mCamera.setParameters(params);
		}
	}
	
	class mRecordClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			//先判断sd卡是否存在
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// Nothing starts or stops unless external storage is mounted; otherwise only a
				// toast appears.
				if (!recorder.isRecording) {// 录像还未开始				
					recorder.startRecording(sv_camera, mCamera); // 开始录制视频
					setTime();
					// 刷新录制状态
					recorder.isRecording = true;
					btn_start.setImageResource(R.drawable.record_stop);// 更改按钮图片
				} else {
					// 停止录制
					recorder.stopRecording();
					timer.cancel();	
					
					// 刷新录制状态
					recorder.isRecording = false;
					
					btn_start.setImageResource(R.drawable.record_start);// 更改按钮图片
					
					refreshViewByRecordingState();
					
					// Path of the file just written; returning it ends this activity.
					String path = recorder.getNewPath();// 获得已生成文件的存储路径
					finishWithResult(path);// 返回结果
				}
			} else {
				// Shown instead of starting or stopping when external storage is not mounted.
				Toast.makeText(TAG, "SD卡不存在或已卸载！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
