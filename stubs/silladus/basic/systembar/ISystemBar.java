/*
 * Getters for status and navigation bar styling.
 */
package silladus.basic.systembar;

/** Stand-in for silladus.basic's ISystemBar (not served by any registry): an activity's system bar style. */
public interface ISystemBar {
    int statusBarColor();

    boolean lightStatusBar();

    boolean isClipToPadding();

    int getNavigationBarColor();

    boolean lightNavigationBar();
}
