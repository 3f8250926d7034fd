package com.tordenor;

/**
 * 压缩监听
 */
public interface CompressListener {
    /**
     * 进行中
     */
    void onExecProgress(String progress);

    /**
     * 执行成功
     */
    void onExecSuccess(String successMsg);

    /**
     * 执行失败
     */
    void onExecFail(String failMsg);
}
