/*
 * Hosts the app's single screen: it enables edge-to-edge bars, asks once for the notification
 * permission, loads stored settings, and shows composed content. The constructor registers the
 * permission launcher with the activity-result registry and sets up two view-model holders. That
 * registration must happen before the activity reaches STARTED. onCreate then runs the bar setup
 * before super.onCreate, reads four stored values by blocking on coroutines, and hands any shared
 * text to the text view model. Shared text reaches handleProcessTextIntent both at creation and
 * through onNewIntent.
 */
package com.example.research;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlinx.coroutines.BuildersKt;
import unnamed.Api35BarStyleEnforcer;
import unnamed.AppContent;
import unnamed.BarStyle;
import unnamed.BarStyleEnforcer;
import unnamed.BaseActivity;
import unnamed.ComposableContent;
import unnamed.ComposeHostView;
import unnamed.ConfigLoader;
import unnamed.ContentLayout;
import unnamed.Controller;
import unnamed.DarkDetector;
import unnamed.EdgeToEdgeDefaults;
import unnamed.EdgeToEdgeEnabler;
import unnamed.EdgeToEdgeMarkerView;
import unnamed.EdgeToEdgeTag;
import kotlin.coroutines.EmptyCoroutineContext;
import unnamed.FactoryLambda;
import unnamed.IllegalStateHelper;
import unnamed.ImportJob;
import unnamed.LazyViewModel;
import unnamed.LifecycleEntry;
import unnamed.LifecycleTracker;
import unnamed.OwnerLambda;
import unnamed.RegistryObserver;
import unnamed.RequestPermissionContract;
import unnamed.ResultLauncher;
import unnamed.ResultRegistry;
import unnamed.DisplayOptions;
import unnamed.TextInput;
import unnamed.ThemeMode;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Assigned in onCreate from the stored display options, or from DisplayOptions(false, false,
     * true) when loading them throws.
     */
    public DisplayOptions settings;
    public final LazyViewModel textViewModel;
    public final LazyViewModel dictionaryViewModel;
    /**
     * Created in the constructor and launched from onCreate with the POST_NOTIFICATIONS permission
     * string.
     */
    public final ResultLauncher permissionLauncher;

    /**
     * Builds the launcher and view-model holders during construction, which is before any
     * lifecycle state is reached, so the STARTED check below passes.
     */
    public MainActivity() {
        RequestPermissionContract requestPermissionContract;
        String key;
        RegistryObserver registryObserver;
        ResultLauncher resultLauncher;
        requestPermissionContract = new RequestPermissionContract((byte) 1);
        IllegalStateHelper illegalStateHelper = new IllegalStateHelper((byte) 0x1a);
        ResultRegistry activityResultRegistry = this.activityResultRegistry;
        // Each registration takes the next value of the shared counter, so keys stay distinct; a
        // counter at 4 yields "activity_rq#4" and leaves 5 for the next caller.
        key = "activity_rq#" + requestCodeCounter.getAndIncrement();
        LinkedHashMap keyToCallback = activityResultRegistry.keyToCallback;
        LifecycleTracker lifecycle = this.lifecycleRegistry;
        // Registering at or after STARTED would miss results delivered while the activity starts,
        // so it is rejected with an exception.
        if (lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0) {
            String message = "LifecycleOwner " + this + " is attempting to register while current state is " + lifecycle.currentState + ". LifecycleOwners must call register before they are STARTED.";
            throw new IllegalStateException(message);
        }
        activityResultRegistry.reserveKey(key);
        // An entry already stored under this key is reused; otherwise a new one is bound to this
        // activity's lifecycle.
        LifecycleEntry wrapped = (LifecycleEntry) keyToCallback.get(key);
        if (wrapped == null) {
            wrapped = new LifecycleEntry(lifecycle);
        }
        registryObserver = new RegistryObserver(activityResultRegistry, key, illegalStateHelper, requestPermissionContract);
        // The observer is attached to the lifecycle and recorded in the entry, and the entry is
        // then stored under the key.
        wrapped.lifecycle.addObserver(registryObserver);
        wrapped.observers.add(registryObserver);
        keyToCallback.put(key, wrapped);
        // Shares the registry, key and contract with the observer above, so launches and their
        // results meet under the same key.
        resultLauncher = new ResultLauncher(activityResultRegistry, key, requestPermissionContract, (byte) 0);
        this.permissionLauncher = resultLauncher;
        FactoryLambda textFactory = new FactoryLambda(this, (byte) 5);
        // Holder for the Controller view model, built from the owner and factory lambdas and read
        // through getValue.
        this.textViewModel = new LazyViewModel(Reflection.getOrCreateKotlinClass(Controller.class), new OwnerLambda(this, (byte) 0), textFactory, new OwnerLambda(this, (byte) 1));
        FactoryLambda wordImportFactory = new FactoryLambda(this, (byte) 6);
        // Second holder, of the same form, for the ImportJob view model.
        this.dictionaryViewModel = new LazyViewModel(Reflection.getOrCreateKotlinClass(ImportJob.class), new OwnerLambda(this, (byte) 2), wordImportFactory, new OwnerLambda(this, (byte) 3));
    }

    /**
     * Acts only on PROCESS_TEXT intents and prefers the editable text extra, falling back to the
     * read-only one; when both are absent nothing happens.
     */
    public final void handleProcessTextIntent(Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.PROCESS_TEXT")) {
            CharSequence charSequence = intent.getCharSequenceExtra("android.intent.extra.PROCESS_TEXT");
            if (charSequence == null) {
                charSequence = intent.getCharSequenceExtra("android.intent.extra.PROCESS_TEXT_READONLY");
            }
            if (charSequence != null) {
                String string = charSequence.toString();
                // The text is wrapped in a TextInput and passed to the Controller's process
                // method.
                if (string != null) {
                    ((Controller) this.textViewModel.getValue()).process(new TextInput(string));
                }
            }
        }
    }

    /**
     * Order matters here: bar styling and the decor-view marker are set before super.onCreate,
     * then permission, settings, intent, and finally content.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        EmptyCoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
        int scrim = 0x0;
        int darkDetector = 0x12;
        // The status bar gets scrim 0 for both light and dark, while the navigation bar uses the
        // default light and dark scrims.
        BarStyle statusBarStyle = new BarStyle(scrim, scrim, new DarkDetector((byte) darkDetector));
        int lightScrim = EdgeToEdgeDefaults.LIGHT_SCRIM;
        int darkScrim = EdgeToEdgeDefaults.DARK_SCRIM;
        DarkDetector navigationDetector = new DarkDetector((byte) darkDetector);
        BarStyle navigationBarStyle = new BarStyle(lightScrim, darkScrim, navigationDetector);
        View view = this.getWindow().getDecorView();
        BarStyleEnforcer enforcer = EdgeToEdgeDefaults.enforcer;
        // One enforcer is cached statically and shared; the first call picks the API 35 variant on
        // Android 15 and later, otherwise the base one.
        if (enforcer == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                enforcer = new Api35BarStyleEnforcer();
            } else {
                enforcer = new BarStyleEnforcer();
            }
            EdgeToEdgeDefaults.enforcer = enforcer;
        }
        EdgeToEdgeEnabler edgeToEdgeEnabler = new EdgeToEdgeEnabler(enforcer, statusBarStyle, navigationBarStyle, this, view);
        ViewGroup group = (ViewGroup) view;
        // Add the marker view only if the decor view does not already hold one
        boolean hasMarker = false;
        // Scans the decor view's direct children for a tag of the marker's type; a null child at a
        // valid index is treated as out of bounds.
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child == null) {
                throw new IndexOutOfBoundsException();
            }
            if (child.getTag() instanceof EdgeToEdgeTag) {
                hasMarker = true;
                break;
            }
        }
        if (!hasMarker) {
            Context context = group.getContext();
            View marker = new EdgeToEdgeMarkerView(edgeToEdgeEnabler, context);
            marker.setTag(enforcer);
            // The marker stays hidden and skips drawing, so it adds no visible content.
            marker.setVisibility(View.GONE);
            marker.setWillNotDraw(true);
            group.addView(marker);
        }
        // Applies the bar styles and then lets the enforcer adjust the window.
        edgeToEdgeEnabler.run();
        enforcer.enforce(this.getWindow());
        super.onCreate(savedInstanceState);
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean notificationGranted;
            int result = ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS");
            if (result == PackageManager.PERMISSION_GRANTED) {
                notificationGranted = true;
            } else {
                notificationGranted = false;
            }

            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            boolean permissionRequested = sharedPreferences.getBoolean("notification_permission_requested", false);
            // The flag is written before launching, so the prompt appears at most once. With no
            // grant and no flag, it sets the flag and asks; on the next launch, still without a
            // grant, the flag is true and nothing is asked.
            if (!notificationGranted && !permissionRequested) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("notification_permission_requested", true);
                editor.apply();
                this.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            }
        }
        ReSearchApplication application = (ReSearchApplication) this.getApplication();
        // Stored settings are read synchronously before the content is composed
        ThemeMode themeMode;
        String languageSetting;
        DisplayOptions settings;
        try {
            // Each runBlocking call blocks the main thread until its loader finishes; if loading
            // the theme throws, SYSTEM is used.
            themeMode = (ThemeMode) BuildersKt.runBlocking(emptyContext, new ConfigLoader(application, null, (byte) 0x3));
        } catch (Exception e) {
            themeMode = ThemeMode.SYSTEM;
        }
        try {
            languageSetting = (String) BuildersKt.runBlocking(emptyContext, new ConfigLoader(application, null, (byte) 0x1));
        } catch (Exception e) {
            // If loading the language fails, the value "system" is used.
            languageSetting = "system";
        }
        boolean enabled = true;
        try {
            // If loading this flag fails, it keeps its initial value of true.
            enabled = (Boolean) BuildersKt.runBlocking(emptyContext, new ConfigLoader(application, null, (byte) 0));
        } catch (Exception e) {
        }
        try {
            settings = (DisplayOptions) BuildersKt.runBlocking(emptyContext, new ConfigLoader(application, null, (byte) 0x2));
        } catch (Exception e) {
            settings = new DisplayOptions(false, false, true);
        }
        this.settings = settings;
        Intent intent = this.getIntent();
        // The launching intent is processed before the content is built.
        this.handleProcessTextIntent(intent);
        AppContent block = new AppContent(this, themeMode, languageSetting, enabled);
        ComposableContent content = new ComposableContent(-524281482, true, block);
        ViewGroup.LayoutParams params = ContentLayout.DEFAULT_PARAMS;
        Window window = this.getWindow();
        // The first child of the content frame is reused when it is already a compose host;
        // otherwise a new host is created.
        View wrapper = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeHostView existingView = null;
        if (wrapper instanceof ComposeHostView) {
            existingView = (ComposeHostView) wrapper;
        }
        if (existingView == null) {
            ComposeHostView composeView = new ComposeHostView(this);
            composeView.setParentCompositionContext(null);
            composeView.setContent(content);
            View decorViewWindow = this.getWindow().getDecorView();
            // Each owner tag is set only when no owner is found, so owners placed earlier are not
            // replaced.
            if (ViewTreeLifecycleOwner.get(decorViewWindow) == null) {
                decorViewWindow.setTag(R.id.view_tree_lifecycle_owner, this);
            }
            if (ViewTreeViewModelStoreOwner.get(decorViewWindow) == null) {
                decorViewWindow.setTag(R.id.view_tree_view_model_store_owner, this);
            }
            if (ViewTreeSavedStateRegistryOwner.get(decorViewWindow) == null) {
                decorViewWindow.setTag(R.id.view_tree_saved_state_registry_owner, this);
            }
            this.setContentView(composeView, ContentLayout.DEFAULT_PARAMS);
        } else {
            // An existing host gets the new content in place of its old content.
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
        }
    }

    /**
     * Lets an activity that is already running receive newly shared text.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleProcessTextIntent(intent);
    }
}
