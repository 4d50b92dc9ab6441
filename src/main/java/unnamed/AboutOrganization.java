/*
 * Immutable record of one organization name, whose equality, hash and text form all depend on that
 * name alone; one companion object is created when the class loads.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class AboutOrganization {
    public static final AboutOrganizationCompanion Companion = new AboutOrganizationCompanion();

    public final String name;

    public AboutOrganization(String name, int seen0) {
        // Bit 0 of seen0 says whether name was supplied: seen0 = 1 keeps the argument, while seen0
        // = 0 or 2 ignores it and stores "".
        if (0 == (seen0 & 1)) {
            this.name = "";
        } else {
            this.name = name;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof AboutOrganization)) { return false; }
        AboutOrganization that = (AboutOrganization) other;
        if (!Intrinsics.areEqual(name, that.name)) { return false; }
        return true;
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        return HashUtils.concat("AboutOrganization(name=", name , ")");
    }
}
