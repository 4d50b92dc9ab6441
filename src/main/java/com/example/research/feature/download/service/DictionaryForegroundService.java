/*
 * Runs dictionary download and import work as a foreground service that is driven by start-command
 * actions. onCreate takes the shared DownloadManager, PageLoader, DictionaryImportManager,
 * PipelineCoordinator and DictionaryProgressPresenter from the application. onStartCommand then
 * shows an indeterminate "preparing" notification and, for a download action, launches a job on
 * the DownloadManager's own scope. Stop requests, task removal and timeouts all go through
 * cancelDownloads, which cancels the running jobs, resets import and progress state and removes
 * the progress notification; the service then leaves the foreground and stops itself. The finish
 * action stops the service without cancelling anything.
 */
package com.example.research.feature.download.service;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.example.research.R;
import com.example.research.ReSearchApplication;

import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScopeKt;
import unnamed.ContextUtils;
import unnamed.CoroutineLaunchers;
import kotlinx.coroutines.CoroutineScope;
import unnamed.DictionaryImportManager;
import unnamed.DictionaryProgressPresenter;
import unnamed.DictionaryTaskLambda;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import unnamed.DownloadManager;
import unnamed.DownloadSourcesTask;
import unnamed.DownloadingState;
import unnamed.ForegroundServiceHelper;
import unnamed.ImportIdleState;
import kotlinx.coroutines.Job;
import unnamed.JobFactory;
import unnamed.Lazy;
import unnamed.NotificationBuilder;
import unnamed.NotificationLambda;
import unnamed.NotificationState;
import unnamed.PageLoader;
import unnamed.PipelineCoordinator;
import unnamed.ScheduledTask;

/**
 * Servicio foreground centralizado para la descarga y procesamiento de diccionarios.
 * <p>
 * Gestiona el ciclo de vida completo del servicio foreground:
 * <ul>
 *   <li>Muestra de inmediato la notificacion de primer plano al recibir una accion de inicio.</li>
 *   <li>Ofrece acciones de inicio/stop mediante {@link android.content.Intent}.</li>
 *   <li>Garantiza que las cancelaciones provenientes de la notificacion se propaguen de extremo a
 *       extremo.</li>
 *   <li>Respalda el ciclo de descarga/importacion expuesto por {@link DownloadManager}.</li>
 * </ul>
 * </p>
 */
public final class DictionaryForegroundService extends Service {

    public static final int STABLE;

    static {
        STABLE = 0;
    }

    /**
     * Acción para iniciar la descarga desde el servicio.
     */
    private static final String ACTION_START_DOWNLOAD = "com.example.research.START_DOWNLOAD";

    /**
     * Acción para iniciar la importación desde el servicio.
     */
    private static final String ACTION_START_IMPORT = "com.example.research.START_IMPORT";

    /**
     * Acción para detener cualquier operación en curso y cerrar el servicio.
     */
    private static final String ACTION_STOP = "com.example.research.STOP_DOWNLOAD";

    /**
     * Acción para finalizar el servicio despues de un pipeline completo.
     */
    private static final String ACTION_FINISH_PIPELINE = "com.example.research.FINISH_PIPELINE";

    /**
     * Scope whose Job is the parent that cancelDownloads walks for children and that onDestroy
     * cancels as a whole.
     */
    public final CoroutineScope serviceScope;

    /**
     * Resolved on the first getValue call in showPreparingNotification and cast there to
     * NotificationState, which supplies the context and content intent.
     */
    public final Lazy notificationLazy$delegate;

    /**
     * Most recent start id seen by onStartCommand; the stop paths pass it to stopSelfResult.
     */
    public volatile int startId;

    /**
     * Set in onCreate from the application; every use checks it and throws
     * UninitializedPropertyAccessException if it is still unset.
     */
    public DictionaryImportManager dictionaryImportManager;

    public PageLoader localDictionaryRepository;

    public PipelineCoordinator pipelineCoordinator;

    public DownloadManager downloadManager;

    public DictionaryProgressPresenter presenter;

    /**
     * The scope is built once per instance from a job from JobFactory plus the Default dispatcher,
     * so its coroutines run off the main thread.
     */
    public DictionaryForegroundService() {
        NotificationLambda notificationLambda = new NotificationLambda(this, (byte) 15);
        notificationLazy$delegate = new Lazy(notificationLambda);
        CompletableJob supervisorJob = JobFactory.createSupervisorJob();
        CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
        serviceScope = CoroutineScopeKt.CoroutineScope(ContextUtils.plus(supervisorJob, defaultDispatcher));
    }

    /**
     * Cancela todas las coroutines en curso desde el servicio y cancela la notificacion de progreso.
     */
    public final void cancelDownloads() {
        // Only the children are cancelled, not the scope's own Job, so the scope stays active and
        // can launch later work.
        Job job = this.serviceScope.getCoroutineContext().get(Job.Key);
        if (job != null) {
            for (Iterator iterator = job.getChildren().iterator(); iterator.hasNext();) {
                Job child = (Job) iterator.next();
                child.cancel(null);
            }
        }

        // Each shared component must have been assigned in onCreate; the throw null after the
        // helper call is never reached because the helper throws first.
        final PipelineCoordinator coordinator = this.pipelineCoordinator;
        if (coordinator == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pipelineCoordinator");
            throw null;
        }
        Job pipelineJob = coordinator.pipelineJob;
        if (pipelineJob != null) {
            pipelineJob.cancel(null);
        }
        // Clearing the reference after cancelling leaves the coordinator with no job, so it does
        // not hold a cancelled one.
        coordinator.pipelineJob = null;

        final PageLoader repository = this.localDictionaryRepository;
        if (repository == null) {
            Intrinsics.throwUninitializedPropertyAccessException("localDictionaryRepository");
            throw null;
        }
        // The loading job is cancelled only while the loader reports it is loading; otherwise it
        // is left alone.
        if (repository.isLoading()) {
            final PageLoader loader = this.localDictionaryRepository;
            if (loader == null) {
                Intrinsics.throwUninitializedPropertyAccessException("localDictionaryRepository");
                throw null;
            }
            Job loadingJob = loader.loadingJob;
            if (loadingJob != null) {
                loadingJob.cancel(null);
            }
        }

        final DownloadManager mgr = this.downloadManager;
        if (mgr == null) {
            Intrinsics.throwUninitializedPropertyAccessException("downloadManager");
            throw null;
        }
        mgr.cancelAll();

        final DictionaryImportManager importManager = this.dictionaryImportManager;
        if (importManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dictionaryImportManager");
            throw null;
        }
        Job importJob = importManager.importJob;
        if (importJob != null) {
            importJob.cancel(null);
        }
        // The import job is cancelled and dropped, the manager reset, and its state set to idle,
        // so observers see an idle import after a stop.
        importManager.importJob = null;
        importManager.reset();
        importManager.state.updateState(null, ImportIdleState.INSTANCE);

        final DictionaryProgressPresenter progressPresenter = this.presenter;
        if (progressPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
            throw null;
        }
        // Marks the presenter as not showing, sets the last progress back to 0, and removes the
        // notification posted with a null tag and id 1.
        progressPresenter.showing = false;
        NotificationState notificationState = progressPresenter.notificationState;
        notificationState.lastProgress = 0;
        notificationState.notificationManager.manager.cancel(null, 1);
    }

    /**
     * Muestra una notificacion inicial en modo "preparando" con progreso indeterminado.
     */
    public final void showPreparingNotification() {
        // The first access here creates the NotificationState through the lazy delegate.
        final NotificationState state = (NotificationState) this.notificationLazy$delegate.getValue();
        Context context = state.context;
        NotificationBuilder builder = new NotificationBuilder(context);
        builder.title = NotificationBuilder.limitLength(context.getString(R.string.notification_channel_download_name));
        builder.text = NotificationBuilder.limitLength(context.getString(R.string.notification_download_preparing));
        builder.notification.icon = android.R.drawable.stat_sys_download;
        builder.setFlag(2, true);
        builder.contentIntent = state.contentIntent.getValue();
        builder.ongoing = true;
        // Progress 0 of 100 with the indeterminate flag set, so the bar animates without a value
        // until real progress is posted.
        builder.progressMax = 100;
        builder.progress = 0;
        builder.progressIndeterminate = true;
        Notification n = builder.build();

        // The third argument to startForeground depends on the API level: 1 from UPSIDE_DOWN_CAKE
        // (API 34) onward, 0 on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundServiceHelper.startForeground(this, n, 1);
        } else {
            ForegroundServiceHelper.startForeground(this, n, 0);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Any application class other than ReSearchApplication leads to an IllegalStateException,
        // so the service cannot start without the shared components.
        final Application application = this.getApplication();
        ReSearchApplication app = null;
        if (application instanceof ReSearchApplication) {
            app = (ReSearchApplication) application;
        }
        if (app != null) {
            this.downloadManager = app.getDownloadManager();
            this.localDictionaryRepository = app.getLocalDictionaryRepository();
            this.dictionaryImportManager = app.getDictionaryImportManager();

            // The coordinator and presenter must already be set on the application, or creation
            // fails with UninitializedPropertyAccessException.
            final PipelineCoordinator coordinator = app.dictionaryPipelineCoordinator;
            if (coordinator == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dictionaryPipelineCoordinator");
                throw null;
            }
            this.pipelineCoordinator = coordinator;
            final DictionaryProgressPresenter progressPresenter = app.dictionaryProgressPresenter;
            if (progressPresenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dictionaryProgressPresenter");
                throw null;
            }
            this.presenter = progressPresenter;

            return;
        }
        throw new IllegalStateException("Application must be ReSearchApplication");
    }

    @Override
    public final void onDestroy() {
        CoroutineScopeKt.cancel(this.serviceScope, null);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        // Storing the latest id means stopSelfResult stops the service only if no newer start
        // request has arrived since.
        this.startId = startId;
        // A null intent or an intent with no action skips every branch and only records the start
        // id.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case ACTION_START_DOWNLOAD: {
                    // The notification is shown before the sources are checked, so every
                    // start-download request puts the service in the foreground even when no job
                    // is launched.
                    this.showPreparingNotification();
                    final Collection<String> sources = intent.getStringArrayListExtra("source_urls");

                    final DownloadManager mgr;
                    // A non-empty "source_urls" list launches DownloadSourcesTask with those
                    // sources; a missing or empty list launches DictionaryTaskLambda instead.
                    if (sources != null && !sources.isEmpty()) {
                        mgr = this.downloadManager;
                        if (mgr != null) {
                            // No new job starts while the state is DownloadingState or the
                            // manager's scope is no longer active; otherwise any pending scheduled
                            // task is cancelled and the previous result cleared first.
                            if (!(mgr.stateHolder.state.getValue() instanceof DownloadingState) && CoroutineScopeKt.isActive(mgr.scope)) {
                                ScheduledTask task = mgr.scheduledTask;
                                if (task != null) {
                                    task.cancel();
                                }
                                mgr.lastResult = null;
                                mgr.downloadJob = CoroutineLaunchers.launch(mgr.scope, null, null, new DownloadSourcesTask(mgr, sources, null, (byte) 4), 3);
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("downloadManager");
                            throw null;
                        }
                    } else {
                        mgr = this.downloadManager;
                        if (mgr != null) {
                            if (!(mgr.stateHolder.state.getValue() instanceof DownloadingState) && CoroutineScopeKt.isActive(mgr.scope)) {
                                ScheduledTask task = mgr.scheduledTask;
                                if (task != null) {
                                    task.cancel();
                                }
                                mgr.lastResult = null;
                                mgr.downloadJob = CoroutineLaunchers.launch(mgr.scope, null, null, new DictionaryTaskLambda((byte) 5, null, mgr), 3);
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("downloadManager");
                            throw null;
                        }
                    }

                    break;
                }

                case ACTION_START_IMPORT:
                    // Only brings the service to the foreground; this branch launches no import
                    // work.
                    this.showPreparingNotification();

                    break;

                case ACTION_STOP:
                    // Any exception from showing the notification is swallowed so that cancelling
                    // and stopping still run.
                    try {
                        this.showPreparingNotification();
                    } catch (Exception ignored) {
                    }

                    this.cancelDownloads();
                    // Flag 1 (STOP_FOREGROUND_REMOVE) also removes the foreground notification.
                    this.stopForeground(1);
                    // A start id of 0 means none was recorded, so the service falls back to an
                    // unconditional stopSelf.
                    if (this.startId != 0) {
                        this.stopSelfResult(this.startId);
                    } else {

                        this.stopSelf();
                    }
                    break;

                case ACTION_FINISH_PIPELINE:
                    // Unlike the stop action, nothing is cancelled here; the service only leaves
                    // the foreground and stops.
                    this.stopForeground(1);
                    if (this.startId != 0) {
                        this.stopSelfResult(this.startId);
                    } else {
                        this.stopSelf();
                    }

                    break;

                default:
                    break;
            }
        }

        // The value 2 is START_NOT_STICKY, so the system does not recreate the service after it is
        // killed.
        return 2;
    }

    @Override
    public final void onTaskRemoved(final Intent intent) {
        // When the task is removed, the service stops unconditionally without checking startId.
        this.cancelDownloads();
        this.stopForeground(1);
        this.stopSelf();
    }

    @Override
    public final void onTimeout(int startId) {
        // Se excedió el tiempo límite del servicio foreground
        this.cancelDownloads();
        this.stopForeground(1);
        // Stops the service only for the start id that timed out, so a newer start request keeps
        // it alive.
        this.stopSelfResult(startId);
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        // Se excedió el tiempo límite del servicio foreground
        this.cancelDownloads();
        // Overload that also receives the foreground service type, which is ignored; it behaves
        // the same as the single-argument version.
        this.stopForeground(1);
        this.stopSelfResult(startId);
    }
}
