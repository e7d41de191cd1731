/*
 * Contract for video decoders that produce textures, plus a factory that picks an implementation
 * from the data source.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.MediaMetaData;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;
import com.jalnelix.android.lib.media.mediakit.v2.source.DataSource;
import com.jalnelix.android.lib.media.mediakit.v2.source.FileSource;
import com.jalnelix.android.lib.media.mediakit.v2.source.ImageSource;

public interface VideoDecodeProcessor extends DecodeProcessor<VideoFrame> {

    void setMaxTextureWidth(int maxTextureWidth);

    void setMaxTextureHeight(int maxTextureHeight);

    int getTextureWidth();

    int getTextureHeight();

    void setRotation(int rotation);

    int getVideoWidth();

    int getVideoHeight();

    MediaMetaData getMediaMetaData();

    void setEglContext(EglContext eglCore);

    /**
     * How the factory chooses: no source, or a FileSource with an empty path, gives the texture
     * processor. A path whose MIME type contains video or image gives the video or image
     * processor, and an ImageSource gives the image processor. An unknown MIME type, any other
     * MIME type, and any other kind of source give null, so callers must check the result.
     */
    static VideoDecodeProcessor createVideoDecodeProcessor(DataSource dataSource){
        if(dataSource==null){
            return new WDTextureDecodeProcessor();
        }
        if(dataSource instanceof FileSource){
            FileSource fileSource = (FileSource) dataSource;
            String path = fileSource.getDataSource();
            if(TextUtils.isEmpty(path)){
                return new WDTextureDecodeProcessor();
            }
            String minetype = FileUtils.getMimeTypeFromPath(path);
            if(minetype==null){
                return null;
            }else if(minetype.contains("video")){
                return new WDVideoDecodeProcessor();
            }else if(minetype.contains("image")){
                return new WDImageDecodeProcessor();
            }
            return null;
        }else if(dataSource instanceof ImageSource){
            return new WDImageDecodeProcessor();
        }
        return null;
    }
}
