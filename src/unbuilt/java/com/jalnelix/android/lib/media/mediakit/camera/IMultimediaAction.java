/*
 * Declares the capture and recording operations a camera front end passes on: photos, beauty,
 * whiteness and ruddy levels, static, effect and dynamic filters, record speed and state,
 * durations, and the recorded parts that generateRecord joins or the delete methods drop.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.graphics.Bitmap;
import android.util.Pair;

import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterEffectRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterRender;

import java.util.HashMap;

interface IMultimediaAction {


      void takePhoto();

      void setBeautyLevel(int beautyLevel);

      void setWhitenessLevel(int whitenessLevel);

      void setRuddyLevel(int ruddyLevel);

      void startRecord();

      void pauseRecord();

      void stopRecord();

      void setFilter(Bitmap filterBitmap);

      void setFilter(FilterRender filterRender);

      void setFilterEffect(FilterEffectRender filterEffect);

      /**
       * Sets one named effect value as a key and value pair; setFilterEffectValues sets several at
       * once from a map.
       */
      void setFilterEffectValue(Pair<String, Float> value);

      void setFilterEffectValues(HashMap<String, Float> values);

      void setFilterMixLevel(float mixLevel);

      void setDynamicFilter(String dynamicFilterPath);

      float getRecordSpeed();

      void setRecordSpeed(float recordSpeed);

      boolean isRecording();

      long getRecordDuration();

      int getDuration();

      int getMinDuration();

      int getMaxDuration();

      // 获取录制的视频段数
      int getRecordPartSize();

      void generateRecord();

      void deleteLastRecordPart();

      void deleteAllRecordParts();
}
