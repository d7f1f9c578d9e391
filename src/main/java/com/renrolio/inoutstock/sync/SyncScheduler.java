package com.renrolio.inoutstock.sync;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Schedules {@link SyncWorker} through WorkManager: one unique periodic run and one unique
 * "run now" request, both waiting for a network connection.
 */
public final class SyncScheduler {

    /** 15 minutes is the shortest period WorkManager allows. */
    private static final long PERIOD_MINUTES = 15L;
    private static final String NOW_NAME = SyncWorker.UNIQUE_NAME + "_now";

    private SyncScheduler() {
    }

    /** Keeps an already scheduled periodic sync instead of restarting its period. */
    public static void ensurePeriodic(Context context) {
        if (context == null) return;
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                SyncWorker.class, PERIOD_MINUTES, TimeUnit.MINUTES)
                .setConstraints(networkConstraints())
                .build();
        workManager(context).enqueueUniquePeriodicWork(
                SyncWorker.UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Requests one run as soon as the network allows. A run that is already queued or running is
     * kept, so repeated taps do not upload the same pending ops twice in parallel.
     */
    public static void syncNow(Context context) {
        if (context == null) return;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(networkConstraints())
                .build();
        workManager(context).enqueueUniqueWork(NOW_NAME, ExistingWorkPolicy.KEEP, request);
    }

    /** Cancels both the periodic and the one-time sync. */
    public static void cancel(Context context) {
        if (context == null) return;
        WorkManager workManager = workManager(context);
        workManager.cancelUniqueWork(SyncWorker.UNIQUE_NAME);
        workManager.cancelUniqueWork(NOW_NAME);
    }

    private static Constraints networkConstraints() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /**
     * WorkManager normally initialises itself through its startup provider. When the app runs
     * without that provider it is initialised here, once, with the default configuration.
     */
    private static synchronized WorkManager workManager(Context context) {
        Context app = context.getApplicationContext();
        try {
            return WorkManager.getInstance(app);
        } catch (IllegalStateException notInitialised) {
            WorkManager.initialize(app, new Configuration.Builder().build());
            return WorkManager.getInstance(app);
        }
    }
}
