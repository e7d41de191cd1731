package com.fenvolin.videolib.recorder.model;

/**
 * A recording, made of the parts that the recorder starts one after another.
 */
public class MediaObject {
    public static class MediaPart {
    }
}
