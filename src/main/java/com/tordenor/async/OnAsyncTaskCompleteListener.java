package com.tordenor.async;

/*
 *
 * called with the result of an async task
 *
 * */
public interface OnAsyncTaskCompleteListener<T> {

    void onAsyncTaskComplete(T result);
}
