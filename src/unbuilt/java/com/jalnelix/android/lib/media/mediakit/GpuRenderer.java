/*
 * Keeps the rotation, capture size, crop region and scale mode of a preview and turns them into
 * the sizes and matrices of a chain of filters. setInputSize records a new output size and queues
 * updateTransform through runOnDraw instead of running it at once, so the recomputation happens
 * only when the queued tasks are executed. updateTransform sets the rotation matrix, then the
 * display, preview and output sizes, then the draw filter's crop vertices and scale matrix.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.gpuimage.PreviewType;
import com.jalnelix.android.lib.media.mediakit.gpuimage.RotationType;
import com.jalnelix.android.lib.media.mediakit.gpuimage.Size2;
import com.jalnelix.android.lib.media.mediakit.gpuimage.Viewport;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.ExternalTextureFilter;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.FilterGroup;
import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.GpuFilter;
import com.jalnelix.android.lib.media.mediakit.gpuimage.SourceHandler;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.util.List;
import java.util.Objects;

public class GpuRenderer {

    private RotationType rotation;
    private Size2 previewSource; // 预览的数据采集尺寸
    private Viewport cropRegion; // 预览被裁剪的区域
    private PreviewType scaleType; // 预览拉伸填充类型
    private SourceHandler sourceFilter;
    private ExternalTextureFilter transformFilter;
    private FilterGroup outputFilter;
    private FilterGroup displayFilter;
    private FilterGroup previewFilter;
    private GpuFilter drawFilter;
    private Size2 inputSize; // 推流尺寸
    private List<Runnable> runOnDrawQueue;

    public void release() {
        sourceFilter.release();
        runOnDrawQueue.clear();
    }

    public void setInputSize(Size2 size) {
        // Objects.equals uses Size2's equals; an equal size queues nothing, so repeated calls with
        // the same dimensions trigger no recompute.
        if (!Objects.equals(inputSize, size)) {
            inputSize.set(size);

            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    updateTransform();
                }
            });
        }
    }

    private void updateTransform() {
        // 顶点纹理变化
        transformFilter.setTransformMatrix(MatrixUtils.createRotationMatrix(rotation));

        // 预览尺寸
        int previewWidth = rotation.getDegrees() % 180 == 0 ? previewSource.getWidth() : previewSource.getHeight();
        int previewHeight = rotation.getDegrees() % 180 == 0 ? previewSource.getHeight() : previewSource.getWidth();
        displayFilter.setOutputSize(previewWidth, previewHeight); // 预览视图显示区域

        // 推流尺寸
        int outputWidth;
        int outputHeight;
        // An empty input size falls back to the rotated preview size, so the output matches the
        // capture when no size was set.
        if (!inputSize.isEmpty()) {
            outputWidth = inputSize.getWidth();
            outputHeight = inputSize.getHeight();
        } else {
            outputWidth = previewWidth;
            outputHeight = previewHeight;
        }
        previewFilter.setOutputSize(outputWidth, outputHeight); // 预览可裁剪区域
        outputFilter.setOutputSize(outputWidth, outputHeight); // 最终图像输出区域

        // 是否裁剪
        if (!cropRegion.isEmpty()) {
            // 预览视图可显示的区域
            int cropWidth = cropRegion.getWidth();
            int cropHeight = cropRegion.getHeight();

            // 预览视图裁剪范围；注意：图像作用目标为预览视图，由于预览视图与输出视图的尺寸可能不等，所以这里使用输出视图的尺寸进行计算
            float[] matrix = new float[8];
            matrix[0] = (2.0f * cropRegion.getLeft()) / outputWidth - 1.0f;
            matrix[1] = (2.0f * cropRegion.getTop()) / outputHeight - 1.0f;
            matrix[2] = (2.0f * cropRegion.getRight()) / outputWidth - 1.0f;
            matrix[3] = (2.0f * cropRegion.getTop()) / outputHeight - 1.0f;
            matrix[4] = (2.0f * cropRegion.getLeft()) / outputWidth - 1.0f;
            matrix[5] = (2.0f * cropRegion.getBottom()) / outputHeight - 1.0f;
            matrix[6] = (2.0f * cropRegion.getRight()) / outputWidth - 1.0f;
            matrix[7] = (2.0f * cropRegion.getBottom()) / outputHeight - 1.0f;
            drawFilter.setVertexCoordinates(matrix);

            // From here the crop size replaces the output size, so the scale matrix below fits the
            // cropped area rather than the full output.
            outputWidth = cropWidth;
            outputHeight = cropHeight;
        } else {
            // 预览视图裁剪范围
            drawFilter.setVertexCoordinates(GpuFilter.identityMatrix);
        }

        // 预览视图缩放类型，由于预览视图裁剪操作在缩放前完成，所以，如果同时对预览视图进行图像裁剪与缩放操作，需要使用裁剪后的尺寸值来计算缩放矩阵
        float[] scaleMatrix = MatrixUtils.newMatrix();
        // Both matrix helpers take the rotated preview size as source and the possibly cropped
        // size as target.
        switch (scaleType) {
            case CROP_CENTER:
                MatrixUtils.getCenterCropMatrix(scaleMatrix, previewWidth, previewHeight, outputWidth, outputHeight); // 填充模式
                break;
            case FIT_CENTER:
                MatrixUtils.getCenterInsideMatrix(scaleMatrix, (float) previewWidth, (float) previewHeight,
                        (float) outputWidth, (float) outputHeight); // 适应模式
                break;
            default:
                Matrix.setIdentityM(scaleMatrix, 0); // 拉升
                break;
        }
        drawFilter.setTransformMatrix(scaleMatrix);
    }

    public void runOnDraw(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        runOnDrawQueue.add(runnable);
    }
}
