/*
 * Shows the video named by the EXTRA_VIDEO_PATH extra in a trimmer with a maximum duration of 10.
 * It then re-encodes the trimmed clip into a new file under FFMPEG_VIDEO on external storage. The
 * trimmer calls onTrimStarted, then getResult with the trimmed Uri. getResult builds ffmpeg-style
 * arguments, loads the compressor binary and runs them only after the load succeeds. On success
 * the new file's Uri goes to the receiving activity in Constantdata chosen by the "zoom" extra,
 * and this activity finishes; failures only close the dialog and show a toast.
 */
package com.tordenor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tordenor.utility.Constantdata;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class TrimmerActivity extends Activity implements OnTrimVideoListener, OnK4LVideoListener {
	/**
	 * Only a case-insensitive "zoom" sends the result to zoomImageActivity; any other value, null
	 * included, goes to POST_PHOTO_NEW_ACTIVITY.
	 */
	String activity;
    private ProgressDialog mProgressDialog;
	private K4LVideoTrimmer mVideoTrimmer;
	public Compressor compressor;
	 String cmd;  
	 File secondPath;
	 Uri furi;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);
        String path = "";
        Intent extraIntent = getIntent();
        if (extraIntent != null) {
        	path = extraIntent.getStringExtra("EXTRA_VIDEO_PATH");
        	activity = extraIntent.getStringExtra("zoom");
        }
        mProgressDialog = new ProgressDialog(this);
        // The dialog can't be dismissed by the user and stays up from onTrimStarted until success,
        // failure or cancel.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Trimming your video...");
        mVideoTrimmer = findViewById(R.id.timeLine);
        if (mVideoTrimmer != null) {
        	mVideoTrimmer.setMaxDuration(10);
        	mVideoTrimmer.setOnTrimVideoListener(this);
        	mVideoTrimmer.setOnK4LVideoListener(this);
        	mVideoTrimmer.setVideoURI(Uri.parse(path));
        	mVideoTrimmer.setVideoInformationVisibility(true);
        }
    }

	@Override public void onTrimStarted() {
		mProgressDialog.show();
	}
	
	@Override
	public void getResult(final Uri uri) {

		    runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	// The work is posted to the UI thread because the dialog, toast and finish
		        	// calls all touch the UI.
		        	TrimmerActivity.this.furi = uri;
					  String storagePath = Environment.getExternalStorageDirectory().toString() + "/FFMPEG_VIDEO";
				        File f = new File(storagePath);

				        if(!f.exists()) {
				            f.mkdirs();
				        }
				       // The file name carries the current time in milliseconds. If that file
				       // already exists, it is deleted and a new time-stamped name is taken.
				       File outputFile = new File(f, "VIDEO"+System.currentTimeMillis()+".mp4");
				        if(outputFile.exists()) {
				        	outputFile.delete();
				        	outputFile = new File(f, "VIDEO"+System.currentTimeMillis()+".mp4");
				        }

				        final String secondFilePath = outputFile.getPath();
					String sourceId = uri.toString();

					   // Options in order are: overwrite output, input, 300x240 size, 25 frames
					   // per second, 3:4 aspect, mpeg4 video, video bitrate, 48000 audio bitrate,
					   // 2 channels and 22050 Hz. The output path must stay last.
					   List<String> coumpressCmd = new ArrayList<String>();  
					   StringBuilder sb = new StringBuilder();  
					   coumpressCmd.add("-y");

					   coumpressCmd.add("-i");  
					   coumpressCmd.add(sourceId);    // input file name  

					   coumpressCmd.add("-strict");  
					   coumpressCmd.add("experimental");  

					   coumpressCmd.add("-s");  
					   coumpressCmd.add("300x240");  

					   coumpressCmd.add("-r");  
					   coumpressCmd.add("25");  

					   coumpressCmd.add("-aspect");  
					   coumpressCmd.add("3:4");  

					   coumpressCmd.add("-vcodec");  
					   coumpressCmd.add("mpeg4");      // output video codec  

					   coumpressCmd.add("-b");  
					   coumpressCmd.add("2097152"); 

					   coumpressCmd.add("-ab");  
					   coumpressCmd.add("48000");  // audio bitrate  

					   coumpressCmd.add("-ac");  
					   coumpressCmd.add("2");          // number of audio channels  

					   coumpressCmd.add("-ar");  
					   coumpressCmd.add("22050");      // audio sampling frequency 22050 Hz  

					   coumpressCmd.add(secondFilePath);  

					   Iterator<String> it = coumpressCmd.iterator();  

					   while(it.hasNext()){  
					        sb.append(it.next()).append(" ");  
					   }  
					   final String[] cmd = coumpressCmd.toArray(new String[coumpressCmd.size()]);  

					   compressor = new Compressor(TrimmerActivity.this);  
					   // execCommand runs only inside onLoadSuccess, so the command never starts
					   // before the binary has loaded.
					   compressor.loadBinary(new InitListener(){  

					         @Override  
					         public void onLoadSuccess() {  
					            compressor.execCommand(cmd, new CompressListener(){  

					                 @Override  
					                 public void onExecSuccess(String message) {  
					                     Log.i("success",message);    

					                     mProgressDialog.cancel();
					                     // The Uri is parsed from a bare file path, so it has no
					                     // scheme.
					                     Uri trimmed = Uri.parse(secondFilePath);
					                     if ("zoom".equalsIgnoreCase(activity)) {
					                         Constantdata.zoomImageActivity.getGalleryVideo(trimmed);
					                     } else {
					                         Constantdata.POST_PHOTO_NEW_ACTIVITY.getGalleryVideo(trimmed);
					                     }
					                     TrimmerActivity.this.finish();	                     
					                 }  

					                 @Override  
					                 public void onExecFail(String message) {  
					                     Log.i("fail",message);  
					                     // Encoding failure and load failure both end in onError,
					                     // and the activity stays open.
					                     onError("Could not trim the video");
					                 }  

					                 @Override  
					                 public void onExecProgress(String message) {  
					                     Log.i("progress",message);  
					                 }  
					            });  
					        }  

					        @Override  
					        public void onLoadFail(String reason) {  
					            Log.i("fail",reason);  
					            onError("Could not trim the video");
					        }  

					    });  
					}  

			});

	
	}

    /**
     * Cancelling closes the dialog, releases the trimmer view and finishes with no result passed
     * on.
     */
    @Override
	public void cancelAction() {
    	mProgressDialog.cancel();	
    	mVideoTrimmer.destroy();
    	finish();
    }

	@Override
	public void onError(final String message) {
		// The dialog is cancelled on the calling thread, while the toast is posted to the UI
		// thread so onError can be called from any thread.
		mProgressDialog.cancel();		
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TrimmerActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
	}

	@Override
	public void onVideoPrepared() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
	}

}
