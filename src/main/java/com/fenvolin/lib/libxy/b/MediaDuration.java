package com.fenvolin.lib.libxy.b;

import android.media.MediaPlayer;

import java.io.IOException;

public class MediaDuration {

    public static int getDurationSeconds(final String path) throws IOException {
        MediaPlayer mp = new MediaPlayer();
        try {
        /*
           This method can take a long time to return, so you should
           call prepare() asynchronously to avoid blocking the main thread.
         */
        mp.setDataSource(path);
        // Blocks until the file is prepared, so the caller waits for it.
        mp.prepare();  // Might take long! (for buffering, etc)
        // Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2. An unknown duration
        // of -1 ms gives 0.
        return (int) (0.5f + mp.getDuration() / 1000.0f);
        } finally {
            mp.release();
        }
    }
}
