package com.evsanor.pressreader.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.robolectric.Robolectric;

/** The device: activated on the server replacement as the app's own requests do it, and running the service that the app binds. */
public final class Devices {

    private Devices() {
    }

    /** Starts the server replacement and activates the device on it. */
    public static Service activate(Service.ActivationTypes type) throws Exception {
        // Must run first: the activation is sent to StubServer.url().
        StubServer.start();
        return DeviceAuthorizationManager.authorize(StubServer.url(), GeneralInfo.getServiceName(), type);
    }

    /** Activates the device implicitly, then signs the account in on it. */
    public static Service signIn(String user, String password) throws Exception {
        activate(Service.ActivationTypes.Implicit);
        // A sign-in needs an activated device, hence the implicit activation first.
        return DeviceAuthorizationManager.authorize(GeneralInfo.getServiceName(), user, password, "test");
    }

    /** The system runs the app's download service when the app binds it. */
    public static void runDownloadService() {
        // The service is created but not started. Binding its component name hands out this
        // binder.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(GApp.sInstance).setComponentNameAndServiceForBindService(
                new ComponentName(GApp.sInstance, DownloadService.class), service.onBind(null));
    }
}
