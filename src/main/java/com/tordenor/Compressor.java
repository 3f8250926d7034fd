/*
 * Each public call starts its own thread, which runs the process through runFfmpeg and then posts
 * one final callback. execCommand's listener also receives each output line as progress while the
 * process runs. All output is gathered into one StringBuilder, which becomes the success or
 * failure text. An IOException or an interrupt is appended to that text and counted as exit code
 * -1, so a process that cannot start is also reported through onLoadFail or onExecFail.
 */
package com.tordenor;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the machine's ffmpeg executable: loadBinary checks that it starts, execCommand runs it with
 * the given arguments (without "ffmpeg" itself) on a background thread. Every callback is posted to
 * the activity's main thread.
 */
public class Compressor {

    private static final String TAG = "Compressor";
    /**
     * Run by name, so the executable must be found on the process search path.
     */
    private static final String FFMPEG = "ffmpeg";

    private final Activity activity;

    public Compressor(Activity activity) {
        this.activity = activity;
    }

    public void loadBinary(final InitListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                int exitCode;
                try {
                    // With -version the process starts and exits quickly; a zero exit code counts
                    // as loaded.
                    exitCode = runFfmpeg(Arrays.asList(FFMPEG, "-version"), output, null);
                } catch (IOException | InterruptedException e) {
                    Log.e(TAG, "loadBinary", e);
                    output.append(e.toString());
                    exitCode = -1;
                }
                // Computed on the worker thread and captured as final so the posted runnable can
                // read it.
                final boolean loaded = exitCode == 0;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded) {
                            listener.onLoadSuccess();
                        } else {
                            listener.onLoadFail(output.toString());
                        }
                    }
                });
            }
        }).start();
    }

    public void execCommand(final String[] cmd, final CompressListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> command = new ArrayList<>();
                command.add(FFMPEG);
                // The cmd arguments are copied after the program name; an empty array runs ffmpeg
                // with no arguments.
                command.addAll(Arrays.asList(cmd));
                final StringBuilder output = new StringBuilder();
                int exitCode;
                try {
                    exitCode = runFfmpeg(command, output, listener);
                } catch (IOException | InterruptedException e) {
                    Log.e(TAG, "execCommand", e);
                    output.append(e.toString());
                    exitCode = -1;
                }
                final boolean success = exitCode == 0;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onExecSuccess(output.toString());
                        } else {
                            listener.onExecFail(output.toString());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs the command with stderr merged into stdout, collects the output and reports each line
     * to the listener (if any); returns the exit code.
     */
    private int runFfmpeg(List<String> command, StringBuilder output, final CompressListener listener)
            throws IOException, InterruptedException {
        // Merging stderr matters because ffmpeg writes its log there, and a single reader on the
        // merged stream drains all output so the process cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined again with '\n', whatever line ending the process used.
                output.append(line).append('\n');
                if (listener != null) {
                    // Copied to a final local because line changes on the next read.
                    final String progress = line;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onExecProgress(progress);
                        }
                    });
                }
            }
        } finally {
            // Closed even if reading fails, before the wait for the exit code.
            reader.close();
        }
        // Waits only after the output has ended, so the exit code is read once all lines have been
        // collected.
        return process.waitFor();
    }
}
