/*
 * Runs a square camera screen: the preview surface and a grid overlay are both sized to the
 * display width, and the camera is opened in surfaceCreated, started in surfaceChanged and
 * released in surfaceDestroyed. A capture goes through mPicture, which scales, rotates and crops
 * the frame, saves it, corrects its EXIF rotation and shows it in pikerimage over the preview. A
 * gallery pick comes back through onActivityResult and is rotated by its media-store orientation
 * before it is shown the same way. The flags takephoto, cancelbuttonactive, isFlip and isFllash
 * are shared by the button handlers and decide whether a tap captures, cancels, flips cameras or
 * toggles the torch.
 */
package com.tordenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tordenor.utility.Constantdata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraScreen  extends Activity implements SurfaceHolder.Callback
{
	
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	Camera camera;
		/**
		 * True only while a preview started by surfaceChanged is running, so the next
		 * surfaceChanged stops it before attaching the surface again.
		 */
		boolean cameraview = false;	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameralayoutview);
		getWindow().setFormat(PixelFormat.UNKNOWN);
		surfaceView = findViewById(R.id.cameraview);
        // Display width in pixels; it is the side of both the square preview and the grid frame,
        // and the base for getNewHeight.
        widthlimit=getWindowManager().getDefaultDisplay().getWidth();
		// this will set preview size
        try{
		    // If the surface's params are not FrameLayout params, the cast throws and the catch
		    // keeps the layout's own size.
		    FrameLayout.LayoutParams params1 =  (FrameLayout.LayoutParams)surfaceView.getLayoutParams();
		    params1.height = widthlimit;
		    params1.width = widthlimit;
		    surfaceView.setLayoutParams(params1);
        }catch(Exception e){
        	
        }
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		inflater=LayoutInflater.from(getBaseContext());
		// The overlay holds the buttons and grid and is added over the whole content, so its views
		// are found both through overlay and through findViewById.
		View overlay=inflater.inflate(R.layout.overlay, null);	
		addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));	
		processbutton= overlay.findViewById(R.id.processbutton);
		btnGlery=overlay.findViewById(R.id.btnGlery);	
		btnCapture=overlay.findViewById(R.id.btnCapture);	
		gridFrame=overlay.findViewById(R.id.gridframe);
		btnGlery.setVisibility(View.INVISIBLE);
		
try{
RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)gridFrame.getLayoutParams();
		params2.height=widthlimit;
		params2.width=widthlimit;
		gridFrame.setLayoutParams(params2);
		}catch(Exception e){
			
		}
		ImageButton ib = findViewById(R.id.btnCapture);
		ib.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				// takephoto true means a live preview is showing: the tap hides the grid, turns
				// the gallery button into a cancel button and fires the capture. Otherwise a
				// result is showing, and the tap drops it and restarts the preview.
				if(takephoto){
					takephoto = false;
					setGridVisiblity(View.INVISIBLE);
					
					btnGlery.setImageResource(R.drawable.cancel_camera);
					btnCapture.setVisibility(View.INVISIBLE);
					cancelbuttonactive=true;
					// takePicture is given only the JPEG callback, so onPictureTaken receives
					// compressed bytes.
					camera.takePicture(null, null, mPicture);
				}else{
					try{
					setGridVisiblity(View.VISIBLE);
					pikerimage.setVisibility(View.INVISIBLE);
					takephoto = true;
					
					reopencamera();
					}catch(Exception e){
						Log.e("Camra_Screeen", "No camera: " + e);
					}
				}
			}
		});
		Button ibSkip = findViewById(R.id.skipButton);
		ibSkip.setVisibility(View.INVISIBLE);
		
		ibSkip.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{	
				finish();
			}
		});
		pikerimage=findViewById(R.id.imageView1);
		pikerimage.setVisibility(View.INVISIBLE);
		pikerimage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

		@Override
	     public void onGlobalLayout() {
	        // right and bottom are given the view's width and height, not its edge coordinates;
	        // cropImage reads top from this rectangle.
	        imageFrame.left = pikerimage.getX();
	        imageFrame.top = pikerimage.getY();
	        imageFrame.right = pikerimage.getWidth();
	        imageFrame.bottom = pikerimage.getHeight();
	        
	        // The listener stays attached until layout gives the view a positive width, so early
	        // passes with a zero size don't freeze the frame.
	        if(imageFrame.right>0)
	        {
	          pikerimage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }
	 }
	 });
		
		 ImageButton btnSet = findViewById(R.id.setButton);
			btnSet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears these Constantdata flags before closing; the Next button clears the
					// first three only, and back clears the same four as here.
					Constantdata.signupbool=false;
					Constantdata.dispalaybool=false;
					Constantdata.submerchantbool=false;
					Constantdata.myphotobool=false;
					finish();
				}
			});
		 
			mPicture=new Camera.PictureCallback(){

			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
			// A frame that arrives while a result is already visible is ignored.
			if(pikerimage.getVisibility()==View.INVISIBLE || pikerimage.getVisibility()==View.GONE){	
										     
				Bitmap bmi= BitmapFactory.decodeByteArray(data, 0, data.length);
				Log.i("bmi","h="+bmi.getHeight()+"   w="+bmi.getWidth());
				Bitmap bMapScaled = bmi;
				// Only landscape frames are scaled and turned. Example: 1280x960 gives hby = 0.75;
				// the height is at least 640, so byh = 640 and the scaled size is 853x640; a 90
				// degree turn then makes it 640x853.
				if(bmi.getWidth()>bmi.getHeight()){
				float hby=bmi.getHeight();
				hby=hby/bmi.getWidth();
				// A frame shorter than 640 pixels lowers IMAGE_SIZE to 480, and that value is also
				// used as the crop size in cropImage.
				if(bmi.getHeight()<640){
				IMAGE_SIZE=480;
				}
				float byh=IMAGE_SIZE;
				 bMapScaled=Bitmap.createScaledBitmap(bmi,(int) (byh/hby), (int)byh, true);
				int w=bMapScaled.getWidth();
	    		int h=bMapScaled.getHeight();
	    		Matrix mtx = new Matrix();
	    		// The back camera is turned 90 degrees into portrait; the front camera is turned
	    		// 180 here and handled again below.
	    		if(!isFlip)
	    		mtx.postRotate(90);
	    		else
	    		mtx.postRotate(180);
	    		bmi = Bitmap.createBitmap(bMapScaled, 0, 0, w, h, mtx, true);
				}
				Log.i("scaledbmi","h="+bmi.getHeight()+"  scaled w="+bmi.getWidth());
				ByteArrayOutputStream blob = new ByteArrayOutputStream();
				// The frame is re-encoded as JPEG at quality 50 and decoded again, so the bitmap
				// passed on carries that compression.
				bmi.compress(Bitmap.CompressFormat.JPEG, 50, blob);
				InputStream is = new ByteArrayInputStream(blob.toByteArray());
				Bitmap bitmapPicture = BitmapFactory.decodeStream(is);
				
				if(isFlip)
				{
				Matrix matrixflip = new Matrix();
				matrixflip.postRotate(180);
				// The front-camera result gets a 180 degree turn here, then a mirror plus a 270
				// degree pre-rotation below.
				bitmapPicture = Bitmap.createBitmap(bitmapPicture, 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(), matrixflip, true);
				    Matrix matrixflip1=new Matrix();
				    if(Build.VERSION.SDK_INT > 13)
				    {
				         matrixflip1=new Matrix();
				         Matrix matrixMirrorY = new Matrix();
				         // This matrix negates x, mirroring the image left to right; on SDK 13 and
				         // lower matrixflip1 stays the identity, so the second createBitmap only
				         // copies.
				         float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
				         matrixMirrorY.setValues(mirrorY);
				         matrixflip1.postConcat(matrixMirrorY);
				         matrixflip1.preRotate(270);
				    }  
				    bitmapPicture = Bitmap.createBitmap(bitmapPicture, 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(), matrixflip1, true);
				}
				
				Bitmap cropbitamp = cropImage(bitmapPicture);
				Log.d("log", "bitmap camera screen");
				// The EXIF read below comes from this saved file, not from the camera bytes. A photo
				// that could not be saved is shown as it is, as a picked one is.
				File filepath=savebitmap(cropbitamp);
				Log.d("log", "path for crop image"+filepath);
				// savebitmap returns null when the write fails, and then the cropped bitmap is
				// shown without the EXIF step.
				Bitmap bitmap=filepath==null?cropbitamp:resetBitmapOrientation(filepath.getAbsolutePath(), cropbitamp);
				 System.gc();
				Log.i("decoded","h="+bitmap.getHeight()+"  decoded w="+bitmap.getWidth());
				try{
					// This branch shows the result; the other hides it and restarts the preview.
					if(pikerimage.getVisibility()==View.INVISIBLE){
					pikerimage.setVisibility(View.VISIBLE);
				    pikerimage.setImageBitmap(bitmap);	
					}else{
						
						// Reached only when the view was GONE, since the outer test admits just
						// INVISIBLE and GONE.
						pikerimage.setVisibility(View.INVISIBLE);	  
						reopencamera();
					}
				}catch(Exception e){
					Log.d("error", "Error accessing file: "+e.getMessage());  
				}
			}
			
			}

		};
		
		ImageButton ibGlery=findViewById(R.id.btnGlery);
		ibGlery.setOnClickListener(new View.OnClickListener() 
		{
		
			@Override
			public void onClick(View v)
			{
				 // While a result is showing, this button acts as cancel: it restores the grid,
				 // the gallery icon, the capture button and the preview surface, then restarts the
				 // preview.
				 if(cancelbuttonactive){
					takephoto = true;
					setGridVisiblity(View.VISIBLE);
					pikerimage.setVisibility(View.INVISIBLE);
					btnGlery.setImageResource(R.drawable.gallery);
					btnCapture.setVisibility(View.VISIBLE);
					surfaceView.setVisibility(View.VISIBLE);
					reopencamera();
					cancelbuttonactive=false;
					}else{
						// mFileTemp goes to external storage when it is mounted and to the app's
						// files directory otherwise.
						if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
							mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
						} else {
							mFileTemp = new File(getFilesDir(), "temp_photo.jpg");
						}
						try {   
				            Intent intent = new Intent(Intent.ACTION_PICK); 
				            intent.setType("image/*");
							// Request code 1234 is the one onActivityResult checks for a picked
							// image.
							startActivityForResult(intent, 1234);
				        } catch (Exception e) {
				            Log.e("Camera_Screen", "No camera: " + e);
				        }
					}
			}
		});
		// for flash
		Button btnflash=findViewById(R.id.btnFlash);
		btnflash.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Flash is ignored while a result is showing; otherwise it toggles isFllash, which
				// reopencamera turns into torch or off.
				if(cancelbuttonactive){
				}else{
					takephoto = true;
				try{
					
						if(isFllash==false)
							isFllash=true;
						else
							isFllash=false;
						pikerimage.setVisibility(View.INVISIBLE);
						reopencamera();
				}catch(Exception e){
					Log.e("Camera_Screen", "No camera: " + e);
				}
			}
			}
		});
		Button btnflip=findViewById(R.id.btnFlip);
		btnflip.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Flip is also ignored while a result is showing; otherwise it toggles isFlip and
				// reopens the other camera through flipcamera.
				if(cancelbuttonactive){
				}else{
					takephoto = true;
				try{
					setGridVisiblity(View.VISIBLE);
					takephoto = true;
							if(isFlip)
								isFlip=false;
							else
								isFlip=true;
							flipcamera();
					
				}catch(Exception e){
					Log.e("Camera_Screen", "No camera: " + e);
				}
				}
			}
		});
		
		ImageButton btnnext=findViewById(R.id.btnNext);
		btnnext.setVisibility(View.INVISIBLE);
		btnnext.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				BitmapDrawable bitmapdraw=(BitmapDrawable) pikerimage.getDrawable();
				// With no drawable in pikerimage nothing has been captured or picked, so a dialog
				// asks for an image and the screen stays open.
				if(bitmapdraw == null)
				{
					AlertDialog.Builder builder1 = new AlertDialog.Builder(CameraScreen.this);
			        builder1.setTitle("Please Select Image First.");
			        
			        builder1.setPositiveButton("Ok",new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int id) 
			            {
			            	
			            }
			       });
			        builder1.show();
				}
				else
				{
					
					Constantdata.signupbool=false;
					Constantdata.dispalaybool=false;
					Constantdata.submerchantbool=false;
					
					finish();
				}
			
			}
		});
		
		// for grid visiblity
		Button btnGrid=findViewById(R.id.btnGrid);
		btnGrid.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				try{
					{
						Button btnGridline = findViewById(R.id.grideborder1);
						// The first grid line stands for all twelve; setGridVisiblity always sets
						// them together.
						if(btnGridline.getVisibility() == View.VISIBLE){
							setGridVisiblity(View.INVISIBLE);
						  	
						}else{
							setGridVisiblity(View.VISIBLE);
						  	 
						}
					
					}
				}catch(Exception e){
					Log.e("Camera_Screen", "No camera: " + e);
				}
			}
		});
	}
	/**
	 * Writes the bitmap as JPEG at quality 60 under the external Pictures/set folder, naming it by
	 * the current time in milliseconds. If that name already exists, the old file is deleted and a
	 * fresh timestamp is used. Any exception is printed and null is returned, so callers must
	 * handle null.
	 */
	protected static File savebitmap(Bitmap bmp) {
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		File folderimage = new File(extStorageDirectory+"/Pictures/set/");
		folderimage.mkdirs();
		File file = new File(folderimage, "img"+System.currentTimeMillis()+".png");
		if (file.exists ()) {
			file.delete ();
			file = new File(folderimage, "img"+System.currentTimeMillis()+".png");
		}
	    try {
		       FileOutputStream out = new FileOutputStream(file);
		       bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
		       out.flush();
		       out.close();
		       return file;
		}catch (Exception e) {
		       e.printStackTrace();
		}
		return null;
		}
	
	/**
	 * Renders the view into a new ARGB_8888 bitmap of its current size; the view must already be
	 * laid out, since createBitmap rejects a zero width or height.
	 */
	public Bitmap screenShot(View v)
    {
        Bitmap screenshotBmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(screenshotBmp);
        v.draw(cv);

        return screenshotBmp;
    }
	/**
	 * Reads the EXIF orientation of the file at photoPath and turns bmp to match. Only the 90, 180
	 * and 270 tags cause a turn; normal, mirrored or missing tags and an IOException leave rotate
	 * at 0, so bmp comes back as passed.
	 */
	public static Bitmap resetBitmapOrientation(String photoPath, Bitmap bmp) {

	        int rotate = 0;
	        try {
	            ExifInterface exif = new ExifInterface(
	                    photoPath);
	            int orientation = exif.getAttributeInt(
	                    ExifInterface.TAG_ORIENTATION,
	                    ExifInterface.ORIENTATION_NORMAL);

	            switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                rotate = 270;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                rotate = 180;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                rotate = 90;
	                break;
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	        if (rotate != 0) {

	            // Getting width & height of the given image.
	            int w = bmp.getWidth();
	            int h = bmp.getHeight();

	            Matrix mtx = new Matrix();
	            mtx.postRotate(rotate);

	            bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);

	        }
	        return bmp;
	    }
	
	/**
	 * Cuts a square of up to IMAGE_SIZE from the picture. Example: a 640x853 back-camera bitmap
	 * with IMAGE_SIZE 640 gives a 640x640 crop from the top-left. For the front camera the crop
	 * starts at imageFrame.top plus 50 pixels down, so the frame must be tall enough to hold that
	 * offset plus the crop height.
	 */
	protected Bitmap cropImage(Bitmap bitmapPicture)
	{
		Log.i("bmi","l="+imageFrame.left+" t="+imageFrame.top+" r="+ imageFrame.right+" b="+ imageFrame.bottom);
		Bitmap bmp=null;
		if(isFlip)
		{
			bmp=Bitmap.createBitmap(bitmapPicture,0,(int) (imageFrame.top+50),bitmapPicture.getWidth()<IMAGE_SIZE?bitmapPicture.getWidth():IMAGE_SIZE,bitmapPicture.getHeight()<IMAGE_SIZE?bitmapPicture.getWidth():IMAGE_SIZE);
		}
		else{
			bmp=Bitmap.createBitmap(bitmapPicture,0,0,bitmapPicture.getWidth()<IMAGE_SIZE?bitmapPicture.getWidth():IMAGE_SIZE,bitmapPicture.getHeight()<IMAGE_SIZE?bitmapPicture.getWidth():IMAGE_SIZE);
		}
		return bmp;
	}
	/**
	 * Applies the current isFllash as torch or off between stopPreview and startPreview; a camera
	 * that rejects the parameters is logged and the preview still restarts. camera must be open.
	 */
	private void reopencamera()
	{
		camera.stopPreview();
		try
		{	
			Camera.Parameters para = camera.getParameters();
			if(isFllash)
				para.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			else
				para.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			
			camera.setParameters(para);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    camera.startPreview();
	}
	/**
	 * Releases any open camera before opening the one isFlip selects, because only one Camera
	 * object is held. The new camera gets the same 90 degree display orientation and is attached
	 * to the existing surface.
	 */
	private void flipcamera()
	{
		if(camera != null)
		{
			System.out.println("flipcamera");
			camera.stopPreview();
			camera.release();
			camera=null;
		}
		if(isFlip)
		{
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			camera.setDisplayOrientation(90);
		}
		else
		{
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			camera.setDisplayOrientation(90);
		}
		if(camera != null)
		{
	        try
	        {
	        	camera.setPreviewDisplay(surfaceView.getHolder());
	        	camera.startPreview();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// A running preview must be stopped before the surface is attached again.
		if(cameraview)
			{
			camera.stopPreview();
			cameraview = false;
			}
		if(camera!=null)
		{
        try
        {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            cameraview = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
	}	
		
	}
	/**
	 * Converts dp to pixels with the horizontal physical density. Example: xdpi 320 over the
	 * default 160 gives a factor of 2, so 10 dp becomes 20 px.
	 */
	public  int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = this.getApplicationContext().getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
public static final int REQUEST_CODE_GALLERY = 0x1;
public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
private File mFileTemp;
private Camera.PictureCallback mPicture;
/**
 * Side of the scaled and cropped capture; 640 unless a short frame lowered it to 480.
 */
int IMAGE_SIZE=640;
private RectF imageFrame = new RectF(0f, 0f, 0f, 0f);
	ImageView pikerimage;
	private int widthlimit;
	ImageButton btnGlery;
	ImageButton btnCapture;
	final int CAPTURE_IMAGE_CALLBACK = 657465;
    /**
     * True while the live preview is showing and a capture tap should take a picture.
     */
    boolean takephoto = true;
	/**
	 * True while a captured or picked image is showing; the gallery button then cancels, and flash
	 * and flip are ignored.
	 */
	boolean cancelbuttonactive = false;
	boolean isFlip=false;
	boolean isFllash=false;
	LayoutInflater inflater=null;
	LinearLayout processbutton;
	LinearLayout gridFrame;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)

    {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bmp = null;
        if(resultCode==RESULT_OK )
        {
            if(requestCode == 1234){
                try
                {
                    // The picked image is loaded at full size, saved, and then rotated by the
                    // orientation stored for its URI.
                    bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                    bmp.getHeight();
                 // If the save returns null, the exception lands in the catch with bmp still
                 // holding the unrotated pick, which is then shown.
                 String   path = savebitmap(bmp).getAbsolutePath();
                   bmp = decodeFile(bmp,path, data.getData());
                   Log.i("size",bmp.getWidth()+"   "+bmp.getHeight());
                }
                catch (Exception e) {
                    Log.i("gelary",e.toString());
                }
                if (bmp != null) {
              	  	pikerimage.setImageBitmap(bmp);
              	  	pikerimage.setVisibility(View.VISIBLE);
              		 try {
              			    // These sleeps run on the UI thread and hold it for 100 ms each around
              			    // reading the drawing cache.
              			    Thread.sleep(100); // Sleep for 100 milliseconds
              			} catch(InterruptedException ex) {
              			}
              	  	// time out to let the UI thread finish
              	  		pikerimage.setDrawingCacheEnabled(true);
              	  		Bitmap b = pikerimage.getDrawingCache();
              	  		// The view's drawing cache is copied and then shown with FIT_XY in place
              	  		// of the original bitmap.
              	  		Bitmap bitmap = Bitmap.createBitmap(b);
              	  		try {
              			    Thread.sleep(100); // Sleep for 100 milliseconds
              			} catch(InterruptedException ex) {
              			}
              	pikerimage.setScaleType(ImageView.ScaleType.FIT_XY);
              	  		pikerimage.setImageBitmap(bitmap);
              			
              	// Puts the screen into the same cancel state as after a capture and hides the
              	// preview surface.
              	btnGlery.setImageResource(R.drawable.cancel_camera);
				btnCapture.setVisibility(View.INVISIBLE);
				surfaceView.setVisibility(View.INVISIBLE);
				cancelbuttonactive = true;
                }
            }
            
        }
	

    }
    /**
     * Rotates bmp by the orientation the media store reports for uri; a failed lookup is printed
     * and leaves orientation at 0, and a failed rotation returns null.
     */
    public static Bitmap decodeFile(Bitmap bmp,String path, Uri uri) {

		   Bitmap bitmap = null;

		  int  orientation = 0;
		  try {
			orientation = getOrientation(SET.getAppContext(), uri);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		  try {
		  Log.e("orientation", orientation+"");

		  Matrix matrix = new Matrix(); // creating a matrix object
		  matrix.postRotate(orientation); // rotates by the stored orientation
		  Log.e("in orientation", orientation+"");
		  
		  bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		  } catch (Exception e) {
			  return null;
		  }
		 
		  return bitmap; 
		}

	/**
	 * Queries the ORIENTATION column for the URI and returns the first row's value, or -1 if there
	 * is no row; the finally closes the cursor on either path.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				return -1;
			}
		} finally {
			cursor.close();
		}
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Opens the camera isFlip chose, so a flipped screen comes back to the front camera. The
		// preview is started in surfaceChanged.
		camera = Camera.open(isFlip?Camera.CameraInfo.CAMERA_FACING_FRONT:Camera.CameraInfo.CAMERA_FACING_BACK);
		
		Camera.Parameters parameters1 = camera.getParameters();
		
		// The surface is made taller than it is wide by the preview's aspect ratio, since the
		// preview is shown turned 90 degrees.
		int newHeight = getNewHeight(parameters1.getPreviewSize());
		
		surfaceView.getLayoutParams().height = newHeight;
		
		camera.setDisplayOrientation(90);
	}
	private int getNewHeight(Camera.Size previewSize) 
	{
		// Example: a 1280x720 preview gives 1.777..., so a 1080 pixel wide screen gets a 1920
		// pixel tall surface.
		double ratio = previewSize.width / (double)previewSize.height;
		
		return (int)(widthlimit * ratio) ;
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Releasing here frees the camera whenever the surface goes away; surfaceCreated opens it
		// again, and cameraview is reset so surfaceChanged won't stop a preview that no longer
		// exists.
		camera.stopPreview();
		camera.release();
		camera = null;
		cameraview = false;
	}
	@Override
	public void onBackPressed() {
		Constantdata.signupbool=false;
		Constantdata.dispalaybool=false;
		Constantdata.submerchantbool=false;
		Constantdata.myphotobool=false;
		finish();
		super.onBackPressed();
	}


	/**
	 * Sets all twelve grid-line buttons to the same visibility, which keeps the first line a valid
	 * test for the whole grid.
	 */
	protected void setGridVisiblity(int visible){
		{
			((Button) findViewById(R.id.grideborder1)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder2)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder3)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder4)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder5)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder6)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder7)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder8)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder9)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder10)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder11)).setVisibility(visible);
			((Button) findViewById(R.id.grideborder12)).setVisibility(visible);
		}

	}
}
