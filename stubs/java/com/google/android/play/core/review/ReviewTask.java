// Part of the Play in-app review stand-in: a Task that the review manager completes later on the
// main looper.
package com.google.android.play.core.review;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

final class ReviewTask<ResultT> extends Task<ResultT> {
    private boolean complete;
    private ResultT result;
    private Exception failure;
    private final List<OnCompleteListener<ResultT>> listeners = new ArrayList<>();

    void succeed(ResultT result) {
        this.result = result;
        finish();
    }

    void fail(Exception failure) {
        this.failure = failure;
        finish();
    }

    private void finish() {
        complete = true;
        for (OnCompleteListener<ResultT> listener : listeners) {
            listener.onComplete(this);
        }
        listeners.clear();
    }

    @Override
    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        if (complete) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(ReviewTask.this);
                }
            });
        } else {
            listeners.add(listener);
        }
        return this;
    }

    @Override
    public boolean isSuccessful() {
        return complete && failure == null;
    }

    @Override
    public ResultT getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (failure != null) {
            // Play Core's getResult throws RuntimeExecutionException for a failed task, while this
            // stub wraps the failure in a plain RuntimeException.
            throw new RuntimeException(failure);
        }
        return result;
    }
}
