/*
 * Checks AppListQuery.apply on three fixed apps against a fixed clock: case-insensitive matching
 * on label or package, the three sort orders, and the recent-on-top option. That option lifts apps
 * updated within a number of days ahead of the rest while keeping the chosen order inside each
 * part.
 */
package dev.lansalor.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AppListQueryTest {
    /**
     * Millisecond constants. NOW sits at day 100, so every update time used below stays positive.
     */
    private static final long DAY = 86_400_000L, NOW = 100 * DAY;

    private static InstalledApp app(String pkg, String label, long updated) {
        // Only package, label and update time vary between test apps. Every boolean flag is the
        // same for all of them.
        return new InstalledApp(pkg, label, true, false, false, false, false, false, false, false, updated);
    }

    /**
     * Ages at NOW: mail 5 days, Atlas 40 days, Clock half a day.
     */
    private static final List<InstalledApp> APPS = List.of(app("com.b.mail", "mail", NOW - 5 * DAY),
            app("org.z.Maps", "Atlas", NOW - 40 * DAY), app("net.a.clock", "Clock", NOW - DAY / 2));

    private static List<String> labels(boolean recentOnTop, int sortOrder, int days, String query) {
        List<String> labels = new ArrayList<>();
        for (InstalledApp app : AppListQuery.apply(APPS, query, recentOnTop, sortOrder, days, NOW)) labels.add(app.label);
        return labels;
    }

    @Test
    public void filterMatchesLabelOrPackageInAnyCase() {
        // "MAPS" matches only Atlas's package org.z.Maps, not its label, which shows both the
        // package match and the case folding.
        assertEquals(List.of("Atlas"), labels(false, 0, 1, "MAPS"));
        assertEquals(List.of("mail"), labels(false, 0, 1, "MaI"));
        assertEquals(List.of(), labels(false, 0, 1, "weather"));
    }

    @Test
    public void sortOrdersByNamePackageOrLatestUpdate() {
        assertEquals(List.of("Atlas", "Clock", "mail"), labels(false, AppListQuery.BY_NAME, 1, ""));
        // Package order is com.b.mail, net.a.clock, org.z.Maps. Update order is newest first.
        assertEquals(List.of("mail", "Clock", "Atlas"), labels(false, AppListQuery.BY_PACKAGE, 1, ""));
        assertEquals(List.of("Clock", "mail", "Atlas"), labels(false, AppListQuery.BY_UPDATE, 1, ""));
    }

    @Test
    public void appsUpdatedWithinTheDaysComeFirstInTheirOrder() {
        // With 1 day only Clock, at half a day, counts as recent. With 10 days Clock and mail both
        // count and stay in name order. With 0 days none does.
        assertEquals(List.of("Clock", "Atlas", "mail"), labels(true, AppListQuery.BY_NAME, 1, ""));
        assertEquals(List.of("Clock", "mail", "Atlas"), labels(true, AppListQuery.BY_NAME, 10, ""));
        assertEquals(List.of("Atlas", "Clock", "mail"), labels(true, AppListQuery.BY_NAME, 0, ""));
        // The cutoff is strict: exactly 5 days old is not recent, one millisecond newer is.
        assertTrue(app("p", "p", NOW - 5 * DAY + 1).recentlyUpdated(NOW, 5));
        assertFalse(app("p", "p", NOW - 5 * DAY).recentlyUpdated(NOW, 5));
    }
}
