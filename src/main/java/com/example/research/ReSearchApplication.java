/*
 * Creates the application's shared objects once per process and connects them. onCreate clears one
 * notification, creates the preferences repository, and starts a background load on the IO
 * dispatcher. It then checks a one-protocol HTTP list, builds the client, and constructs the
 * local, download and import components. After that it builds the use case, the progress presenter
 * and the pipeline coordinator, and wires callbacks and method references between them, so
 * downloads and imports report to the coordinator. Lazy-style getters throw if read before
 * onCreate has assigned the field. onTrimMemory passes memory pressure to the local repository's
 * source and clears a progress cache when pressure is critical.
 */
package com.example.research;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import unnamed.AdaptedReference;
import unnamed.AppCallback;
import kotlinx.coroutines.CoroutineScope;
import unnamed.ConfigLoader;
import unnamed.ContextUtils;
import kotlinx.coroutines.CoroutineDispatcher;
import unnamed.DictionaryPipelineCoordinator;
import unnamed.DictionaryProgressPresenter;
import unnamed.DictionarySource;
import unnamed.DictionaryUseCase;
import unnamed.DownloadManager;
import unnamed.DownloadRepository;
import unnamed.DownloadSource;
import unnamed.FileStore;
import unnamed.FunctionReferenceAdapter;
import unnamed.HttpClient;
import unnamed.HttpClientBuilder;
import unnamed.HttpProtocol;
import unnamed.IllegalStateHelper;
import unnamed.ImportScope;
import unnamed.LaunchUtils;
import unnamed.NotificationState;
import unnamed.OwnerUtils;
import unnamed.PageList;
import unnamed.PageLoader;
import unnamed.PagingPresenter;
import unnamed.ProgressCache;
import unnamed.Repository;
import unnamed.DictionaryResolver;

public final class ReSearchApplication extends Application {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * One scope, built from a Job plus the Default dispatcher, is shared by the background load,
     * use case, presenter and coordinator.
     */
    public final CoroutineScope applicationScope = CoroutineScopeKt.CoroutineScope(ContextUtils.plus(OwnerUtils.createJob(), Dispatchers.getDefault()));
    /**
     * This field and the eight after it stay null until onCreate assigns them.
     */
    public Repository preferencesManager;
    public HttpClient okHttpClient;
    public PageLoader localDictionaryRepository;
    public DownloadRepository downloadDictionaryRepository;
    public DownloadManager downloadManager;
    public DownloadRepository dictionaryImportManager;
    public DictionaryUseCase dictionaryUseCase;
    public DictionaryProgressPresenter dictionaryProgressPresenter;
    public DictionaryPipelineCoordinator dictionaryPipelineCoordinator;

    /**
     * Returns the field or throws UninitializedPropertyAccessException naming it; the other
     * getters below follow the same rule.
     */
    public final Repository getPreferencesManager() {
        Repository pagingPresenter = this.preferencesManager;
        if (pagingPresenter != null) {
            return pagingPresenter;
        }
        Intrinsics.throwUninitializedPropertyAccessException("preferencesManager");
        throw null;
    }

    public final PageLoader getLocalDictionaryRepository() {
        PageLoader pageLoader = this.localDictionaryRepository;
        if (pageLoader != null) {
            return pageLoader;
        }
        Intrinsics.throwUninitializedPropertyAccessException("localDictionaryRepository");
        throw null;
    }

    public final DownloadManager getDownloadManager() {
        DownloadManager downloadManager = this.downloadManager;
        if (downloadManager != null) {
            return downloadManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("downloadManager");
        throw null;
    }

    public final DownloadRepository getDictionaryImportManager() {
        DownloadRepository downloadRepository = this.dictionaryImportManager;
        if (downloadRepository == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dictionaryImportManager");
            throw null;
        }
        return downloadRepository;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The same object clears the notification with id 1 now and is later given to the progress
        // presenter; its lastProgress starts at 0.
        NotificationState canceller = new NotificationState(this);
        canceller.lastProgress = 0;
        canceller.notificationManager.manager.cancel(null, 0x1);
        this.preferencesManager = new Repository(this);
        CoroutineDispatcher io = Dispatchers.getIO();
        ConfigLoader loader = new ConfigLoader(this, null, (byte) 0x4);
        // Started without waiting, so onCreate continues while the loader runs on IO.
        LaunchUtils.launch(this.applicationScope, io, null, loader, 2);
        Repository preferencesManager = getPreferencesManager();
        // Depends on preferencesManager, which is why the repository is created first.
        this.localDictionaryRepository = new PageLoader(this, preferencesManager);
        HttpClientBuilder builder = new HttpClientBuilder();
        // The protocol list is only HTTP_1_1, so each check passes in turn: it contains HTTP_1_1,
        // lacks H2_PRIOR_KNOWLEDGE, lacks HTTP_1_0 and null, and removing SPDY_3 leaves it
        // unchanged.
        List list = CollectionsKt.listOf(HttpProtocol.HTTP_1_1);
        ArrayList collection = new ArrayList(list);
        if (!collection.contains(HttpProtocol.H2_PRIOR_KNOWLEDGE) && !collection.contains(HttpProtocol.HTTP_1_1)) {
            IllegalStateHelper.failWithList(collection, "protocols must contain h2_prior_knowledge or http/1.1: ");
            return;
        } else if (!collection.contains(HttpProtocol.H2_PRIOR_KNOWLEDGE) || collection.size() <= 0x1) {
            if (!collection.contains(HttpProtocol.HTTP_1_0)) {
                if (!collection.contains(null)) {

                    collection.remove(HttpProtocol.SPDY_3);
                    collection.equals(builder.protocols);
                    List protocols = Collections.unmodifiableList(collection);
                    // Stored unmodifiable, so the client built next cannot change the protocol
                    // list it was given.
                    builder.protocols = protocols;
                    this.okHttpClient = new HttpClient(builder);
                    FileStore fileStore = new FileStore((byte) 1);
                    HttpClient httpClient = this.okHttpClient;
                    if (httpClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("okHttpClient");
                        throw null;
                    }
                    // The download repository uses the same preferences repository and the new
                    // HTTP client.
                    this.downloadDictionaryRepository = new DownloadRepository(this, preferencesManager, fileStore, httpClient);
                    DownloadRepository repository = this.downloadDictionaryRepository;
                    if (repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("downloadDictionaryRepository");
                        throw null;
                    }
                    String unknownError = getString(R.string.unknown_error);
                    String string = getString(R.string.download_file_not_found);
                    // The manager is given two localized messages: an unknown-error text and a
                    // file-not-found text.
                    DownloadManager manager = new DownloadManager(repository, unknownError, string);
                    this.downloadManager = manager;
                    // A second DownloadRepository, built from the context alone, serves as the
                    // import manager.
                    this.dictionaryImportManager = new DownloadRepository(this);
                    DownloadManager downloadManager = getDownloadManager();
                    DownloadRepository dictionaryImportManager = getDictionaryImportManager();
                    PageLoader localDictionaryRepository = getLocalDictionaryRepository();
                    // Combines download, import and local access under the application scope; its
                    // value field is read as the page list that feeds the progress presenter.
                    DictionaryUseCase dictionaryUseCase = new DictionaryUseCase(this.applicationScope, downloadManager, dictionaryImportManager, localDictionaryRepository);
                    this.dictionaryUseCase = dictionaryUseCase;
                    PageList pages = (PageList) dictionaryUseCase.value;
                    DictionaryProgressPresenter dictionaryProgressPresenter = new DictionaryProgressPresenter(this.applicationScope, pages, canceller);
                    this.dictionaryProgressPresenter = dictionaryProgressPresenter;
                    DownloadRepository downloadDictionaryRepository = this.downloadDictionaryRepository;
                    if (downloadDictionaryRepository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("downloadDictionaryRepository");
                        throw null;
                    }
                    // The resolver consults the local repository first and the download repository
                    // second, in constructor order.
                    DictionaryResolver resolver = new DictionaryResolver(localDictionaryRepository, downloadDictionaryRepository);
                    CoroutineScope scope = this.applicationScope;
                    DownloadRepository inst = getDictionaryImportManager();
                    DictionaryProgressPresenter progressPresenter = this.dictionaryProgressPresenter;
                    if (progressPresenter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dictionaryProgressPresenter");
                        throw null;
                    }
                    AppCallback firstCallback = new AppCallback(this, (byte) 0x0);
                    AppCallback secondCallback = new AppCallback(this, (byte) 0x1);
                    // The coordinator must exist before the method references below, because each
                    // reference is bound to this instance.
                    DictionaryPipelineCoordinator dictionaryPipelineCoordinator = new DictionaryPipelineCoordinator(scope, resolver, inst, progressPresenter, firstCallback, secondCallback);
                    this.dictionaryPipelineCoordinator = dictionaryPipelineCoordinator;
                    // Import and download managers get different AppCallback instances,
                    // distinguished by selector.
                    getDictionaryImportManager().callback = new AppCallback(this, (byte) 0x2);
                    DownloadRepository importManager = getDictionaryImportManager();
                    DictionaryPipelineCoordinator coordinator = this.dictionaryPipelineCoordinator;
                    if (coordinator == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dictionaryPipelineCoordinator");
                        throw null;
                    }
                    // Finished imports are routed to the coordinator's onImportTerminal by a bound
                    // method reference.
                    FunctionReferenceAdapter adapter = new FunctionReferenceAdapter(1, coordinator, DictionaryPipelineCoordinator.class, "onImportTerminal", "onImportTerminal(Lcom/example/research/ui/settings/ImportState;)V", 0, (byte) 2);
                    importManager.terminalHandler = adapter;
                    AppCallback registryCallback = new AppCallback(this, (byte) 0x3);
                    getDownloadManager().listener = registryCallback;
                    DownloadManager successManager = getDownloadManager();
                    DictionaryPipelineCoordinator downloadSuccessCoordinator = this.dictionaryPipelineCoordinator;
                    if (downloadSuccessCoordinator == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dictionaryPipelineCoordinator");
                        throw null;
                    }
                    // A completed download calls onDownloadSuccess on the coordinator.
                    successManager.successHandler = new AdaptedReference(0, downloadSuccessCoordinator, DictionaryPipelineCoordinator.class, "onDownloadSuccess", "onDownloadSuccess()V", 0, (byte) 6);
                    DownloadManager terminalManager = getDownloadManager();
                    DictionaryPipelineCoordinator downloadTerminalCoordinator = this.dictionaryPipelineCoordinator;
                    if (downloadTerminalCoordinator == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dictionaryPipelineCoordinator");
                        throw null;
                    }
                    FunctionReferenceAdapter downloadTerminalAdapter = new FunctionReferenceAdapter(1, downloadTerminalCoordinator, DictionaryPipelineCoordinator.class, "onDownloadTerminal", "onDownloadTerminal(Lcom/example/research/feature/download/model/DownloadState;)V", 0, (byte) 3);
                    // Download terminal states go to onDownloadTerminal; this is the final wiring
                    // step.
                    terminalManager.terminalHandler = downloadTerminalAdapter;
                    return;
                }
                // Reached only if the list held null; setup then stops before the client is built.
                IllegalStateHelper.fail("protocols must not contain null");
                return;
            }
            IllegalStateHelper.failWithList(collection, "protocols must not contain http/1.0: ");
            return;
        } else {
            // Reached when H2_PRIOR_KNOWLEDGE is combined with other protocols.
            IllegalStateHelper.failWithList(collection, "protocols containing h2_prior_knowledge cannot use other protocols: ");
            return;
        }
    }

    /**
     * Does nothing but the superclass call if memory pressure arrives before the local repository
     * exists.
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (this.localDictionaryRepository != null) {
            DownloadSource source = getLocalDictionaryRepository().downloadSource;
            // Every trim level is forwarded to the source's trimmer.
            source.trimmer.trim(level);
            ImportScope importScope = source.importScope;
            // At TRIM_MEMORY_RUNNING_CRITICAL and at every higher level, the progress cache is
            // also emptied.
            if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
                DictionaryUseCase cached = importScope.cache;
                // Clears under the holder's monitor, so code synchronizing on the same holder
                // never sees it mid-clear.
                synchronized (cached) {
                    ((ProgressCache) cached.value).clear();
                }
                return;
            }
        }
    }
}
