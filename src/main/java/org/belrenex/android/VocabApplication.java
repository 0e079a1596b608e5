/*
 * Sets up the process-wide objects once when the application is created: a DataLoader and a
 * SyncManager built with the application as context, and a BillingService that is started on
 * create and stopped on terminate. A static reference lets other code reach these through
 * getInstance.
 */
package org.belrenex.android;

import android.app.Application;

import org.belrenex.android.db.SyncManager;
import org.belrenex.android.service.BillingService;
import org.belrenex.android.service.http.DataLoader;
import org.belrenex.android.util.Logger;

public class VocabApplication extends Application
{
    private boolean appStarted = false;
    private DataLoader dataLoader;
    private SyncManager syncManager;
    private static VocabApplication instance;
    private BillingService billingService;

    /**
     * The instance field is assigned before billingService.start, so that call receives this
     * object rather than null. getInstance returns null until this method has run.
     */
    public void onCreate() {
        super.onCreate();

        if (Logger.isTraceEnabled()) {
            Logger.info("============================================");
            Logger.info("Application create event : Start up");
        }
        dataLoader = new DataLoader(this);
        syncManager = new SyncManager(this);
        instance = this;
        billingService = new BillingService();
        billingService.start(instance);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (Logger.isTraceEnabled()) {
            Logger.info("Application low memory waring.");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (Logger.isTraceEnabled()) {
            Logger.info("Application on terminate : Shutting down");
            Logger.info("============================================");
        }
        billingService.stop();
    }

    public static VocabApplication getInstance() {
        return instance;
    }

    public final DataLoader getDataLoader() {
        return dataLoader;
    }

    public final SyncManager getSyncManager() {
        return syncManager;
    }

    public BillingService getBillingService() {
        return billingService;
    }

    /**
     * appStarted starts false and changes only through setAppStarted; nothing in this class sets
     * it.
     */
    public boolean isAppStarted() {
        return appStarted;
    }

    public void setAppStarted(boolean appStarted) {
        this.appStarted = appStarted;
    }
}
