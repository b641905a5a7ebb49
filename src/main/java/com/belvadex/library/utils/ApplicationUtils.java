/*
 * Resolves the process's Application once, at class load, through reflection on hidden framework
 * classes, and derives a fixed debuggable flag from it. The label and version details are read
 * lazily from the PackageManager on the first getter call and cached in static fields. A single
 * version load fills both the code and the name.
 */
package com.belvadex.library.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * A class used to access information about the <code>Application</code> instantiated first and to detect if the application is debuggable.
 */
public final class ApplicationUtils {

    /**
     * Assigned exactly once, in the static block's finally clause; it is null if both reflective
     * lookups failed.
     */
    private static final Application sCurrentApplication;
    private static final boolean sDEBUG;

    private static String sApplicationName;
    private static int sVersionCode;
    private static String sVersionName;

    static {
        // The initial application is tried first; a null result is turned into an exception so the
        // catch below tries the second source.
        Application app = null;
        try {
            // Fetch initial application
            app = (Application) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
            if (app == null) {
                throw new IllegalStateException("Static initialization of Applications must be on main thread.");
            }
        } catch (Exception e1) {
            // Fetch current application
            try {
                // Fallback lookup; any failure here is swallowed and leaves app null.
                app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e2) {
            }
        } finally {
            sCurrentApplication = app;
        }

        boolean debug = false;
        try {
            // If the application is null this throws, the exception is caught, and the flag stays
            // false.
            ApplicationInfo app_info = sCurrentApplication.getApplicationInfo();
            // Bit test against the debuggable flag in the application info.
            debug = (app_info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (Exception e) {
        } finally {
            sDEBUG = debug;
        }
    }

    /**
     * Constructs a ApplicationUtils object.
     */
    private ApplicationUtils() {
    }

    /**
     * @return the first instantiated {@link android.app.Application} object.
     */
    public static Application getApplication() {
        return sCurrentApplication;
    }

    /**
     * @return <code>true</code> if the <code>Application</code> is on debug mode; <code>false</code> otherwise.
     */
    public static boolean isDEBUG() {
        return sDEBUG;
    }

    /**
     * @return the application name.
     */
    public static String getApplicationName() {
        if (sApplicationName == null) {
            loadApplicationName();
        }
        return sApplicationName;
    }

    /**
     * @return the application version code.
     */
    public static int getVersionCode() {
        // A stored 0 counts as not loaded, so the lookup repeats on each call while the code is
        // still 0.
        if (sVersionCode == 0) {
            loadVersionInfo();
        }
        return sVersionCode;
    }

    /**
     * @return the application version name.
     */
    public static String getVersionName() {
        // Either version getter calls loadVersionInfo, which fills both the code and the name in
        // one query.
        if (sVersionName == null) {
            loadVersionInfo();
        }
        return sVersionName;
    }

    private static void loadApplicationName() {
        try {
            PackageInfo pInfo = sCurrentApplication.getPackageManager().getPackageInfo(sCurrentApplication.getPackageName(), 0);
            // Uses the label as loaded by the PackageManager; if the package is not found the name
            // stays null and the next call tries again.
            sApplicationName = pInfo.applicationInfo.loadLabel(sCurrentApplication.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private static void loadVersionInfo() {
        try {
            PackageInfo info = sCurrentApplication.getPackageManager().getPackageInfo(sCurrentApplication.getPackageName(), 0);
            sVersionCode = info.versionCode;
            sVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
