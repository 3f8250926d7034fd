/*
 * Records a clip with the legacy Camera and MediaRecorder APIs. onResume opens the camera and
 * surfaceCreated supplies the preview surface. A first tap builds and starts the recorder along
 * with a one-second tick, and a second tap or the sixth tick stops it and returns the file. Every
 * exit clears the pending tick and releases the recorder before finish, and onPause releases the
 * camera.
 */
package com.tordenor;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Records a video with the back camera to the path given in the extra MediaStore.EXTRA_OUTPUT.
 * Record starts, Stop (or the 6 second limit) ends it with RESULT_OK and the path; Cancel or back
 * returns RESULT_CANCELED.
 */
public class VideoRecorder extends Activity implements View.OnClickListener, SurfaceHolder.Callback {

    private static final String TAG = "VideoRecorder";
    // PostPhotoActivity tells the user to "Record a video for 6 seconds"
    private static final int MAX_SECONDS = 6;

    private SurfaceView surfaceView;
    private TextView tvTimer;
    private Button btnRecord;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private String outputPath;
    /**
     * Whole seconds recorded so far, reset to 0 when a recording starts and raised once per tick.
     */
    private int seconds;
    /**
     * True between surfaceCreated and surfaceDestroyed; camera and surface can become ready in
     * either order, and whichever comes second starts the preview.
     */
    private boolean surfaceReady;
    private final Handler handler = new Handler();

    /**
     * Reposts itself every second; the sixth run raises seconds to 6, shows 00:06 and stops, so
     * the minutes part never leaves 00.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            tvTimer.setText(String.format("00:%02d", seconds));
            if (seconds >= MAX_SECONDS) {
                stopRecording();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        // The destination path arrives as a string extra; the recorder writes to it and the result
        // hands it back unchanged.
        outputPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);

        surfaceView = findViewById(R.id.surfaceView);
        tvTimer = findViewById(R.id.tvTimer);
        btnRecord = findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened here and released in onPause, so the camera is held only while the screen is in
        // front; the 90-degree preview rotation matches the recorder's orientation hint.
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        if (surfaceReady) {
            startPreview(surfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen while recording discards the recording
        if (mediaRecorder != null) {
            cancel();
        }
        // cancel does not release the camera, so it is freed here on every pause.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            cancel();
        } else if (mediaRecorder == null) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    @Override
    public void onBackPressed() {
        // Goes through cancel so back also clears the tick and recorder and sets RESULT_CANCELED.
        cancel();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // The camera stays open; only the preview stops until a new surface arrives.
            camera.stopPreview();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    private void startRecording() {
        mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder can use it, and the setters follow
        // MediaRecorder's required order: sources, then output format, then size, rate and
        // encoders, then the file, all before prepare.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoSize(640, 480);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        mediaRecorder.setOrientationHint(90);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startRecording", e);
            releaseRecorder();
            return;
        }
        seconds = 0;
        tvTimer.setText("00:00");
        btnRecord.setText("Stop");
        handler.postDelayed(tick, 1000);
    }

    private void stopRecording() {
        // The tick is removed first so it cannot fire during or after the stop.
        handler.removeCallbacks(tick);
        try {
            // stop throws a RuntimeException when no valid data was recorded.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any frame was written: there is no video
            Log.e(TAG, "stopRecording", e);
            cancel();
            return;
        }
        releaseRecorder();
        releaseCamera();
        Intent data = new Intent();
        // The path is returned twice: as a file Uri in the data and as the same string extra it
        // came in with.
        data.setData(Uri.fromFile(new File(outputPath)));
        data.putExtra(MediaStore.EXTRA_OUTPUT, outputPath);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The camera is left to onPause, which finishing leads to; by then the recorder is null, so
     * onPause does not cancel again.
     */
    private void cancel() {
        handler.removeCallbacks(tick);
        releaseRecorder();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
