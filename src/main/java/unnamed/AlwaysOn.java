/*
 * Offers one check, isEnabled, that returns true on every call.
 */
package unnamed;

public final class AlwaysOn {
    public final boolean isEnabled() {
        return true;
    }
}
