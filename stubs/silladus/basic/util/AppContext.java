/*
 * Static holder for the Application, which is null until init runs.
 */
package silladus.basic.util;

import android.app.Application;

/** Stand-in for silladus.basic's AppContext (not served by any registry): holds the Application. */
public final class AppContext {
    private static Application application;

    private AppContext() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application get() {
        return application;
    }
}
