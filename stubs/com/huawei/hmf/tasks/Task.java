/* Stand-in for Huawei HMF tasks (not on any registry): only the members this project calls. */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** The result of a call that completes later; listeners run on the main thread, also when added after completion. */
public class Task<TResult> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    /** Completes the task with its result (called by the other stand-ins). */
    public void setResult(TResult result) {
        complete(result, null);
    }

    /** Completes the task as failed (called by the other stand-ins). */
    public void setException(Exception exception) {
        complete(null, exception);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        return whenComplete(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    private synchronized Task<TResult> whenComplete(Runnable run) {
        if (complete) {
            MAIN.post(run);
        } else {
            waiting.add(run);
        }
        return this;
    }

    private synchronized void complete(TResult result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable run : waiting) {
            MAIN.post(run);
        }
        waiting.clear();
    }
}
