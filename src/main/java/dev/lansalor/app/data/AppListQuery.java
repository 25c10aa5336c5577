/*
 * Builds the main list's view of the inventory. apply takes the full list from AppRepository,
 * keeps the entries that match a search text, and returns a new sorted list; the input list is
 * left untouched.
 */
package dev.lansalor.app.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Filters and orders the inventory for the main list. */
public final class AppListQuery {
    /** Sort orders stored under the "sortby" setting. */
    public static final int BY_NAME = 0, BY_PACKAGE = 1, BY_UPDATE = 2;

    private AppListQuery() {}

    /**
     * Keeps the apps whose label or package contains the query in any case, sorts them by the
     * order and, with recentOnTop, moves the apps updated within days to the front.
     */
    public static List<InstalledApp> apply(List<InstalledApp> apps, String query,
                                           boolean recentOnTop, int sortOrder, int days, long now) {
        // The query is lower-cased once with the root locale, so matching does not depend on the
        // device language. An empty query matches every app, which is how MenuActivity gets the
        // whole list.
        String needle = query.toLowerCase(Locale.ROOT);
        List<InstalledApp> result = new ArrayList<>();
        for (InstalledApp app : apps)
            if (app.label.toLowerCase(Locale.ROOT).contains(needle)
                    || app.packageName.toLowerCase(Locale.ROOT).contains(needle)) result.add(app);
        // Any order other than BY_PACKAGE or BY_UPDATE falls back to case-insensitive label order.
        // BY_UPDATE puts the newest update first.
        Comparator<InstalledApp> order = sortOrder == BY_PACKAGE
                ? Comparator.comparing(app -> app.packageName)
                : sortOrder == BY_UPDATE
                ? Comparator.comparingLong((InstalledApp app) -> app.updatedAt).reversed()
                : Comparator.comparing(app -> app.label, String.CASE_INSENSITIVE_ORDER);
        if (recentOnTop)
            order = Comparator.comparing((InstalledApp app) -> !app.recentlyUpdated(now, days)).thenComparing(order);
        result.sort(order);
        return result;
    }
}
