package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.random.Random
import kotlin.reflect.KClass

/** The activity's lifecycle as MainActivity reads it: currentState as a field, kept in step by an observer. */
class LifecycleTracker(private val lifecycle: Lifecycle) : LifecycleEventObserver {
    @JvmField var currentState: Lifecycle.State = lifecycle.currentState

    init { lifecycle.addObserver(this) }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) { currentState = event.targetState }

    fun addObserver(observer: LifecycleObserver) = lifecycle.addObserver(observer)

    fun removeObserver(observer: LifecycleObserver) = lifecycle.removeObserver(observer)
}

/** The lifecycle a registered key is bound to, with the observers added for it. */
class LifecycleEntry(@JvmField val lifecycle: LifecycleTracker) {
    @JvmField val observers = ArrayList<LifecycleEventObserver>()

    fun clear() {
        observers.forEach(lifecycle::removeObserver)
        observers.clear()
    }
}

/** The activity's result registry: keys, request codes, live callbacks and results that came while none listened. */
class ResultRegistry(private val activity: Activity) {
    @JvmField val keyToCallback = LinkedHashMap<String, LifecycleEntry>()
    private val keyToRc = HashMap<String, Int>()
    private val rcToKey = HashMap<Int, String>()
    private val listening = HashMap<String, Pair<ActivityResultCallback<Any?>, RequestPermissionContract>>()
    private val pending = HashMap<String, Any?>()

    fun reserveKey(key: String) {
        if (keyToRc.containsKey(key)) return
        var rc: Int
        do rc = Random.nextInt(Int.MAX_VALUE - 0x10000) + 0x10000 while (rcToKey.containsKey(rc))
        keyToRc[key] = rc
        rcToKey[rc] = key
    }

    @Suppress("UNCHECKED_CAST")
    fun listen(key: String, callback: Any, contract: RequestPermissionContract) {
        val cb = callback as ActivityResultCallback<Any?>
        listening[key] = cb to contract
        if (pending.containsKey(key)) {
            val result = pending.remove(key)
            cb.onActivityResult(if (result is ActivityResult) contract.parseResult(result.resultCode, result.data) else result)
        }
    }

    fun stopListening(key: String) { listening.remove(key) }

    fun unregister(key: String) {
        keyToRc.remove(key)?.let { rcToKey.remove(it) }
        listening.remove(key)
        pending.remove(key)
        keyToCallback.remove(key)?.clear()
    }

    fun launch(key: String, contract: RequestPermissionContract, input: String) {
        val rc = keyToRc[key] ?: throw IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract $contract and input $input. You must ensure the ActivityResultLauncher is registered before calling launch().")
        val sync = contract.getSynchronousResult(activity, input)
        if (sync != null) {
            Handler(Looper.getMainLooper()).post { deliver(key, sync.value) }
            return
        }
        val intent = contract.createIntent(activity, input)
        ActivityCompat.requestPermissions(activity, intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS) ?: emptyArray(), rc)
    }

    /** False when the request code is not one of this registry's. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = rcToKey[requestCode] ?: return false
        deliver(key, ActivityResult(resultCode, data))
        return true
    }

    private fun deliver(key: String, result: Any?) {
        val target = listening[key]
        if (target == null) pending[key] = result
        else target.first.onActivityResult(if (result is ActivityResult) target.second.parseResult(result.resultCode, result.data) else result)
    }
}

/** Binds a key's callback to the lifecycle: listening from ON_START, not after ON_STOP, gone at ON_DESTROY. */
class RegistryObserver(
    private val registry: ResultRegistry,
    private val key: String,
    val callback: Any,
    private val contract: RequestPermissionContract,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> registry.listen(key, callback, contract)
            Lifecycle.Event.ON_STOP -> registry.stopListening(key)
            Lifecycle.Event.ON_DESTROY -> registry.unregister(key)
            else -> {}
        }
    }
}

class RequestPermissionContract(kind: Byte) : ActivityResultContract<String, Boolean>() {
    private val contract = ActivityResultContracts.RequestPermission()
    override fun createIntent(context: Context, input: String) = contract.createIntent(context, input)
    override fun parseResult(resultCode: Int, intent: Intent?) = contract.parseResult(resultCode, intent)
    override fun getSynchronousResult(context: Context, input: String) = contract.getSynchronousResult(context, input)
}

class ResultLauncher(
    private val registry: ResultRegistry,
    private val key: String,
    private val requestContract: RequestPermissionContract,
    kind: Byte,
) : ActivityResultLauncher<String>() {
    override val contract: ActivityResultContract<String, *> get() = requestContract
    override fun launch(input: String, options: ActivityOptionsCompat?) = registry.launch(key, requestContract, input)
    override fun unregister() = registry.unregister(key)
}

/** `by viewModels()`: the view model made on first use from the activity's store, factory and extras. */
@Suppress("UNCHECKED_CAST")
class LazyViewModel(
    kclass: KClass<*>,
    store: Function0<Any?>,
    factory: Function0<Any?>,
    extras: Function0<Any?>,
) : kotlin.Lazy<ViewModel> by ViewModelLazy(
    kclass as KClass<ViewModel>,
    { store() as ViewModelStore },
    { factory() as ViewModelProvider.Factory },
    { extras() as CreationExtras },
)

/** Kinds 0 and 2: the activity's view-model store; 1 and 3: its default creation extras. */
class OwnerLambda(private val activity: ComponentActivity, private val kind: Byte) : Function0<Any> {
    override fun invoke(): Any =
        if (kind.toInt() == 0 || kind.toInt() == 2) activity.viewModelStore else activity.defaultViewModelCreationExtras
}

/** Kinds 5 and 6: the activity's default view-model factory; 16: the plain no-argument factory. */
class FactoryLambda(private val activity: ComponentActivity?, private val kind: Byte) : Function0<ViewModelProvider.Factory> {
    constructor(kind: Byte) : this(null, kind)

    override fun invoke(): ViewModelProvider.Factory =
        activity?.defaultViewModelProviderFactory ?: ViewModelProvider.NewInstanceFactory()
}

/** Night mode as the system configuration reports it. */
class DarkDetector(kind: Byte) : (Resources) -> Boolean {
    override fun invoke(resources: Resources) =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

class BarStyle(lightScrim: Int, darkScrim: Int, detector: DarkDetector) {
    @JvmField val style = SystemBarStyle.auto(lightScrim, darkScrim, detector)
}

/** Marks the decor view's edge-to-edge child. */
interface EdgeToEdgeTag

open class BarStyleEnforcer : EdgeToEdgeTag {
    open fun enforce(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
        }
    }
}

class Api35BarStyleEnforcer : BarStyleEnforcer() {
    override fun enforce(window: Window) {
        window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS }
    }
}

/** Draws the activity behind the system bars with the given bar styles. */
class EdgeToEdgeEnabler(
    enforcer: BarStyleEnforcer,
    private val statusBarStyle: BarStyle,
    private val navigationBarStyle: BarStyle,
    private val activity: ComponentActivity,
    view: View,
) : Runnable {
    override fun run() = activity.enableEdgeToEdge(statusBarStyle.style, navigationBarStyle.style)
}

/** The hidden decor-view child that applies edge-to-edge again when the configuration (dark mode) changes. */
class EdgeToEdgeMarkerView(private val enabler: EdgeToEdgeEnabler, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        enabler.run()
    }
}

/** Compose's ComposeView (final in the library): hosts the content set from Java. */
class ComposeHostView(context: Context) : AbstractComposeView(context) {
    private val content = mutableStateOf<(@Composable () -> kotlin.Unit)?>(null)

    override var shouldCreateCompositionOnAttachedToWindow: Boolean = false
        private set

    @Composable
    override fun Content() { content.value?.invoke() }

    @Suppress("UNCHECKED_CAST")
    fun setContent(block: Function2<Composer, Int, Any?>) {
        shouldCreateCompositionOnAttachedToWindow = true
        content.value = block as @Composable () -> kotlin.Unit
        if (isAttachedToWindow) createComposition()
    }
}

object ContentLayout {
    @JvmField val DEFAULT_PARAMS = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

