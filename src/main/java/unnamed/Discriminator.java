package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Runtime annotation carrying a discriminator name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Discriminator {
    /**
     * Read through reflection at runtime, which is why the annotation keeps RUNTIME retention.
     */
    String discriminator();
}
