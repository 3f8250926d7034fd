/*
 * Drives video recording, gallery picks, trimming, re-encoding and posting. Real clips are built
 * with ffmpeg and checked with ffprobe as external processes. Two shadows stand in for parts of
 * the platform. HostMedia answers metadata queries from the file's real length and size.
 * HostRecorder copies a chosen clip into the recorder's output when recording stops. Each test
 * opens the post screen through the bottom bar, acts on its views or calls it directly, and reads
 * the static PostPhotoNewActivity.img_bitphoto list to see which videos were kept. waitFor
 * advances the main looper's clock while waiting on real time, so timers and background re-encodes
 * can finish.
 */
package com.tordenor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.Bitmap_img;
import com.tordenor.utility.Constantdata;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J-RECORD, J-PICK-VIDEO, J-TRIM, J-POST-VIDEOS. The host's part: the camera surface is created, the
 * recorder writes a clip made with ffmpeg, media metadata is read from the file with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoJobsTest.HostMedia.class, VideoJobsTest.HostRecorder.class})
public class VideoJobsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void login() throws Exception {
        Backend.startProcess();
        // Each test runs as a logged-in user in a new process, because the post screen and the
        // upload need a current user.
        Backend.login("alice");
    }

    /** The host's media framework: metadata and frames of the real file, read with ffprobe. */
    @Implements(MediaMetadataRetriever.class)
    public static class HostMedia {
        /**
         * The keys width, height and duration are filled from ffprobe output for the last file
         * set. A file without a video stream has no width or height entry.
         */
        private final Map<String, String> info = new HashMap<>();

        @Implementation
        protected void setDataSource(String path) throws Exception {
            // The output lines look like "width=320", "height=240" and "duration=2.000000".
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration", "-of", "default=nw=1", path).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = out.readLine()) != null; ) {
                String[] kv = line.split("=");
                // Duration arrives in seconds and is stored in rounded milliseconds: "2.000000"
                // becomes "2000", the form the platform's duration key returns.
                info.put(kv[0], kv[0].equals("duration") ? "" + Math.round(Double.parseDouble(kv[1]) * 1000) : kv[1]);
            }
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri) throws Exception {
            // Only the URI's path is used, so this works only for file-style URIs.
            setDataSource(uri.getPath());
        }

        @Implementation
        protected String extractMetadata(int key) {
            // Any key other than duration and width is answered with the height.
            return info.get(key == MediaMetadataRetriever.METADATA_KEY_DURATION ? "duration"
                    : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? "width" : "height");
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            // The frame is a blank bitmap of the video's size. For a file with no picture the size
            // is missing, so parseInt fails with NumberFormatException.
            return Bitmap.createBitmap(Integer.parseInt(info.get("width")), Integer.parseInt(info.get("height")),
                    Bitmap.Config.ARGB_8888);
        }
    }

    /** The host's recorder: as Android's, it writes the clip the test chose when recording stops. */
    @Implements(MediaRecorder.class)
    public static class HostRecorder extends ShadowMediaRecorder {
        /**
         * The clip is shared by all recorders and must be set before recording stops. If it is
         * not, copying fails and the test ends with an AssertionError.
         */
        static File clip;

        @Implementation
        @Override
        protected void stop() {
            // The shadow's own stop runs first, and only then is the output path written, as a
            // real recording would be.
            super.stop();
            try {
                // REPLACE_EXISTING lets a second recording to the same output path overwrite the
                // first.
                Files.copy(clip.toPath(), new File(getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A file made once by ffmpeg from a lavfi source, e.g. "testsrc=size=320x240", and output options. */
    static File ffmpeg(String name, String source, String... options) throws Exception {
        // Files are kept in the temp directory by name, and an existing file is reused without
        // running ffmpeg again. So a name must always stand for the same source and options.
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi", "-i", source));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        // The || short-circuits, so ffmpeg runs only when the file is missing, and a non-zero exit
        // fails the test.
        assertTrue(file.exists() || new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
        return file;
    }

    /** A 320x240 test video of the given length. */
    static File clip(int seconds) throws Exception {
        // The name carries the length, so clip(3) is always "clip3s.mp4" and repeated calls with
        // the same length reuse the same file.
        return ffmpeg("clip" + seconds + "s.mp4", "testsrc=size=320x240:rate=25", "-t", "" + seconds, "-pix_fmt", "yuv420p");
    }

    /** Idles the main looper, moving its clock on, until the condition holds. */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline is in real time, while the looper's clock moves on 50 ms per loop. This way
        // posted timers fire and background work gets real time between loops.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The 20 ms sleep gives background threads real time to run between looper steps. Each
            // loop still adds 50 ms to the screen's clock, so reaching "00:03" takes about 60
            // loops.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A video's real length in ms (or another key), as the host's media framework reads it. */
    static int meta(File video, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getPath());
        // The value comes from HostMedia, which reads the file with ffprobe.
        return Integer.parseInt(retriever.extractMetadata(key));
    }

    /** The number of sound channels of a video, "" when it has no sound, read with ffprobe. */
    static String channels(String path) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=channels",
                "-of", "csv=p=0", path).start();
        // csv=p=0 prints only the channel counts. A file with no audio stream prints nothing,
        // which trims to "".
        return new String(probe.getInputStream().readAllBytes()).trim();
    }

    /** The first view under root of the given type (and text, unless null). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // When text is given, the view is cast to TextView to compare, so the text form is only
        // for TextView types.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // The search is depth-first in child order and returns the first match.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent is taken from the started list, so each call builds the screen from the next
        // pending start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The host creates the camera preview's surface. */
    static void surfaceCreated(SurfaceView view) {
        // The callback list is copied before the loop, so callbacks that add or remove holders
        // during surfaceCreated do not disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** The post tab, as the bottom bar opens it, with its camera surface created. */
    static PostPhotoNewActivity openPostScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The click only queues the intent. The activity is built later in next, so the camera
        // data registered below is in place before the post screen is created.
        click(home, R.id.lnrPost);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Camera 0 gets facing 0 and orientation 90, camera 1 gets facing 1 and orientation
            // 270, which gives the screen two cameras to enumerate.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // A high-quality camcorder profile is registered for camera 0, so a lookup of that profile
        // finds one.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480,
                        3, 96000, 44100, 1));
        PostPhotoNewActivity post = next(home, PostPhotoNewActivity.class);
        surfaceCreated(post.findViewById(R.id.surfaceView));
        return post;
    }

    /** galleryIcon in video mode: the chooser "Select Video" (request 4) answers with the clip. */
    static void pickVideo(PostPhotoNewActivity post, File clip) {
        click(post, R.id.galleryIcon);
        // The chooser is checked through the list of starts made for a result, which keeps its
        // request code.
        ShadowActivity.IntentForResult chooser = shadowOf(post).getNextStartedActivityForResult();
        assertEquals("Select Video", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(4, chooser.requestCode);
        // The same chooser start is also removed from the plain started list, so a later next
        // reads the following screen instead.
        shadowOf(post).getNextStartedActivity();
        // receiveResult delivers RESULT_OK with the clip's file URI as if the chooser had answered
        // request 4.
        shadowOf(post).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
    }

    /** Next after two items, then icn_Post on PostDescription: returns the new post. */
    static JSONObject post(PostPhotoNewActivity screen, String question) throws Exception {
        click(screen, R.id.txtNext);
        PostDescription description = next(screen, PostDescription.class);
        ((EditText) description.findViewById(R.id.etPostQuestion)).setText(question);
        // The user's post count is read before posting so the test can check that it grew by one
        // afterwards.
        int posts = Integer.parseInt(LoginJsonParser.getUserFromSharedPreference().getNoOfPost());
        click(description, R.id.icn_Post);
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uploading ...", shadowOf(progress).getMessage().toString());
        // The upload runs in the background. The 10-second wait lets it end and return to
        // HomeActivity, and the progress dialog must be closed by then.
        waitFor(() -> shadowOf(description).peekNextStartedActivity() != null, 10);
        assertEquals(HomeActivity.class.getName(), shadowOf(description).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!progress.isShowing());
        assertEquals(posts + 1, Integer.parseInt(LoginJsonParser.getUserFromSharedPreference().getNoOfPost()));
        // The new post is found among the user's profile items by its question text. If none
        // matches, the test fails.
        JSONArray items = Backend.op("get_items&user_id=1&curr_user_id=1&from_profile=1").getJSONArray("dictionary");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("title").equals(question)) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no post " + question);
    }

    /** The posted item is a video post of the two files (video1, video2), with the two thumbnails. */
    static void assertVideoPost(JSONObject item, File video1, File video2) throws Exception {
        // Item type "3" marks a video post.
        assertEquals("3", item.getString("item_type"));
        String[] keys = {"image1_url", "image2_url", "thumb1", "thumb2"};
        long[] sizes = {video1.length(), video2.length(), 1, 1};
        // The two video URLs must serve exactly the original file sizes, which shows the files
        // were uploaded unchanged. The thumbnails only need to be non-empty.
        for (int i = 0; i < 4; i++) {
            long size = new URL(item.getString(keys[i])).openConnection().getContentLengthLong();
            assertTrue(keys[i], i < 2 ? size == sizes[i] : size > 0);
        }
    }

    @Test // J-PICK-VIDEO, J-POST-VIDEOS
    public void pickTwoGalleryVideosAndPostThem() throws Exception {
        PostPhotoNewActivity post = openPostScreen();
        click(post, R.id.videoIcon);
        // A 2-second clip is under the 10-second limit, so it is taken as the first item.
        pickVideo(post, clip(2));
        assertTrue(visible(post, R.id.thumbnail) && visible(post, R.id.centerVideoIcon) && visible(post, R.id.nextLayout));
        click(post, R.id.txtNext);
        // After Next the prompt changes, which shows the screen now waits for the second item.
        assertEquals("Add The Second Video", text(post, R.id.addPhoto));
        pickVideo(post, clip(4));
        assertTrue(visible(post, R.id.thumbnail) && visible(post, R.id.nextLayout));
        assertVideoPost(post(post, "Which dive?"), clip(2), clip(4));
    }

    @Test // J-RECORD, J-POST-VIDEOS
    public void recordTwoVideosStoppedByTapAndAtTenSecondsAndPostThem() throws Exception {
        PostPhotoNewActivity post = openPostScreen();
        click(post, R.id.videoIcon);
        // The recorder will write this 3-second clip when recording stops.
        HostRecorder.clip = clip(3);
        click(post, R.id.captureIcon);
        // The timer counts on the looper clock, so waitFor's 50 ms steps drive it to "00:03"
        // before the second tap stops the recording.
        waitFor(() -> text(post, R.id.txtTimer).equals("00:03"), 5);
        click(post, R.id.captureIcon);
        assertTrue(visible(post, R.id.thumbnail) && visible(post, R.id.centerVideoIcon) && visible(post, R.id.nextLayout));
        // The first recording's file path is kept so the test can check it in the preview and in
        // the post.
        File first = new File(PostPhotoNewActivity.img_bitphoto.get(0).getVideoPath());

        // the preview plays the recording
        click(post, R.id.thumbnail);
        ZoomImageActivity preview = next(post, ZoomImageActivity.class);
        ShadowVideoView player = shadowOf((VideoView) preview.findViewById(R.id.videoLayout));
        assertEquals(first.getPath(), player.getVideoURIString());
        // The preview must be set to this recording's path and already playing.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        click(post, R.id.txtNext);
        // The second recording is never stopped by a tap. It must end itself when the timer
        // reaches "00:10" and then add a second item.
        HostRecorder.clip = clip(10);
        click(post, R.id.captureIcon);
        waitFor(() -> text(post, R.id.txtTimer).equals("00:10"), 12);
        waitFor(() -> PostPhotoNewActivity.img_bitphoto.size() == 2, 3);
        // Once recording ends by itself the timer is hidden and the thumbnail is shown.
        assertTrue(visible(post, R.id.thumbnail) && !visible(post, R.id.txtTimer));
        File second = new File(PostPhotoNewActivity.img_bitphoto.get(1).getVideoPath());
        assertVideoPost(post(post, "Which jump?"), first, second);
    }

    @Test // J-PICK-VIDEO check; after a recording the gallery still opens (S-18)
    public void galleryVideoOverTenSecondsIsRefused() throws Exception {
        PostPhotoNewActivity post = openPostScreen();
        click(post, R.id.videoIcon);
        HostRecorder.clip = clip(2);
        // Two taps in a row make a short recording, which becomes the one kept item. The gallery
        // must still open after it.
        click(post, R.id.captureIcon);
        click(post, R.id.captureIcon);
        click(post, R.id.txtNext);
        // An 11-second clip is over the 10-second limit, so it is refused with a toast, the list
        // keeps one item and no thumbnail is shown.
        pickVideo(post, clip(11));
        assertEquals("You cannot select video of more than 10 seconds.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PostPhotoNewActivity.img_bitphoto.size());
        assertTrue(!visible(post, R.id.thumbnail));
    }

    @Test // J-PICK-VIDEO of a sound recording (no picture for a thumbnail); J-POST-VIDEOS of it ends its dialog
    public void videoWithoutPictureIsTakenAndItsPostEndsTheDialog() throws Exception {
        PostPhotoNewActivity post = openPostScreen();
        click(post, R.id.videoIcon);
        pickVideo(post, clip(2));
        click(post, R.id.txtNext);
        // This file holds only a sine tone and no video stream, so HostMedia has no size for a
        // thumbnail. The pick must still enable Next.
        pickVideo(post, ffmpeg("sound2s.mp4", "sine=duration=2"));
        assertTrue(visible(post, R.id.nextLayout));
        click(post, R.id.txtNext);
        PostDescription description = next(post, PostDescription.class);
        ((EditText) description.findViewById(R.id.etPostQuestion)).setText("Which sound?");
        click(description, R.id.icn_Post);
        // The upload ends with the dialog closed and the description screen still open, not
        // finishing toward HomeActivity.
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing() && !description.isFinishing());
    }

    @Test // the post screen's re-encode (nothing calls compressVideo: called as a caller would)
    public void reencodeGivesStereoSoundAndAFailureEndsTheDialog() throws Exception {
        PostPhotoNewActivity post = openPostScreen();
        click(post, R.id.videoIcon);
        // The first call re-encodes a file that does not exist, so it must fail and close its
        // progress dialog.
        post.compressVideo(Uri.parse("/gone.mp4"), new Bitmap_img());
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !progress.isShowing(), 20);
        // The output gets a 25 fps test picture and a sine tone as a second input. The default
        // sine stream has one channel.
        File mono = ffmpeg("mono2s.mp4", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=2", "-t", "2", "-pix_fmt", "yuv420p");
        post.compressVideo(Uri.parse(mono.getPath()), new Bitmap_img());
        waitFor(() -> PostPhotoNewActivity.img_bitphoto.size() == 1, 20);
        // The mono input must come out of the re-encode with 2 channels.
        assertEquals("2", channels(PostPhotoNewActivity.img_bitphoto.get(0).getVideoPath()));
    }

    /** TrimmerActivity on a video (nothing in the app opens it): the host's player is ready with its real length. */
    static TrimmerActivity openTrimmer(File video) {
        // The intent names the class and carries the video path. The "zoom" extra is set to
        // "post".
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.tordenor", TrimmerActivity.class.getName())
                .putExtra(Constantdata.EXTRA_VIDEO_PATH, video.getPath()).putExtra("zoom", "post");
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, intent).setup().get();
        VideoView player = find(trimmer.findViewById(R.id.timeLine), VideoView.class, null);
        assertEquals(video.getPath(), shadowOf(player).getVideoURIString());
        // Shadow players report no length of their own, so the file's real duration is set before
        // the player is marked ready.
        shadowOf(player).setDuration(meta(video, MediaMetadataRetriever.METADATA_KEY_DURATION));
        return trimmer;
    }

    static void prepared(TrimmerActivity trimmer) {
        VideoView player = find(trimmer.findViewById(R.id.timeLine), VideoView.class, null);
        // The prepared callback is fired with a null player, so the listener must not need the
        // player argument.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
    }

    @Test // J-TRIM
    public void trimToTenSecondsReencodesAndHandsTheVideoBack() throws Exception {
        PostPhotoNewActivity post = openPostScreen();
        click(post, R.id.videoIcon);
        // Each case pairs a source length in seconds with the expected output in ms: 14 s is cut
        // to 10000 ms, and 6 s stays 6000 ms.
        int[][] cases = {{14, 10000}, {6, 6000}};
        // the second with a mono sound track, which comes out in 2 channels
        File[] videos = {clip(14), ffmpeg("sound6s.mp4", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine",
                "-t", "6", "-pix_fmt", "yuv420p")};
        // The 14-second clip has no audio, so ffprobe prints "". The mono tone must come out as
        // "2" channels.
        String[] channels = {"", "2"};
        for (int i = 0; i < cases.length; i++) {
            TrimmerActivity trimmer = openTrimmer(videos[i]);
            prepared(trimmer);
            find(trimmer.findViewById(R.id.timeLine), Button.class, "Save").performClick();
            ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Trimming your video...", shadowOf(progress).getMessage().toString());
            // The re-encode runs in the background, and the trimmer finishes when it is done. The
            // 20-second wait covers that time.
            waitFor(trimmer::isFinishing, 20);
            assertTrue(!progress.isShowing());
            assertTrue(visible(post, R.id.thumbnail) && visible(post, R.id.centerVideoIcon));
            File video = new File(PostPhotoNewActivity.img_bitphoto.get(i).getVideoPath());
            assertTrue(video.getPath(), video.getParent().endsWith("/FFMPEG_VIDEO"));
            // Integer arguments widen to the double form of assertEquals, so 200 is a tolerance in
            // ms. For example, 9880 passes for 10000.
            assertEquals(cases[i][1], meta(video, MediaMetadataRetriever.METADATA_KEY_DURATION), 200);
            // The source clips are 320 wide, so a width of 300 shows that the output was
            // re-encoded, not copied.
            assertEquals(300, meta(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            assertEquals(channels[i], channels(video.getPath()));
            // Next moves the post screen to its second slot, so the second case's result lands at
            // index 1.
            click(post, R.id.txtNext);
        }
    }

    @Test // J-TRIM errors: a toast; a failed re-encode closes the dialog
    public void trimErrorsShowAToastOrCloseTheDialog() throws Exception {
        openPostScreen().findViewById(R.id.videoIcon).performClick();
        TrimmerActivity trimmer = openTrimmer(clip(4));
        Button save = find(trimmer.findViewById(R.id.timeLine), Button.class, "Save");
        // The player has not been prepared yet, so Save must only show the not-ready toast.
        save.performClick();
        assertEquals("The video is not ready yet", ShadowToast.getTextOfLatestToast());

        // the output folder cannot be made: ffmpeg fails
        Files.write(new File(Environment.getExternalStorageDirectory(), "FFMPEG_VIDEO").toPath(), new byte[1]);
        prepared(trimmer);
        save.performClick();
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog opens first and then must close when the re-encode fails. The
        // trimmer stays open and no item is added.
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing(), 20);
        assertEquals("Could not trim the video", ShadowToast.getTextOfLatestToast());
        assertTrue(!trimmer.isFinishing());
        assertEquals(0, PostPhotoNewActivity.img_bitphoto.size());
    }

    @Test // J-REPLACE: a gallery video from a provider that gives no file path (a cloud drive)
    public void replacingWithAVideoWithoutAPathUsesACopy() throws Exception {
        PostPhotoNewActivity post = openPostScreen();
        click(post, R.id.videoIcon);
        pickVideo(post, clip(2));
        click(post, R.id.txtNext);
        pickVideo(post, clip(4));
        click(post, R.id.txtNext);
        PostDescription description = next(post, PostDescription.class);
        ZoomImageActivity zoom = PostJobsTest.zoomAndEdit(description, description.ivLeftPhoto);
        PostJobsTest.choice("Gallery").performClick();
        // A content URI that only the resolver can open, with no file path behind it, acts as a
        // video from a cloud drive.
        Uri cloud = Uri.parse("content://cloud" + clip(3).getPath());
        // The resolver serves the 3-second clip's bytes for that URI.
        shadowOf(zoom.getContentResolver()).registerInputStream(cloud, new FileInputStream(clip(3)));
        shadowOf(zoom).receiveResult(shadowOf(zoom).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(cloud));
        // The tag's second element holds the path the screen now uses, and that file's size must
        // match the source. This shows the video was copied out of the stream.
        File copy = new File(((String[]) description.ivLeftPhoto.getTag())[1]);
        assertEquals(clip(3).length(), copy.length());
    }
}
