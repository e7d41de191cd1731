package com.fenvolin.videolib.ffmpeg;

/**
 * One ffmpeg step that can be chained with next. buildCMD reads input and output, so set both
 * before calling it.
 */
public interface IFFMpegCMD {
    /**
     * 构造相应的命令字符串
     */
    void buildCMD();

    /**
     * 当前命令字符串
     *
     * @return 命令字符串
     */
    String getValue();

    /**
     * 设置输入地址
     *
     * @param input 输入的文件地址
     */
    IFFMpegCMD setInput(String input);

    /**
     * 获取当前的输入地址
     *
     * @return 输入地址
     */
    String getInput();

    /**
     * 设置输出地址
     *
     * @param output 输出文件保存地址
     */
    IFFMpegCMD setOutput(String output);

    /**
     * 获取当前的输出地址
     *
     * @return 输出地址
     */
    String getOutput();

    /**
     * 运行命令
     */
    void run(final IFFMpegCallback callback);

    /**
     * 下一个命令
     *
     * @param next 下一个命令
     */
    IFFMpegCMD next(IFFMpegCMD next);

    /**
     * 取消当前动作
     */
    void cancel();
}
