/*
 * Robolectric tests for the post screen's camera controls, the square camera screen, the web image
 * search with cropping, and the full-size image view. The backend is started once per class, and
 * before each test its process is restarted and alice is logged in. HostCamera replaces picture
 * taking so that every capture delivers a real 640x480 JPEG rendered by ffmpeg. The static posted
 * flag makes the first test to run create alice's two-image post, which the search and result
 * tests then find by title.
 */
package com.tordenor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordenor.image_search.ImageDisplayActivity;
import com.tordenor.image_search.ImageResult;
import com.tordenor.utility.CropActivity_new;
import com.tordenor.utility.Utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.tordenor.VideoJobsTest.click;
import static com.tordenor.VideoJobsTest.ffmpeg;
import static com.tordenor.VideoJobsTest.next;
import static com.tordenor.VideoJobsTest.openPostScreen;
import static com.tordenor.VideoJobsTest.surfaceCreated;
import static com.tordenor.VideoJobsTest.visible;
import static com.tordenor.VideoJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The post screen's camera controls, the square camera, and images from the web search
 * (J-CAMERA-CONTROLS, J-SQUARE-CAMERA, J-WEB-IMAGE, J-IMAGE-RESULT).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.HostCamera.class)
public class CameraJobsTest {

    /** The host's camera: a picture is a real 640x480 JPEG frame. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                // The frame is rendered again on every capture, so each picture is a fresh 640x480
                // JPEG file.
                jpeg.onPictureTaken(Files.readAllBytes(image("frame", "testsrc=size=640x480").toPath()), null);
            } catch (Exception e) {
                // Checked failures from ffmpeg or file reading become an AssertionError, so the
                // test fails at the capture.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Kept across tests within one class run so that the post is saved only once; startBackend
     * clears it.
     */
    private static boolean posted;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
        posted = false;
    }

    @Before
    public void login() throws Exception {
        Backend.startProcess();
        Backend.login("alice");
        if (!posted) {
            // a photo post of alice (public) whose images the web search finds by their titles
            posted = true;
            // The two files map in order to the image1 and image2 fields, titled "Red car" and
            // "Blue sky"; these titles are the text the web search tests match against.
            Utility.postDataWithParametersAndFiles(Backend.SERVICE + "save_item&user_id=1&curr_user_id=1&username=alice"
                            + "&item_type=1&title=Holiday&image1_title=Red+car&image2_title=Blue+sky&usernames=&hashtags=",
                    null, new String[]{image("red", "color=c=red:s=64x48").getPath(), image("blue", "color=c=blue:s=64x48")
                            .getPath()}, new String[]{"image1", "image2"}, new String[]{"image/png", "image/png"}, 0);
        }
    }

    static File image(String name, String source) throws Exception {
        // The extra "-frames:v 1" arguments make ffmpeg write a single frame from the given
        // source, giving a still JPEG.
        return ffmpeg(name + ".jpg", source, "-frames:v", "1");
    }

    static void setFlash(boolean present) {
        // The flash tests flip this system feature to drive both the supported and the unsupported
        // flash paths.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, present);
    }

    @Test // J-CAMERA-CONTROLS, and its check: no flash
    public void flashFlipAndFocus() {
        setFlash(true);
        PostPhotoNewActivity post = openPostScreen();
        // Two clicks cycle the flash from torch back to off.
        click(post, R.id.txtFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, post.camera.getParameters().getFlashMode());
        click(post, R.id.txtFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, post.camera.getParameters().getFlashMode());

        // Flipping to the front camera hides the flash control and keeps the preview running;
        // flipping again restores the back camera and the control.
        click(post, R.id.txtRotate);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(!visible(post, R.id.txtFlash) && shadowOf(post.camera).isPreviewing());
        click(post, R.id.txtRotate);
        assertTrue(ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK && visible(post, R.id.txtFlash));

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5,5) on the preview is enough to request autofocus.
        post.findViewById(R.id.surfaceView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(shadowOf(post.camera).hasRequestedAutoFocus());

        setFlash(false);
        click(post, R.id.txtFlash);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertEquals("Sorry, your device doesn't support flash light!", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's finish work is queued on the main looper, so it must be drained before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(post.isFinishing());
    }

    /** CameraScreen (nothing in the app opens it), with its surface created by the host. */
    static CameraScreen openCameraScreen() {
        // setup() runs the activity through create, start and resume, but the camera surface is
        // not created by that, so the test creates it itself.
        CameraScreen screen = Robolectric.buildActivity(CameraScreen.class).setup().get();
        surfaceCreated(screen.findViewById(R.id.cameraview));
        return screen;
    }

    @Test // J-SQUARE-CAMERA, and its check: done without an image
    public void squareCameraCapturesWithFlashAndFlip() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/set");
        // The back camera is tested first and the front second; the folder is not cleared between
        // passes, so it holds 1 picture after the first pass and 2 after the second.
        for (boolean front : new boolean[]{false, true}) {
            CameraScreen screen = openCameraScreen();
            click(screen, R.id.btnNext);
            // Pressing next before any capture shows an alert whose title carries the message.
            assertEquals("Please Select Image First.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            click(screen, R.id.btnFlash);
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, screen.camera.getParameters().getFlashMode());
            if (front) {
                click(screen, R.id.btnFlip);
                assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
                // leaving the screen and coming back makes the surface anew: the front camera again
                screen.surfaceDestroyed(screen.surfaceHolder);
                surfaceCreated(screen.findViewById(R.id.cameraview));
                assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
            }
            click(screen, R.id.btnCapture);
            ImageView image = screen.findViewById(R.id.imageView1);
            assertTrue(visible(screen, R.id.imageView1) && !screen.isFinishing());
            Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The 640x480 frame comes back as a 480x480 square, matching its shorter side.
            assertTrue(picture.getWidth() == 480 && picture.getHeight() == 480);
            assertEquals(front ? 2 : 1, folder.list().length);
            click(screen, R.id.btnNext);
            assertTrue(screen.isFinishing());
        }
        // the photo cannot be saved (the folder is a file): it is shown all the same
        for (File saved : folder.listFiles()) {
            saved.delete();
        }
        assertTrue(folder.delete() && folder.createNewFile());
        CameraScreen screen = openCameraScreen();
        click(screen, R.id.btnCapture);
        assertTrue(visible(screen, R.id.imageView1) && !screen.isFinishing());
    }

    static void type(GoogleImages search, String query) {
        ((EditText) search.findViewById(R.id.etSearch)).setText(query);
    }

    @Test // J-WEB-IMAGE
    public void webSearchFindsImagesByTitleAndCropsThePickedOne() throws Exception {
        PostPhotoNewActivity post = openPostScreen();
        click(post, R.id.webIcon);
        GoogleImages search = next(post, GoogleImages.class);
        // The got-it prompt is dismissed before the grid is used.
        click(search, R.id.txtGotit);
        GridView grid = search.findViewById(R.id.gridLayout);
        // "SKY" finding "Blue sky" checks that title matching ignores case; each query must yield
        // exactly one result.
        String[][] cases = {{"red", "Red car"}, {"SKY", "Blue sky"}};
        for (String[] c : cases) {
            type(search, c[0]);
            waitFor(() -> grid.getAdapter().getCount() == 1
                    && ((ImageResult) grid.getAdapter().getItem(0)).getTitle().equals(c[1]), 10);
            TextView title = grid.getAdapter().getView(0, null, grid).findViewById(R.id.tvTitle);
            assertEquals(c[1], title.getText().toString());
            // Once results arrive, no alert dialog may be left showing.
            assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        // After the last query the only item is "Blue sky", so picking it must start the crop on
        // that post's second image.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(search.isFinishing());
        Intent cropIntent = shadowOf(post).getNextStartedActivityForResult().intent;
        // The item's image2_url is read back from the backend to compare with the crop intent's
        // data.
        JSONObject item = Backend.op("get_items&user_id=1&curr_user_id=1&from_profile=1").getJSONArray("dictionary").getJSONObject(0);
        assertEquals(item.getString("image2_url"), cropIntent.getData().toString());
        CropActivity_new crop = next(post, CropActivity_new.class);
        waitFor(() -> ((ImageView) crop.findViewById(R.id.image)).getDrawable() != null, 10);
        crop.findViewById(R.id.crop_btn).performClick();
        // The crop result is handed back to the post screen explicitly, since the test itself
        // moves results between the two activities.
        shadowOf(post).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(visible(post, R.id.thumbnail) && visible(post, R.id.nextLayout));
        // img_bitphoto is static and must hold exactly the one cropped image.
        assertEquals(1, PostPhotoNewActivity.img_bitphoto.size());
    }

    @Test // J-WEB-IMAGE check: offline
    public void offlineSearchSaysNoInternet() throws Exception {
        PostPhotoNewActivity post = openPostScreen();
        click(post, R.id.webIcon);
        GoogleImages search = next(post, GoogleImages.class);
        ConnectivityManager connectivity = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the search treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type(search, "red");
        // Offline, the search must report by toast and leave no alert dialog showing.
        waitFor(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()), 5);
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test // J-IMAGE-RESULT
    public void imageResultShowsTheImageLargeWithItsTitle() throws Exception {
        for (String[] c : new String[][]{{"car", "Red car"}, {"blue", "Blue sky"}}) {
            // The test expects the first item of this reply to be the post's image whose title
            // matches the query: "car" gives "Red car" and "blue" gives "Blue sky".
            JSONObject reply = new JSONObject(Utility.getData(
                    "https://www.googleapis.com/customsearch/v1?q=" + c[0] + "&searchType=image"));
            ImageResult result = ImageResult.fromJSONArray(reply.getJSONArray("items")).get(0);
            // The ImageResult travels in the "result" extra that ImageDisplayActivity reads on
            // start.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDisplayActivity.class).putExtra("result", result);
            ImageDisplayActivity display = Robolectric.buildActivity(ImageDisplayActivity.class, intent).setup().get();
            assertEquals(c[1], ((TextView) display.findViewById(R.id.tvImageName)).getText().toString());
            // The display screen must keep its action bar hidden.
            assertTrue(!display.getSupportActionBar().isShowing());
            ImageView image = display.findViewById(R.id.ivResult);
            // The large image loads after the screen opens, so the test waits until the view has a
            // drawable.
            waitFor(() -> image.getDrawable() != null, 10);
        }
    }
}
