/*
 * Exposes Compose and AndroidX internals through static fields and package-private methods, so
 * that other code can build layout nodes, read theme locals and reach the internal setters of
 * SubcomposeLayoutState. The fields are read once, when the class initializes. The methods look up
 * their value on each call. The class keeps no state of its own.
 */
package unnamed;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.material3.Typography;
import androidx.compose.material3.TypographyKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.layout.SubcomposeLayoutState;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.lifecycle.viewmodel.internal.CloseableCoroutineScope;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Layout-node setters and other Compose/AndroidX values that Kotlin may not name (library-internal). */
public final class LayoutConstants {
    /**
     * These four are the ComposeUiNode setter functions, each taking a node and a value. They
     * cover the measure policy, the resolved composition locals, the key hash and the modifier.
     */
    public static final Function2 SetMeasurePolicy = ComposeUiNode.Companion.getSetMeasurePolicy();
    public static final Function2 SetLocals = ComposeUiNode.Companion.getSetResolvedCompositionLocals();
    public static final Function2 SetKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash();
    public static final Function2 SetModifier = ComposeUiNode.Companion.getSetModifier();
    public static final Alignment Center = Alignment.Companion.getCenter();
    public static final Alignment.Horizontal CenterHorizontally = Alignment.Companion.getCenterHorizontally();

    static Function0 layoutNodeFactory() { return ComposeUiNode.Companion.getConstructor(); }
    static ProvidableCompositionLocal<ColorScheme> colors() { return ColorSchemeKt.getLocalColorScheme(); }
    static ProvidableCompositionLocal<Typography> typography() { return TypographyKt.getLocalTypography(); }
    static BoxScope boxScope() { return BoxScopeInstance.INSTANCE; }
    static MeasurePolicy boxPolicy(Alignment alignment, boolean propagate) { return BoxKt.maybeCachedBoxMeasurePolicy(alignment, propagate); }
    /**
     * The changed argument is the Compose change bitmask, passed on unaltered from the calling
     * composable.
     */
    static MeasurePolicy columnPolicy(Arrangement.Vertical v, Alignment.Horizontal h, Composer c, int changed) { return ColumnKt.columnMeasurePolicy(v, h, c, changed); }
    /**
     * The scope is returned as Object, so callers must cast it. Closing the scope cancels the job
     * in its context.
     */
    static Object closeableScope(CoroutineContext context) { return new CloseableCoroutineScope(context); }
    /**
     * The $ui_release suffix is how internal members of the ui module appear to Java. These
     * getters return the setters for the root, the composition context and the measure policy.
     */
    static Function2 stateSetter(SubcomposeLayoutState s) { return s.getSetRoot$ui_release(); }
    static Function2 contextSetter(SubcomposeLayoutState s) { return s.getSetCompositionContext$ui_release(); }
    static Function2 measureSetter(SubcomposeLayoutState s) { return s.getSetMeasurePolicy$ui_release(); }
    /**
     * Makes the subcomposed children recompose even when their inputs have not changed.
     */
    static void forceRecompose(SubcomposeLayoutState s) { s.forceRecomposeChildren$ui_release(); }
}
