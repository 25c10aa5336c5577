/*
 * Lists the extras page's gags. ExtrasActivity shows their titles by ordinal and maps a tapped row
 * back through values(), so the declaration order is the list order.
 */
package dev.lansalor.app.extras;

/** The extras page's jokes, in list order. GagArtwork draws each one. */
public enum Gag {
    ROOT("Root access"),
    RAM("Download more RAM"),
    BOSS("Rubber duck debugging"),
    TOOLBOX("Toolbox"),
    CLONE("Clone"),
    FREEZE("Freeze"),
    BACKUP("Backup"),
    GRAVITY("Anti-gravity patch"),
    LICENSE("Licence check"),
    NOTES("Release notes"),
    CUSTOM("Custom patch"),
    LUCKY("Feeling lucky"),
    DEEP("Deep clean"),
    ADS("Remove ads"),
    SUSPICIOUS("Suspicious maths"),
    EXPERT("Expert mode"),
    OPTIMISE("Optimise"),
    TURBO("Turbo mode"),
    ADVANCED("Advanced settings"),
    /** Drawn by GagArtwork's default branch. */
    PATIENCE("Almost done");

    /**
     * Shown both as the list row and as the dialog title.
     */
    public final String title;

    Gag(String title) {
        this.title = title;
    }
}
