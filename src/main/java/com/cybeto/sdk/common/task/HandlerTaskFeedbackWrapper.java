/*
 * Forwards every TaskFeedback callback to a target feedback on the main thread, so a task running
 * on any thread can report to code that touches the UI. Each method checks the target, then posts
 * a Runnable to a Handler bound to the main looper and returns at once, and the target runs later.
 * Calls posted from one thread reach the target in the order they were posted.
 */
package com.cybeto.sdk.common.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Wraps a {@link TaskFeedback} so that each call is passed on on the main looper.
 * A null target feedback is ignored.
 *
 * @param <T> type of the task result
 */
public class HandlerTaskFeedbackWrapper<T> implements TaskFeedback<T> {

    private final TaskFeedback<T> feedback;
    /**
     * Bound to the main looper when the wrapper is built, so the thread that builds it needs no
     * looper of its own.
     */
    private final Handler handler;

    /**
     * Create new instance.
     * @param feedback target feedback, may be null
     */
    public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback) {
        this.feedback = feedback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onStart() {
        // With no target nothing is queued, so a null feedback costs no message.
        if (feedback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onStart();
            }
        });
    }

    @Override
    public void onCancel() {
        if (feedback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onCancel();
            }
        });
    }

    @Override
    public void onResults(final T results) {
        if (feedback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onResults(results);
            }
        });
    }

    @Override
    public void onFinish(final T results) {
        if (feedback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onFinish(results);
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        if (feedback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onError(e);
            }
        });
    }
}
