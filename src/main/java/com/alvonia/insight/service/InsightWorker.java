/*
 * Keeps a background loop going: each run clears queued work under its tag and schedules a new
 * one-shot copy of itself about one second later.
 */
package com.alvonia.insight.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class InsightWorker extends Worker {
/**
 * Serves as both request tag and unique work name, so cancelling and replacing act on the same
 * chain.
 */
private static final String workTag = "InsightWorker";
    public InsightWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(workTag);
        // REPLACE keeps at most one pending copy; the 1000 ms delay paces the loop.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(workTag, ExistingWorkPolicy.REPLACE, new OneTimeWorkRequest.Builder(InsightWorker.class).addTag(workTag).setInitialDelay(1000, TimeUnit.MILLISECONDS).build());
        return Result.success();
    }
}
