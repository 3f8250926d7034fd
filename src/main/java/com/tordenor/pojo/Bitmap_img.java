package com.tordenor.pojo;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Holder for one post's image, description, position and media paths. capturepath and videoPath
 * start empty; PostDes and pos start null. The image is not serialized (a Bitmap is not Serializable).
 */
public class Bitmap_img implements Serializable {
    transient Bitmap imgg;
    String PostDes;
    String capturepath = "";
    String videoPath = "";

    public String getCapturepath() {
        return capturepath;
    }

    public void setCapturepath(String capturepath) {
        this.capturepath = capturepath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getPostDes() {
        return PostDes;
    }

    public void setPostDes(String postDes) {
        PostDes = postDes;
    }

    public Bitmap getImgg() {
        return imgg;
    }

    public void setImgg(Bitmap imgg) {
        this.imgg = imgg;
    }

    String pos;

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

}
