/*
 * Holds the immutable facts about one package that AppRepository reads and that the list, the
 * settings filters and the menus use. recentlyUpdated is its only behaviour.
 */
package dev.lansalor.app.data;

/** One installed package as the app list shows it. */
public final class InstalledApp {
    public final String packageName;
    public final String label;
    public final boolean enabled;
    public final boolean system;
    public final boolean license;
    public final boolean billing;
    public final boolean ads;
    public final boolean external;
    /** An optimised (odex) copy sits beside the APK. */
    public final boolean compiled;
    public final boolean split;
    public final long updatedAt;

    public InstalledApp(String packageName, String label, boolean enabled, boolean system,
                        boolean license, boolean billing, boolean ads, boolean external,
                        boolean compiled, boolean split, long updatedAt) {
        this.packageName = packageName;
        this.label = label;
        this.enabled = enabled;
        this.system = system;
        this.license = license;
        this.billing = billing;
        this.ads = ads;
        this.external = external;
        this.compiled = compiled;
        this.split = split;
        this.updatedAt = updatedAt;
    }

    /** True when the last update lies less than the given number of days before now. */
    public boolean recentlyUpdated(long now, int days) {
        // Both times are in milliseconds, and 86,400,000 is one day. The long literal keeps the
        // product from overflowing int. Example: days 3 gives 259,200,000, so an update 2 days ago
        // passes and one 3 days ago does not. With days 0 no past update passes.
        return now - updatedAt < days * 86_400_000L;
    }
}
