// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {
    public enum Availability {
        UNKNOWN_CHECKING, UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_NOT_INSTALLED, SUPPORTED_INSTALLED;

        public boolean isTransient() { return this == UNKNOWN_CHECKING; }

        public boolean isSupported() { return this == SUPPORTED_NOT_INSTALLED || this == SUPPORTED_INSTALLED; }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    public Availability checkAvailability(Context context) { return ArScene.current.availability; }

    /**
     * A first call opens the install prompt; the call after the activity resumes gives the user's
     * answer to it.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableUserDeclinedInstallationException {
        ArScene s = ArScene.current;
        if (s.availability == Availability.SUPPORTED_INSTALLED) return InstallStatus.INSTALLED;
        if (!s.availability.isSupported()) throw new UnsupportedOperationException("device not capable");
        if (userRequestedInstall) return InstallStatus.INSTALL_REQUESTED;
        if (!s.acceptsInstall) throw new UnavailableUserDeclinedInstallationException();
        s.availability = Availability.SUPPORTED_INSTALLED;
        return InstallStatus.INSTALLED;
    }
}
