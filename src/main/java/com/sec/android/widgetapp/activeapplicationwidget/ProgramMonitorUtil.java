/*
 * Keeps two fixed lists of package names, one to be shown and one to be hidden in the monitor
 * widget. It copies each list into its own hash set whenever an instance is built from a Context,
 * and it also keeps that Context's package manager. A CPU-warning flag and a running-package count
 * are static, so every instance shares them, and package-private static methods read and write
 * them.
 */
package com.sec.android.widgetapp.activeapplicationwidget;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

public class ProgramMonitorUtil {
    /**
     * An entry matches only a package name spelled exactly the same, because it is stored as a
     * plain HashSet string with no prefix or pattern matching.
     */
    private static final String[] mMustBeShownPkgString = new String[] {
        "com.samsung.music",
        "com.google.android.youtube",
        "com.sec.android.app.music",
        "com.android.music",
        "com.sec.android.app.voicerecorder",
        "com.sec.android.app.fm",
        "com.iloen.melon",
        "com.mnet.polgtapp",
        "com.mnet.app",
        "com.mnet.lgtapp",
        "com.neowiz.android.bugs",
        "com.skt.nate.A00000000D"
    };

    /**
     * Besides app packages, this list holds the bare names "android" and "system" and this
     * widget's own package. The trailing comma after the last entry is legal in a Java array
     * initializer and adds no element.
     */
    private static final String[] mHiddenPkgString = new String[] {
        "com.android.launcher",
        "com.sec.android.app.twlauncher",
        "com.sec.android.app.controlpanel",
        "com.sec.android.app.dialertop",
        "com.sec.android.app.dialer",
        "com.android.contacts",
        "com.android.phone",
        "com.android.providers.telephony",
        "android",
        "system",
        "com.android.stk",
        "com.android.settings",
        "com.android.bluetoothtest",
        "com.samsung.sec.android.application.csc",
        "com.sec.android.app.callsetting",
        "com.samsung.crashnotifier",
        "com.sec.android.app.factorytest",
        "com.android.settings.mt",
        "com.samsung.mobileTracker.ui",
        "com.osp.app.signin",
        "com.wipereceiver",
        "com.sec.android.app.personalization",
        "com.sec.android.Preconfig",
        "com.sec.android.app.servicemodeapp",
        "com.sec.android.app.wlantest",
        "com.sec.android.app.dialertab",
        "com.wssyncmldm",
        "com.ws.dm",
        "com.android.samsungtest.DataCreate",
        "com.android.setupwizard",
        "com.google.android.googleapps",
        "com.android.wallpaper",
        "com.android.wallpaper.livepicker",
        "com.google.android.apps.maps",
        "com.android.magicsmoke",
        "com.sec.android.voip",
        "com.android.samsungtest.FactoryTest",
        "com.sec.android.widgetapp.dualclock",
        "com.spritemobile.backup.samsung",
        "com.sec.android.app.samsungapps.una",
        "com.palmia.qspider",
        "com.android.providers.downloads.ui",
        "com.sec.android.widgetapp.buddiesnow",
        "com.google.android.gsf.login",
        "com.sec.android.widgetapp.activeapplicationwidget",
        "com.sec.android.provider.logsprovider",
    };

    // CPU loading Warning.
    static boolean sWarningCpu = false;

    // Running Package Count.
    static int sRunningCount = 0;

    private Context mContext;
    private PackageManager mPm;
    /**
     * Both sets are rebuilt for each instance, so instances never share them. A string repeated in
     * a source array would collapse to a single entry.
     */
    private Set<String> mMustBeShownPkg;
    private Set<String> mHiddenPkg;

    /**
     * Returns the shared static count, so every caller sees the same value whichever instance, if
     * any, exists.
     */
    static int getRunningPackageCount() {
        return sRunningCount;
    }

    /**
     * Sets the shared static flag, which then applies to every instance at once rather than to one
     * object.
     */
    static void setCpuWarning(boolean cpuWarning) {
        sWarningCpu = cpuWarning;
    }

    /**
     * The context must be non-null, because getPackageManager is called on it at once.
     */
    public ProgramMonitorUtil(Context context) {
        mContext = context;
        mPm = mContext.getPackageManager();

        mMustBeShownPkg = new HashSet<String>();
        mHiddenPkg = new HashSet<String>();

        // This Packages must be shown in MonitorWidget.
        for (String mustBeShown : mMustBeShownPkgString) {
            mMustBeShownPkg.add(mustBeShown);
        }

        // This Packages must be hidden in MonitorWidget.
        for (String hiddenPkg : mHiddenPkgString) {
            mHiddenPkg.add(hiddenPkg);
        }
    }
}
