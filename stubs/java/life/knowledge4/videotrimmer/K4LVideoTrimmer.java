/*
 * Stand-in for the K4LVideoTrimmer view of the K4LVideoTrimmer library, which no registry serves.
 * It plays a video, lets the user choose a span no longer than the maximum duration with two
 * seek bars, and on "Save" cuts the mp4 to that span with isoparser in a background thread.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import life.knowledge4.videotrimmer.utils.FileUtils;

/**
 * Unlike the library's view, which picks the span on a thumbnail timeline with a two-handled range
 * bar and takes an output folder through setDestinationPath, this stub uses two plain SeekBars and
 * has no such setter, so the trimmed file always goes to the app's external files directory, or
 * its cache directory when that is unavailable.
 */
public class K4LVideoTrimmer extends LinearLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VideoView videoView;
    private final TextView infoText;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;
    private Uri videoUri;
    private int maxDurationMs = Integer.MAX_VALUE;
    private int durationMs;
    private int startMs;
    private int endMs;
    private boolean prepared;

    private final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            if (!videoView.isPlaying()) {
                return;
            }
            if (videoView.getCurrentPosition() >= endMs) {
                videoView.pause();
                videoView.seekTo(startMs);
            } else {
                mainHandler.postDelayed(this, 100);
            }
        }
    };

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        FrameLayout videoFrame = new FrameLayout(context);
        videoView = new VideoView(context);
        videoFrame.addView(videoView, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(videoFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        infoText = new TextView(context);
        infoText.setGravity(Gravity.CENTER);
        addView(infoText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        addView(startBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(endBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        Button save = new Button(context);
        save.setText("Save");
        buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    onSpanChanged(bar == startBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                videoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        startBar.setOnSeekBarChangeListener(barListener);
        endBar.setOnSeekBarChangeListener(barListener);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                durationMs = videoView.getDuration();
                startMs = 0;
                endMs = Math.min(durationMs, maxDurationMs);
                startBar.setMax(durationMs);
                endBar.setMax(durationMs);
                startBar.setProgress(startMs);
                endBar.setProgress(endMs);
                prepared = true;
                updateInfo();
                videoView.seekTo(startMs);
                if (videoListener != null) {
                    videoListener.onVideoPrepared();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (trimListener != null) {
                    trimListener.onError("Cannot play this video");
                }
                return true;
            }
        });
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.pause();
                if (trimListener != null) {
                    trimListener.cancelAction();
                }
            }
        });
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrim();
            }
        });
    }

    public void setMaxDuration(int seconds) {
        maxDurationMs = seconds * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        videoListener = listener;
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        prepared = false;
        videoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void destroy() {
        mainHandler.removeCallbacks(stopAtEnd);
        videoView.stopPlayback();
    }

    private void onSpanChanged(boolean startMoved, int progress) {
        if (startMoved) {
            startMs = Math.min(progress, Math.max(durationMs - 1, 0));
            if (endMs <= startMs || endMs - startMs > maxDurationMs) {
                endMs = Math.min(durationMs, startMs + maxDurationMs);
            }
        } else {
            endMs = Math.max(progress, 1);
            if (endMs <= startMs || endMs - startMs > maxDurationMs) {
                startMs = Math.max(0, endMs - maxDurationMs);
            }
        }
        startBar.setProgress(startMs);
        endBar.setProgress(endMs);
        videoView.seekTo(startMoved ? startMs : endMs);
        updateInfo();
    }

    private void updateInfo() {
        infoText.setText(String.format(Locale.US, "%s - %s (%d s)",
                formatTime(startMs), formatTime(endMs), Math.round((endMs - startMs) / 1000f)));
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void togglePlayback() {
        if (!prepared) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
            return;
        }
        int position = videoView.getCurrentPosition();
        if (position < startMs || position >= endMs) {
            videoView.seekTo(startMs);
        }
        videoView.start();
        mainHandler.removeCallbacks(stopAtEnd);
        mainHandler.postDelayed(stopAtEnd, 100);
    }

    private void startTrim() {
        if (trimListener == null) {
            return;
        }
        final OnTrimVideoListener listener = trimListener;
        if (!prepared) {
            listener.onError("The video is not ready yet");
            return;
        }
        final String source = FileUtils.getPath(getContext(), videoUri);
        if (source == null) {
            listener.onError("Cannot find the video file");
            return;
        }
        File dir = getContext().getExternalFilesDir(null);
        if (dir == null) {
            dir = getContext().getCacheDir();
        }
        final File target = new File(dir, "trimmed_" + System.currentTimeMillis() + ".mp4");
        final long from = startMs;
        final long to = endMs;
        videoView.pause();
        listener.onTrimStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    trim(source, target, from, to);
                } catch (Exception e) {
                    target.delete();
                    error = e.getMessage() != null ? e.getMessage() : "Cannot trim the video";
                }
                final String message = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) {
                            listener.getResult(Uri.parse(target.getAbsolutePath()));
                        } else {
                            listener.onError(message);
                        }
                    }
                });
            }
        }).start();
    }

    private static void trim(String source, File target, long fromMs, long toMs) throws IOException {
        Movie movie = MovieCreator.build(source);
        List<Track> tracks = movie.getTracks();
        try {
            double start = fromMs / 1000.0;
            double end = toMs / 1000.0;
            for (Track track : tracks) {
                long[] sync = track.getSyncSamples();
                if (sync != null && sync.length > 0) {
                    start = syncTimeAtOrBefore(track, sync, start);
                    break;
                }
            }
            Movie out = new Movie();
            out.setMatrix(movie.getMatrix());
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                double scale = track.getTrackMetaData().getTimescale();
                int first = -1;
                int last = durations.length;
                double time = 0;
                for (int i = 0; i < durations.length; i++) {
                    if (first < 0 && time >= start) {
                        first = i;
                    }
                    if (time >= end) {
                        last = i;
                        break;
                    }
                    time += durations[i] / scale;
                }
                if (first >= 0 && last > first) {
                    out.addTrack(new CroppedTrack(track, first, last));
                }
            }
            if (out.getTracks().isEmpty()) {
                throw new IOException("The chosen span holds no samples");
            }
            Container container = new DefaultMp4Builder().build(out);
            FileOutputStream fos = new FileOutputStream(target);
            try {
                container.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } finally {
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    // Time of the last sync sample (numbered from 1) starting at or before the given time.
    private static double syncTimeAtOrBefore(Track track, long[] sync, double start) {
        long[] durations = track.getSampleDurations();
        double scale = track.getTrackMetaData().getTimescale();
        double time = 0;
        double result = 0;
        int s = 0;
        for (int i = 0; i < durations.length && s < sync.length; i++) {
            if (sync[s] == i + 1) {
                if (time > start) {
                    break;
                }
                result = time;
                s++;
            }
            time += durations[i] / scale;
        }
        return result;
    }
}
