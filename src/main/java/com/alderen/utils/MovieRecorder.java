/*
 * Records camera video with sound into an MP4 file in the app's external movies folder, named by
 * the current time. startRecording takes a SurfaceView and an open Camera and unlocks the camera
 * for a new MediaRecorder. stopRecording stops and releases that recorder and locks the camera
 * again for the caller. isRecording and getNewPath let the caller read the state and the last file
 * path.
 */
package com.alderen.utils;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

/** 录像核心类：用MediaRecorder把摄像头画面录入应用在SD卡上的文件夹 */
public class MovieRecorder {

	/**
	 * Becomes true only when start() returns without an IOException; stopRecording sets it back to
	 * false.
	 */
	public boolean isRecording = false;
	private MediaRecorder mediaRecorder;
	private Camera camera;
	private String newPath;

	// 应用在SD卡上的录像文件夹
	private static File getDir(Context context) {
		return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
	}

	public void createSDCardDir(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			getDir(context).mkdirs();
		}
	}

	public void startRecording(SurfaceView surfaceView, Camera camera) {
		this.camera = camera;
		// The file name is the time in milliseconds, such as 1234567890123.mp4, so each start
		// writes a new file.
		newPath = new File(getDir(surfaceView.getContext()), System.currentTimeMillis() + ".mp4").getPath();
		mediaRecorder = new MediaRecorder();
		// The camera must be unlocked before setCamera so the recorder can use it; stopRecording
		// locks it again.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		// MediaRecorder needs this order: the sources before the output format, then the encoders
		// and the output file, all before prepare().
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
		mediaRecorder.setOutputFile(newPath);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecording = true;
		} catch (IOException e) {
			Log.e("MovieRecorder", e.toString());
		}
	}

	public void stopRecording() {
		// This is null if recording never started or was already stopped, so a second call only
		// clears isRecording.
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			camera.lock();
		}
		isRecording = false;
	}

	public String getNewPath() {
		return newPath;
	}
}
