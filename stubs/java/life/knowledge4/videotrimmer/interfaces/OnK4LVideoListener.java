/*
 * Stand-in for the OnK4LVideoListener interface of the K4LVideoTrimmer library, which no registry serves.
 * It is told when K4LVideoTrimmer's video is ready to play.
 */
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {

    void onVideoPrepared();
}
