package com.cybeto.sdk.common.task;

import com.cybeto.sdk.common.NonObfuscatable;

/**
 * Feedback of a traceable task.
 *
 * @param <T> type of the task result
 */
public interface TaskFeedback<T> extends NonObfuscatable {

    /**
     * Called when the task starts.
     */
    void onStart();

    /**
     * Called when the task is cancelled or has nothing to deliver.
     */
    void onCancel();

    /**
     * Called with partial results while the task runs.
     * @param results partial results
     */
    void onResults(T results);

    /**
     * Called when the task finishes.
     * @param results final result
     */
    void onFinish(T results);

    /**
     * Called when the task fails.
     * @param e error
     */
    void onError(Exception e);
}
