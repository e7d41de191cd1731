/*
 * Base for ffmpeg-style commands that hold an input path, an output path and a command string, and
 * that run asynchronously and can be chained. A subclass builds its command string through the
 * nested Builder, which writes input, output and value straight into the command, and supplies
 * execute(), where any nonzero return means failure. run() calls execute() on the shared
 * VideoExecutors pool. On success it either posts the output to the callback through UIHandler, or
 * hands that output to the next command, which gets a fresh timestamped output, rebuilds its
 * command and runs in turn.
 */
package com.fenvolin.videolib.ffmpeg;

import android.os.Handler;

import com.fenvolin.videolib.Log;
import com.fenvolin.lib.libxy.gallery.utils.VideoExecutors;

import java.io.File;

public abstract class FFMpegCMD implements IFFMpegCMD {
    protected static final String TAG = FFMpegCMD.class.getSimpleName();

    /**
     * Static and created when the class loads, so it is bound to the looper of the thread that
     * first initializes the class; only success callbacks go through it.
     */
    private static Handler UIHandler = new Handler();
    /**
     * Start and end times, used only for the timing log in run().
     */
    private long sTime;
    private long eTime;

    /**
     * Command to run after this one succeeds; the whole chain shares one callback.
     */
    private IFFMpegCMD next;
    private String input;
    private String output;
    /**
     * Full command string; it is set only by Builder.build().
     */
    private String value;

    protected FFMpegCMD() {}

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public IFFMpegCMD setInput(String input) {
        this.input = input;
        return this;
    }

    @Override
    public String getInput() {
        return this.input;
    }

    @Override
    public IFFMpegCMD setOutput(String output) {
        // Input must be set first, because an empty output is derived from it.
        if (input == null || input.isEmpty()) {
            throw new IllegalArgumentException("必须先设置合法的input路径");
        }

        // For example, input "/v/a.mp4" gives "/v/a_<millis>.mp4"; an input without a dot gives
        // just "_<millis>".
        if (output == null || output.isEmpty()) {
            String prefix = getPrefix(input);
            String suffix = getSuffix(input);
            output = prefix + "_" + System.currentTimeMillis() + suffix;    // 生成一个新的路径
        }

        this.output = output;
        return this;
    }

    /**
     * 生成一个新的路径给out
     */
    public void setNewOutput() {
        setOutput(null);
    }

    @Override
    public String getOutput() {
        return this.output;
    }

    @Override
    public void run(final IFFMpegCallback callback) {
        VideoExecutors.INSTANCE.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "当前执行命令：\n" + value);
                sTime = System.currentTimeMillis();
                int ret = execute();
                eTime = System.currentTimeMillis();
                Log.d(TAG, getClass().getSimpleName() + " cmdExecutor 耗时：" + (eTime - sTime) + "ms");
                // onError is called directly on the pool thread, not posted to UIHandler, and it
                // stops the chain.
                if (ret != 0) {
                    if (callback != null) {
                        callback.onError(ret);
                    }
                    return;
                }

                // Only the last command in a chain reports success, and it reports its own output
                // path.
                if (next == null) {
                    if (callback != null) {
                        UIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(output);
                            }
                        });
                    }
                } else {
                    // The next command is fed only if this output file really exists; otherwise
                    // the chain ends with -1.
                    File f = new File(output);
                    if (f.exists()) {
                        String prefix = getPrefix(output);
                        String suffix = getSuffix(output);
                        next.setInput(output);
                        next.setOutput(prefix + "_" + System.currentTimeMillis() + suffix);
                        next.buildCMD();
                        next.run(callback);
                    } else if (callback != null) {
                        callback.onError(-1);   // 本地异常
                    }
                }
            }
        });
    }

    @Override
    public IFFMpegCMD next(IFFMpegCMD next) {
        this.next = next;
        return this;
    }

    @Override
    public void cancel() {
        // do nothing
    }

    protected abstract int execute();

    /**
     * Splits at the last dot anywhere in the path, including a dot in a directory name: "/v/a.mp4"
     * gives "/v/a", and a path without a dot gives "".
     */
    private String getPrefix(String path) {
        String prefix = "";
        if (path != null && !path.isEmpty()) {
            int lastIndexOfDot = path.lastIndexOf(".");
            prefix = lastIndexOfDot < 0 ? "" : path.substring(0, lastIndexOfDot);
        }

        return prefix;
    }

    private String getSuffix(String path) {
        String suffix = "";
        if (path != null && !path.isEmpty()) {
            int lastIndexOfDot = path.lastIndexOf(".");
            suffix = lastIndexOfDot < 0 ? "" : path.substring(lastIndexOfDot, path.length());
        }

        return suffix;
    }

    /**
     * Accumulates space-separated tokens in call order, so callers must append options in the
     * order ffmpeg expects.
     */
    public static class Builder {
        private StringBuilder builder;
        private FFMpegCMD cmd;

        public Builder(FFMpegCMD cmd) {
            builder = new StringBuilder();
            this.cmd = cmd;
        }

        /**
         * Also records the input on the command, so assertArguments() passes even if setInput()
         * was never called.
         */
        public Builder startWithInput(String input) {
            appendWithSpace("ffmpeg");
            appendInput(input);
            cmd.input = input;
            return this;
        }

        public Builder start() {
            appendWithSpace("ffmpeg");
            return this;
        }

        public Builder appendInput(String input) {
            appendWithSpace("-i");
            appendWithSpace(input);
            cmd.input = input;
            return this;
        }

        public Builder appendCutStart(String start) {
            appendWithSpace("-ss");
            appendWithSpace(start);
            return this;
        }

        public Builder appendCutEnd(String end) {
            appendWithSpace("-t");
            appendWithSpace(end);
            return this;
        }

        public Builder appendMetadata() {
            appendWithSpace("-metadata:s:v:0");
            return this;
        }

        /**
         * Uses append() for "rotate=" so that the degree joins it as one token, such as
         * "rotate=90".
         */
        public Builder appendRotate(String degree) {
            append("rotate=");
            appendWithSpace(degree);
            return this;
        }

        public Builder appendCopyAll() {
            appendWithSpace("-c copy");
            return this;
        }

        public Builder append(String option) {
            builder.append(option);
            return this;
        }

        public Builder appendWithSpace(String option) {
            builder.append(option);
            builder.append(" ");
            return this;
        }

        /**
         * Sets the output before validating it, then finishes with "-y" and the output path, so an
         * existing output file is overwritten.
         */
        public FFMpegCMD build(String output) {
            cmd.output = output;
            assertArguments();
            appendWithSpace("-y");
            append(output);
            cmd.value = builder.toString();
            return cmd;
        }

        private void assertArguments() {
            if (isEmpty(this.cmd.getInput())) {
                throw new IllegalArgumentException("FFMpegCMD video input path is empty!");
            }
            if (isEmpty(this.cmd.getOutput())) {
                throw new IllegalArgumentException("FFMpegCMD video output path is empty!");
            }
        }

        private boolean isEmpty(String text) {
            return text == null || text.isEmpty();
        }
    }
}
