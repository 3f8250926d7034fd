/*
 * Stand-in for the OnTrimVideoListener interface of the K4LVideoTrimmer library, which no registry serves.
 * It receives the outcome of a trim started from K4LVideoTrimmer.
 */
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
