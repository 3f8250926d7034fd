/*
 * Drives the posting screens end to end under Robolectric, as a user and the system would, and
 * checks the results both on screen and through the backend's JSON operations. Helpers stand in
 * for the parts outside the app: a camera shadow hands back a test JPEG, the camera, gallery and
 * recorder apps are answered with `receiveResult`, and the preview surface's callbacks are fired
 * by hand. Most tests follow one path: the Post tab, then the crop screen, then the description
 * screen, then the upload, then the home screen. The cropped bitmap and image file are read back
 * from `Constantdata` statics, so each crop overwrites the last one. Posts are read back by user
 * id; the tests run as user 1 and treat user ids 2 and 3 as the users mentioned by name.
 */
package com.tordenor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.CropActivity_new;
import com.tordenor.utility.CropActivity_new_one;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting: the Post tab's camera, gallery, crop and captions, the description screen, the old post screen, @mentions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostJobsTest.PictureCamera.class)
public class PostJobsTest {

    /** The camera's part: the picture it takes is the JPEG the test made. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Shared by every test and read at each `takePicture`. `snap` sets it before the autofocus
         * callback fires, so the picture always has the size that `snap` was given.
         */
        static byte[] jpeg;
        /**
         * Robolectric injects the real `Camera` being shadowed, so the callback receives the same
         * instance the activity holds.
         */
        @RealObject
        Camera camera;

        /**
         * Only the JPEG callback runs; the shutter and raw callbacks passed in are never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
            jpg.onPictureTaken(jpeg, camera);
        }
    }

    /**
     * Runs once for the whole class, before the per-test `setUp`.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Every test starts with a fresh process and logs in as alice, in that order. Post counts are
     * read relative to their starting value, since earlier tests may already have posted.
     */
    @Before
    public void setUp() throws Exception {
        // Each test has its own storage folder: FileProvider must not keep the last one's
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // `FileProvider` keeps a path strategy for each authority, built from the storage roots at
        // its first use. Clearing `sCache` makes the strategy be rebuilt for this test's roots.
        Backend.startProcess();
        Backend.login("alice");
    }

    // ---- the host's and the user's parts ----

    static byte[] jpeg(int w, int h) {
        // Only the size of the picture matters to the tests. The bitmap is blank and is encoded at
        // full JPEG quality.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** A picture at the path (a camera's output) or under that name in the storage root (the gallery's). */
    static Uri picture(String path, int w, int h) throws Exception {
        // A leading slash marks an absolute path, such as a camera's `EXTRA_OUTPUT`. Any other
        // name resolves under the current external storage root. An existing file is overwritten.
        File file = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        Files.write(file.toPath(), jpeg(w, h));
        return Uri.fromFile(file);
    }

    /** Marks the photo at path with an EXIF orientation, as a camera does. */
    static void orientation(String path, int orientation) throws Exception {
        // `saveAttributes` rewrites the JPEG in place. The pixels stay as they are, so only the
        // tag tells a reader to turn the picture.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
    }

    static void type(EditText field, String text) {
        // The field takes focus before its text changes, the same order a user's typing gives.
        field.requestFocus();
        field.setText(text);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails before launch if the intent targets another screen, or if it has no explicit
        // component, since `getComponent` would then be null.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // `setup()` takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String dialog() {
        // Joins the title and middle text with a colon, which is why the expected strings read
        // "Alert: ...". Throws if no dialog has been shown yet.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.tvTitleText)).getText() + ": " + ((TextView) d.findViewById(R.id.tvMiddleText)).getText();
    }

    /** The button of that text in the latest dialog. */
    static View choice(String text) {
        ArrayList<View> found = new ArrayList<>();
        // `findViewsWithText` matches any view whose text contains the given string, ignoring
        // case. The first match is taken, and an index error means there was no such button.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static Bitmap shown(ImageView view) {
        // Assumes the view holds a `BitmapDrawable`; any other drawable throws a
        // `ClassCastException`.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The Post tab from the home screen; Android creates its preview surface. */
    static PostPhotoNewActivity openPostTab() {
        // Starts from the home screen so the Post tab is reached through its real launch intent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.lnrPost).performClick();
        PostPhotoNewActivity post = open(PostPhotoNewActivity.class, shadowOf(home).getNextStartedActivity());
        // Camera info is added after the tab is created but before the surface exists, so the
        // camera can only be opened once `surfaceCreated` runs.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        surface(post, true);
        return post;
    }

    /** Android creates the preview surface, or destroys it when the screen is covered or left. */
    static void surface(PostPhotoNewActivity post, boolean created) {
        SurfaceView view = post.findViewById(R.id.surfaceView);
        // Every callback registered on the fake holder is called, in the order they were added.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) c.surfaceCreated(view.getHolder()); else c.surfaceDestroyed(view.getHolder());
        }
    }

    static PostDescription describeText(PostPhotoNewActivity post) {
        // Going straight to the description without any photo is expected to produce a text post,
        // marked "TEXT".
        post.postIcon.performClick();
        Intent next = shadowOf(post).getNextStartedActivity();
        assertEquals("TEXT", next.getStringExtra("type"));
        return open(PostDescription.class, next);
    }

    /** Crops in the crop screen the activity just started, and hands its result back. */
    static Bitmap crop(Activity from) throws Exception {
        // The crop screen's intent is taken from the caller's started activities. The same intent
        // is later used to route the result back.
        Intent intent = shadowOf(from).getNextStartedActivity();
        CropActivity_new crop = open(CropActivity_new.class, intent);
        // The image may load asynchronously, and cropping before it is shown would have nothing to
        // cut.
        Backend.idleUntil(() -> ((ImageView) crop.findViewById(R.id.image)).getDrawable() != null);
        crop.findViewById(R.id.crop_btn).performClick();
        assertTrue(crop.isFinishing());
        // The result carries no data intent. The cropped bitmap is read from the
        // `Constantdata.bitmapFile` static instead.
        shadowOf(from).receiveResult(intent, shadowOf(crop).getResultCode(), null);
        return Constantdata.bitmapFile;
    }

    static Bitmap snap(PostPhotoNewActivity post, int w, int h) throws Exception {
        // Must be set before the autofocus callback, because that callback leads to `takePicture`,
        // which hands this array to the activity.
        PictureCamera.jpeg = jpeg(w, h);
        post.captureIcon.performClick();
        // The capture only proceeds once autofocus reports success on the activity's own camera.
        shadowOf(post.camera).invokeAutoFocusCallback(true, post.camera);
        return crop(post);
    }

    /** The camera app's part: it writes the picture where the intent asks. */
    static Bitmap capture(Activity from, View button, int w, int h) throws Exception {
        // The camera app's part: it writes a JPEG at the path named in `EXTRA_OUTPUT` and answers
        // `RESULT_OK` with no data.
        button.performClick();
        Intent camera = shadowOf(from).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), w, h);
        shadowOf(from).receiveResult(camera, Activity.RESULT_OK, null);
        return crop(from);
    }

    /**
     * The gallery's part: it answers `ACTION_PICK` with the chosen picture's `Uri` as the result
     * data.
     */
    static Bitmap pick(Activity from, View button, Uri picture) throws Exception {
        button.performClick();
        Intent pick = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(from).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The picked image is handled asynchronously. The crop screen is only looked for once some
        // activity has been started, and `peek` leaves that start in place for `crop` to take.
        Backend.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return crop(from);
    }

    /** A camera photo and a gallery photo, each with its caption, then Next. */
    static PostDescription describePhotos(String left, String right) throws Exception {
        // The first photo comes from the camera at 400x300 and the second from the gallery at
        // 300x500. Each caption is typed after its photo, so it belongs to that photo.
        PostPhotoNewActivity post = openPostTab();
        snap(post, 400, 300);
        type(post.txtPost, left);
        post.txtNext.performClick();
        pick(post, post.galleryIcon, picture("tall.jpg", 300, 500));
        type(post.txtPost, right);
        post.txtNext.performClick();
        // The second Next both finishes the tab and starts the description screen.
        assertTrue(post.isFinishing());
        return open(PostDescription.class, shadowOf(post).getNextStartedActivity());
    }

    /**
     * Posting uploads in the background, so the helper waits until the description screen finishes
     * before taking its next started activity.
     */
    static Activity postAndGoHome(PostDescription pd) throws Exception {
        pd.icn_Post.performClick();
        Backend.idleUntil(pd::isFinishing);
        return open(HomeActivity.class, shadowOf(pd).getNextStartedActivity());
    }

    static JSONObject first(String op) throws Exception {
        // Throws if the operation's `dictionary` array is empty.
        return Backend.op(op).getJSONArray("dictionary").getJSONObject(0);
    }

    static JSONObject myNewestPost() throws Exception {
        // The first entry of user 1's profile items. The tests take it to be the newest post.
        return first("get_items&from_profile=1&user_id=1&curr_user_id=1");
    }

    static int myPostCount() throws Exception {
        // `no_of_post` is the server's count of user 1's posts, read fresh on each call.
        return first("search_user&from_profile=1&user_id=1&curr_user_id=1").getInt("no_of_post");
    }

    static byte[] download(String url) throws Exception {
        // `readAllBytes` on an `InputStream` needs Java 9 or later.
        return new URL(url).openStream().readAllBytes();
    }

    static int width(String url) throws Exception {
        // The served file is decoded so the test can check the width of what was actually
        // uploaded.
        byte[] image = download(url);
        return BitmapFactory.decodeByteArray(image, 0, image.length).getWidth();
    }

    // ---- the jobs ----

    @Test // J-SNAP
    public void snappedPhotoShowsCroppedAsThumbnail() throws Exception {
        // Snaps a photo, expects its cropped square as the thumbnail, then snaps a second after
        // Next and expects that one to replace the first.
        PostPhotoNewActivity post = openPostTab();
        Bitmap first = snap(post, 400, 300);
        assertEquals(View.VISIBLE, post.nextLayout.getVisibility());
        assertEquals(first, shown(post.thumbnail_image));
        assertEquals(60, first.getWidth()); // 400x300 sampled to 80x60, turned upright, cropped square

        post.txtNext.performClick();
        // A 200x240 frame is expected to end as a square 40 pixels high.
        Bitmap second = snap(post, 200, 240);
        assertEquals(second, shown(post.thumbnail_image));
        assertEquals(40, second.getHeight());

        // storage that can't be written: no crop screen, and the capture button works again
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempFile("full", ".img"));
        post.captureIcon.performClick();
        shadowOf(post.camera).invokeAutoFocusCallback(true, post.camera);
        // No crop screen starts, because the capture could not be saved.
        assertNull(shadowOf(post).getNextStartedActivity());
        assertTrue(post.captureIcon.isClickable());
    }

    @Test // J-CAMERA-CONTROLS: flash before there is a camera; the camera goes with the preview surface (the gallery
    // covers the screen) and comes back with it; leaving stops the orientation sensor
    public void postTabHoldsCameraAndSensorOnlyWhileShown() throws Exception {
        // An accelerometer is registered so the tab has an orientation sensor to listen to.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Flash is reported as available, so the flash control is active when it is tapped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.lnrPost).performClick();
        // The controller is kept so the tab can be paused, stopped and destroyed by hand at the
        // end.
        ActivityController<PostPhotoNewActivity> tab = Robolectric.buildActivity(PostPhotoNewActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        PostPhotoNewActivity post = tab.get();
        // Tapped while `post.camera` is still unset, before any camera info or surface exists.
        post.txtFlash.performClick();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        surface(post, true);
        Camera camera = post.camera;
        // Destroying the surface, as the gallery covering the screen would, must release the
        // camera that was just opened.
        surface(post, false);
        assertTrue(shadowOf(camera).isReleased());
        // A 300x200 gallery picture crops to its shorter side, giving 200.
        assertEquals(200, pick(post, post.galleryIcon, picture("wide.jpg", 300, 200)).getWidth());
        post.txtNext.performClick();
        // A new surface opens a new camera, which must be previewing.
        surface(post, true);
        assertTrue(shadowOf(post.camera).isPreviewing());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        post.icn_close.performClick();
        tab.pause().stop().destroy();
        // After close and destroy, no sensor listener may remain.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test // J-PICK-PHOTO
    public void pickedPhotoShowsCroppedAsThumbnail() throws Exception {
        PostPhotoNewActivity post = openPostTab();
        // The crop keeps the shorter side. A 300x200 picture gives 200 across, and 120x400 gives
        // 120 high.
        Bitmap wide = pick(post, post.galleryIcon, picture("wide.jpg", 300, 200));
        assertEquals(View.VISIBLE, post.nextLayout.getVisibility());
        assertEquals(wide, shown(post.thumbnail_image));
        assertEquals(200, wide.getWidth());

        post.txtNext.performClick();
        Bitmap tall = pick(post, post.galleryIcon, picture("tall.jpg", 120, 400));
        assertEquals(tall, shown(post.thumbnail_image));
        assertEquals(120, tall.getHeight());
    }

    @Test // J-ITEM-CAPTION
    public void eachPhotoCarriesItsCaptionToTheDescription() throws Exception {
        PostPhotoNewActivity post = openPostTab();
        snap(post, 400, 300);
        type(post.txtPost, "first one");
        post.txtNext.performClick();
        // After the first photo's Next, the tab asks for the second photo and clears the caption
        // field for it.
        assertEquals("Add The Second Photo", post.addPhoto.getText().toString());
        assertEquals(View.VISIBLE, post.frontLayout.getVisibility());
        assertEquals("", post.txtPost.getText().toString());

        pick(post, post.galleryIcon, picture("tall.jpg", 300, 500));
        type(post.txtPost, "second one");
        post.txtNext.performClick();
        Intent next = shadowOf(post).getNextStartedActivity();
        // Two photos make a "PHOTO" description, and each caption lands on its own side.
        assertEquals("PHOTO", next.getStringExtra("type"));
        PostDescription pd = open(PostDescription.class, next);
        assertEquals("first one", pd.etLeftCaption.getText().toString());
        assertEquals("second one", pd.etRightCaption.getText().toString());
    }

    @Test // J-PREVIEW
    public void thumbnailOpensThePreviewOfTheLastPhoto() throws Exception {
        PostPhotoNewActivity post = openPostTab();
        Bitmap first = snap(post, 400, 300);
        post.thumbnail_image.performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        // The "post" zoom mode shows the last photo with no edit button, and tapping the image
        // closes the preview.
        assertEquals("post", intent.getStringExtra("zoom"));
        ZoomImageActivity zoom = open(ZoomImageActivity.class, intent);
        assertEquals(first, shown(zoom.imageLayout));
        assertEquals(View.GONE, zoom.txtEdit.getVisibility());
        zoom.imageLayout.performClick();
        assertTrue(zoom.isFinishing());

        post.txtNext.performClick();
        Bitmap second = pick(post, post.galleryIcon, picture("tall.jpg", 300, 500));
        post.thumbnail_image.performClick();
        // After a second photo, the thumbnail previews that photo rather than the first.
        assertEquals(second, shown(open(ZoomImageActivity.class, shadowOf(post).getNextStartedActivity()).imageLayout));
    }

    @Test // J-POST-PHOTOS
    public void twoPhotoPostIsSavedAndShownFirstInTheFeed() throws Exception {
        // Counts are compared against this starting value, so posts left by other tests do not
        // matter.
        int count = myPostCount();
        // The hashtag and the mention are placed in the two captions. The test then expects both
        // to be found through the server.
        PostDescription pd = describePhotos("left #warm", "right @bob");
        type(pd.etPostQuestion, "Which one?");
        HomeActivity home = (HomeActivity) postAndGoHome(pd);

        JSONObject item = myNewestPost();
        // "1" marks a photo post here, while text posts read "2" and video posts "3".
        assertEquals("1", item.getString("item_type"));
        assertEquals("Which one?", item.getString("title"));
        assertEquals("left #warm", item.getString("image1_title"));
        assertEquals("right @bob", item.getString("image2_title"));
        // Each side's local path is kept as a `String` tag on its image view. The uploaded bytes
        // must equal that file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(new File((String) pd.ivLeftPhoto.getTag()).toPath()), download(item.getString("image1_url")));
        assertArrayEquals(Files.readAllBytes(new File((String) pd.ivRightPhoto.getTag()).toPath()), download(item.getString("image2_url")));
        assertEquals(item.getString("item_id"), first("search_by_hash&user_id=1&curr_user_id=1&hashtag=warm").getString("item_id"));
        // Mentioning bob in a caption notifies user 2.
        assertEquals("@alice has mentioned you in a post.", first("get_notifications&user_id=2").getString("msg"));
        assertEquals(count + 1, myPostCount());
        // The count stored in shared preferences is a string and is expected to follow the
        // server's count.
        assertEquals("" + (count + 1), LoginJsonParser.getUserFromSharedPreference().getNoOfPost());
        Home_fragment feed = (Home_fragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The feed loads asynchronously after the home screen opens.
        Backend.idleUntil(() -> !feed.itemList.isEmpty());
        assertEquals("Which one?", feed.itemList.get(0).getTitle());

        // A second post made in the same process must also be saved and counted.
        pd = describePhotos("left", "right");
        type(pd.etPostQuestion, "And now?");
        postAndGoHome(pd);
        assertEquals("And now?", myNewestPost().getString("title"));
        assertEquals(count + 2, myPostCount());
    }

    @Test // J-POST-TEXT
    public void textPostIsSavedAndCounted() throws Exception {
        int count = myPostCount();
        for (String question : new String[] {"Tea or coffee?", "Cats or dogs?"}) {
            PostDescription pd = describeText(openPostTab());
            type(pd.etPostQuestion, question);
            // The left title is the question's first word, so the test can tell each round's post
            // from the other.
            type(pd.etLeftCaption, question.split(" ")[0]);
            type(pd.etRightCaption, "the other");
            postAndGoHome(pd);
            JSONObject item = myNewestPost();
            // "2" marks a text post.
            assertEquals("2", item.getString("item_type"));
            assertEquals(question, item.getString("title"));
            assertEquals(question.split(" ")[0], item.getString("image1_title"));
        }
        assertEquals(count + 2, myPostCount());
        assertEquals("" + (count + 2), LoginJsonParser.getUserFromSharedPreference().getNoOfPost());
    }

    @Test // J-POST-TEXT, J-POST-PHOTOS: what the description screen refuses
    public void descriptionRefusesMissingQuestionTitlesOrImages() throws Exception {
        int count = myPostCount();
        PostDescription text = describeText(openPostTab());
        // The checks run in order: the question is checked first, then the titles, and each
        // failure shows an alert.
        text.icn_Post.performClick();
        assertEquals("Alert: Please add the caption text to post", dialog());
        type(text.etPostQuestion, "Why?");
        type(text.etLeftCaption, "because");
        text.icn_Post.performClick();
        assertEquals("Alert: Please add all Titles to Post", dialog());

        // A "PHOTO" description opened with no images; an explicit intent satisfies `open`'s
        // component check.
        PostDescription photos = open(PostDescription.class, new Intent(openPostTab(), PostDescription.class).putExtra("type", "PHOTO"));
        photos.icn_Post.performClick();
        assertEquals("Alert: Please add the caption text to post", dialog());
        type(photos.etPostQuestion, "Which?");
        photos.icn_Post.performClick();
        assertEquals("Alert: Please select both images", dialog());
        // Neither screen may finish and no post may be saved.
        assertFalse(text.isFinishing() || photos.isFinishing());
        assertEquals(count, myPostCount());
    }

    static ZoomImageActivity zoomAndEdit(PostDescription pd, View side) {
        // Tapping a side opens its zoom screen. Edit then shows a dialog offering Camera and
        // Gallery.
        side.performClick();
        ZoomImageActivity zoom = open(ZoomImageActivity.class, shadowOf(pd).getNextStartedActivity());
        zoom.txtEdit.performClick();
        return zoom;
    }

    @Test // J-REPLACE
    public void replacedSidesAreTheOnesUploaded() throws Exception {
        PostDescription pd = describePhotos("left", "right");
        ZoomImageActivity zoom = zoomAndEdit(pd, pd.ivLeftPhoto);
        // 160x160 is already square, so the crop keeps all 160 pixels. The new photo must show in
        // both the zoom screen and the description.
        Bitmap left = capture(zoom, choice("Camera"), 160, 160);
        assertEquals(left, shown(zoom.imageLayout));
        assertEquals(left, shown(pd.ivLeftPhoto));

        zoom = zoomAndEdit(pd, pd.ivRightPhoto);
        Bitmap right = pick(zoom, choice("Gallery"), picture("small.jpg", 90, 90));
        assertEquals(right, shown(pd.ivRightPhoto));

        type(pd.etPostQuestion, "Replaced?");
        postAndGoHome(pd);
        // The uploads must be the replacements, with widths 160 and 90, not the photos chosen
        // first.
        assertEquals(160, width(myNewestPost().getString("image1_url")));
        assertEquals(90, width(myNewestPost().getString("image2_url")));
    }

    @Test // J-REPLACE: a camera photo is turned as its EXIF orientation says, and only then
    public void replacingCameraPhotoIsTurnedAsItsExifSays() throws Exception {
        PostDescription pd = describePhotos("left", "right");
        // The same left side is replaced twice, first with a NORMAL tag and then with ROTATE_90.
        for (int orientation : new int[] {ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90}) {
            ZoomImageActivity zoom = zoomAndEdit(pd, pd.ivLeftPhoto);
            choice("Camera").performClick();
            Intent camera = shadowOf(zoom).getNextStartedActivity();
            orientation(picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 160, 120).getPath(), orientation);
            shadowOf(zoom).receiveResult(camera, Activity.RESULT_OK, null);
            // The file handed toward the crop screen is read before any crop. `peek` leaves that
            // start in place.
            Bitmap upright = BitmapFactory.decodeFile(shadowOf(zoom).peekNextStartedActivity().getData().getPath());
            // A 160x120 shot stays 160 wide when NORMAL. With ROTATE_90 its sides swap, giving
            // 120.
            assertEquals(orientation == ExifInterface.ORIENTATION_NORMAL ? 160 : 120, upright.getWidth());
        }
    }

    /** A video of ms milliseconds at the path (a recorder's output) or under that name in the storage root (the gallery's), with what the media framework reads from it. */
    static Uri video(String name, long ms) throws Exception {
        // The file is empty; what matters is the metadata that the shadow retriever serves for it.
        File file = name.startsWith("/") ? new File(name) : new File(Environment.getExternalStorageDirectory(), name);
        file.createNewFile();
        Uri uri = Uri.fromFile(file);
        String path = file.getPath();
        // The duration is registered under both the `Uri` data source and the plain path, so it is
        // found either way it is read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        // The frame sits at `ms * 500` microseconds, which is half the clip. For 5000 ms it is at
        // 2,500,000 µs, or 2.5 s.
        ShadowMediaMetadataRetriever.addFrame(path, ms * 500, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        return uri;
    }

    static void chooseVideo(Activity from, View button, Uri video) {
        button.performClick();
        // Whatever activity the button started is answered at once with the video's `Uri`.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(video));
    }

    @Test // J-REPLACE: a video side is replaced only by one of at most 10 s
    public void replacingWithALongVideoIsRefused() throws Exception {
        PostPhotoNewActivity post = openPostTab();
        // Switches the tab to video mode before both gallery videos are chosen.
        post.videoIcon.performClick();
        chooseVideo(post, post.galleryIcon, video("one.mp4", 5000));
        post.txtNext.performClick();
        chooseVideo(post, post.galleryIcon, video("two.mp4", 5000));
        post.txtNext.performClick();
        PostDescription pd = open(PostDescription.class, shadowOf(post).getNextStartedActivity());
        ZoomImageActivity zoom = zoomAndEdit(pd, pd.ivLeftPhoto);
        // For a video side, the edit dialog is titled "Re-Record".
        assertEquals("Re-Record", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.toptitleis)).getText().toString());
        // A 12000 ms clip is over the 10 s limit. It is refused with a toast, and the side keeps
        // one.mp4.
        chooseVideo(zoom, choice("Gallery"), video("long.mp4", 12000));
        assertEquals("You cannot select video of more than 10 seconds.", ShadowToast.getTextOfLatestToast());
        // For video sides the tag is a `String` array, with the file path at index 1.
        assertTrue(((String[]) pd.ivLeftPhoto.getTag())[1].endsWith("one.mp4"));

        // 9000 ms is within the limit, so short.mp4 replaces one.mp4.
        chooseVideo(zoom, choice("Gallery"), video("short.mp4", 9000));
        assertTrue(((String[]) pd.ivLeftPhoto.getTag())[1].endsWith("short.mp4"));
    }

    @Test // J-POST-CANCEL
    public void leavingPostingClosesTheScreenOrGoesBack() throws Exception {
        // Both the close icon and the back text must finish the tab.
        for (int id : new int[] {R.id.icn_close, R.id.txtBack}) {
            PostPhotoNewActivity post = openPostTab();
            post.findViewById(id).performClick();
            assertTrue(post.isFinishing());
        }
        PostDescription pd = describeText(openPostTab());
        type(pd.etPostQuestion, "never mind ");
        Thread.sleep(700); // the mention lookup runs after a pause in typing, and a space hides the list
        shadowOf(Looper.getMainLooper()).idle();
        // The back button is visible once the mention list is hidden.
        assertEquals(View.VISIBLE, pd.txtBack.getVisibility());
        pd.txtBack.performClick();
        assertTrue(pd.isFinishing());
        // Back from the description reopens the Post tab.
        open(PostPhotoNewActivity.class, shadowOf(pd).getNextStartedActivity());
    }

    @Test // J-MENTION
    public void mentionSuggestionsComeFromTheServerAndNotifyOnPost() throws Exception {
        PostDescription pd = describeText(openPostTab());
        ListView list = pd.findViewById(R.id.lv_mention_list);
        // Each case pairs a partial mention with the full text expected after its suggestion is
        // chosen. The chosen name replaces the partial one and is followed by a space.
        String[][] cases = {{"Who wins, @b", "Who wins, @bob "}, {"@ca", "@carol "}};
        EditText[] fields = {pd.etPostQuestion, pd.etLeftCaption};
        for (int i = 0; i < 2; i++) {
            type(fields[i], cases[i][0]);
            // Suggestions arrive from the server after a delay. The list must show exactly one
            // match.
            Backend.idleUntil(() -> list.getVisibility() == View.VISIBLE);
            assertEquals(1, list.getAdapter().getCount());
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertEquals(cases[i][1], fields[i].getText().toString());
        }
        type(pd.etRightCaption, "nobody");
        postAndGoHome(pd);
        // Both mentioned users are notified: carol is user 3 and bob is user 2. The item id must
        // be the one just posted.
        assertEquals("@alice has mentioned you in a post.", first("get_notifications&user_id=3").getString("msg"));
        assertEquals(myNewestPost().getString("item_id"), first("get_notifications&user_id=2").getString("item_id"));
    }

    static View postButton(PostPhotoActivity old) {
        // The Post button sits in the action bar's custom view, not in the content view.
        return old.getSupportActionBar().getCustomView().findViewById(R.id.tvRight);
    }

    static void postOld(PostPhotoActivity old) throws Exception {
        postButton(old).performClick();
        // Posting is asynchronous, so the helper waits for the screen to finish and then expects
        // the home screen to be started.
        Backend.idleUntil(old::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // J-OLD-POST (nothing starts this screen: opened as it stands)
    public void oldPostScreenPostsTextAndPhotos() throws Exception {
        // Chat mode with a question and two titles produces a text post, "2".
        PostPhotoActivity old = Robolectric.buildActivity(PostPhotoActivity.class).setup().get();
        old.findViewById(R.id.btnChat).performClick();
        type(old.findViewById(R.id.etChatQuestion), "Old or new?");
        type(old.findViewById(R.id.etChatLeftCaption), "old");
        type(old.findViewById(R.id.etChatRightCaption), "new");
        postOld(old);
        assertEquals("2", myNewestPost().getString("item_type"));
        assertEquals("Old or new?", myNewestPost().getString("title"));

        old = Robolectric.buildActivity(PostPhotoActivity.class).setup().get();
        old.findViewById(R.id.ivLeftPhoto).performClick();
        choice("Camera").performClick();
        Intent camera = shadowOf(old).getNextStartedActivity();
        String shot = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // 180x140 pixels tagged ROTATE_90 are read upright as 140x180, which is why the bitmap's
        // height is 180 before any crop.
        picture(shot, 180, 140);
        orientation(shot, ExifInterface.ORIENTATION_ROTATE_90); // taken upright: stored sideways, and marked so
        shadowOf(old).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(180, Constantdata.bitmapFile.getHeight());
        crop(old);
        Thread.sleep(1000); // the user takes a moment: the crop screen names its files by the second
        old.findViewById(R.id.ivRightPhoto).performClick();
        pick(old, choice("Gallery"), picture("right.jpg", 100, 100));
        type(old.findViewById(R.id.etPostQuestion), "Left or right?");
        postOld(old);
        JSONObject item = myNewestPost();
        assertEquals("1", item.getString("item_type"));
        // The upright 140x180 crops to a 140 square. The 100x100 gallery picture stays 100.
        assertEquals(140, width(item.getString("image1_url")));
        assertEquals(100, width(item.getString("image2_url")));
    }

    @Test // J-OLD-POST: its checks; a type switch drops the chosen photos or videos
    public void oldPostScreenRefusesMissingParts() throws Exception {
        int count = myPostCount();
        PostPhotoActivity old = Robolectric.buildActivity(PostPhotoActivity.class).setup().get();
        // The first tap on the video type shows a hint. A second tap shows no new dialog, so the
        // latest dialog is still the same instance.
        old.findViewById(R.id.btnVideo).performClick();
        assertEquals("Alert: Record a video for 6 seconds", dialog());
        Dialog said = ShadowDialog.getLatestDialog();
        old.findViewById(R.id.btnVideo).performClick();
        assertEquals(said, ShadowDialog.getLatestDialog());

        old.findViewById(R.id.btnChat).performClick();
        postButton(old).performClick();
        // In chat mode the question is checked before the titles.
        assertEquals("Alert: Please add Question to Post", dialog());
        type(old.findViewById(R.id.etChatQuestion), "Q");
        postButton(old).performClick();
        assertEquals("Alert: Please add all Titles to Post", dialog());

        old.findViewById(R.id.btnPhoto).performClick();
        postButton(old).performClick();
        assertEquals("Alert: Please add Question to Post", dialog());
        EditText question = old.findViewById(R.id.etPostQuestion);
        type(question, "Q");
        // The keyboard's Done action on the question field is sent before the sides are picked.
        question.onEditorAction(EditorInfo.IME_ACTION_DONE);
        for (int side : new int[] {R.id.ivLeftPhoto, R.id.ivRightPhoto}) {
            old.findViewById(side).performClick();
            pick(old, choice("Gallery"), picture("side.jpg", 100, 100));
        }
        // Switching to video drops both picked photos, so posting asks for both images again.
        old.findViewById(R.id.btnVideo).performClick();
        postButton(old).performClick();
        assertEquals("Alert: Please select both images", dialog());
        for (int side : new int[] {R.id.ivLeftPhoto, R.id.ivRightPhoto}) {
            record(old, side, Activity.RESULT_OK);
        }
        // Switching back to photo drops both recorded videos in the same way.
        old.findViewById(R.id.btnPhoto).performClick();
        postButton(old).performClick();
        assertEquals("Alert: Please select both images", dialog());
        assertFalse(old.isFinishing());
        // No refused post reaches the server.
        assertEquals(count, myPostCount());
    }

    /** The old screen's video Capture: with a camera app present, VideoRecorder records a 3 s clip where it is told, or is cancelled. */
    static void record(PostPhotoActivity old, int side, int result) throws Exception {
        PackageManager pm = old.getPackageManager();
        // Reporting a camera and registering an app that answers `ACTION_VIDEO_CAPTURE` lets the
        // video capture intent resolve to a handler. `addActivityIfNotPresent` keeps repeated
        // calls harmless.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName app = new ComponentName("camera.example", "camera.example.Video");
        shadowOf(pm).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(app, filter);
        old.findViewById(side).performClick();
        choice("Capture").performClick();
        Intent recorder = shadowOf(old).getNextStartedActivity();
        // The Capture choice starts the app's own `VideoRecorder`, which receives the output path
        // as a `String` extra.
        assertEquals(VideoRecorder.class.getName(), recorder.getComponent().getClassName());
        if (result == Activity.RESULT_OK) {
            // Only a successful recording writes its 3 s clip. A cancelled one leaves nothing at
            // the path.
            video(recorder.getStringExtra(MediaStore.EXTRA_OUTPUT), 3000);
        }
        shadowOf(old).receiveResult(recorder, result, null);
    }

    @Test // J-OLD-POST with videos: a cancelled capture leaves the other side's files; a file gone at Post ends the dialog
    public void oldPostScreenPostsTwoVideos() throws Exception {
        PostPhotoActivity old = Robolectric.buildActivity(PostPhotoActivity.class).setup().get();
        old.findViewById(R.id.btnVideo).performClick();
        type(old.findViewById(R.id.etPostQuestion), "Which clip?");
        record(old, R.id.ivLeftPhoto, Activity.RESULT_OK);
        // A cancelled capture on the right must leave the left side's recording in place.
        record(old, R.id.ivRightPhoto, Activity.RESULT_CANCELED);
        record(old, R.id.ivRightPhoto, Activity.RESULT_OK);
        // The right side's file is removed just before Post, so the upload dialog is expected to
        // close at once.
        new File(((String[]) old.findViewById(R.id.ivRightPhoto).getTag())[1]).delete();
        postButton(old).performClick();
        // The dialog is ended, not left showing, and the screen stays open for another recording.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        record(old, R.id.ivRightPhoto, Activity.RESULT_OK);
        postButton(old).performClick();
        Dialog uploading = ShadowDialog.getLatestDialog();
        // Waits for the upload dialog to close before reading back the post, which must be a video
        // post, "3".
        Backend.idleUntil(() -> !uploading.isShowing());
        assertEquals("3", myNewestPost().getString("item_type"));
        assertEquals("Which clip?", myNewestPost().getString("title"));
    }

    @Test // J-CROP: a path (gallery), a file Uri (camera: J-SNAP) or a web image's URL
    public void cropCutsTheSquareOfAPathOrAWebImage() throws Exception {
        PostPhotoNewActivity post = openPostTab();
        // A 300x200 gallery picture crops to 200 wide, and the square written to
        // `Constantdata.imagefile` is 200 high.
        assertEquals(200, pick(post, post.galleryIcon, picture("wide.jpg", 300, 200)).getWidth());
        assertEquals(200, BitmapFactory.decodeFile(Constantdata.imagefile.getPath()).getHeight());

        File web = new File(picture("web.jpg", 120, 180).getPath());
        // Posts a 120x180 picture as user 2 through the app's own upload helper, using the same
        // file for both image slots, so that the server holds a web image.
        Utility.postDataWithParametersAndFiles(Backend.SERVICE + "save_item&user_id=2&item_type=1&title=web", null,
                new String[] {web.getPath(), web.getPath()}, new String[] {"image1", "image2"}, new String[] {"image/jpeg", "image/jpeg"}, 0);
        post.txtNext.performClick();
        // Cropping from the served image's URL, fetched over HTTP, must give the shorter side:
        // 120.
        post.setCropValue(first("get_items&from_profile=1&user_id=2&curr_user_id=1").getString("image1_url"));
        Bitmap square = crop(post);
        assertEquals(120, square.getHeight());
        assertEquals(square, shown(post.thumbnail_image));
    }

    @Test // J-CROP: an image that does not load
    public void cropOfNothingSaysSo() {
        // No image loads from this URL, so the crop has nothing to cut.
        Uri missing = Uri.parse("http://www.photoapp.example/uploads/none.jpg");
        CropActivity_new crop = Robolectric.buildActivity(CropActivity_new.class, new Intent().setData(missing)).setup().get();
        crop.findViewById(R.id.crop_btn).performClick();
        assertEquals("Image not crop successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test // J-SQUARE-CROP (nothing starts this screen: opened as a caller would, with a picture's path)
    public void squareCropReturnsTheSquare() throws Exception {
        // Each size is cropped to a square with the shorter side, so 300x200 gives 200 and 150x400
        // gives 150.
        for (int[] size : new int[][] {{300, 200}, {150, 400}}) {
            Intent intent = new Intent().setData(picture("photo.jpg", size[0], size[1]));
            CropActivity_new_one crop = Robolectric.buildActivity(CropActivity_new_one.class, intent).setup().get();
            crop.findViewById(R.id.crop_btn).performClick();
            assertTrue(crop.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
            // The square is read back from the `Constantdata.imagefile` path, which each run
            // overwrites.
            Bitmap square = BitmapFactory.decodeFile(Constantdata.imagefile.getPath());
            assertEquals(Math.min(size[0], size[1]), square.getWidth());
            assertEquals(Math.min(size[0], size[1]), square.getHeight());
        }
    }
}
