package unnamed;

import androidx.activity.EdgeToEdge;

/** The library's default navigation-bar scrims, and the bar-style enforcer made once per process. */
public final class EdgeToEdgeDefaults {
    public static final int LIGHT_SCRIM = EdgeToEdge.getDefaultLightScrim();
    public static final int DARK_SCRIM = EdgeToEdge.getDefaultDarkScrim();
    public static BarStyleEnforcer enforcer;
}
