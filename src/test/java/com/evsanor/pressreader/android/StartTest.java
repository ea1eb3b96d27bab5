/*
 * Checks the fallback path of resource download. An explicitly activated device runs with the stub
 * server stopped, and a forced download must still finish. It must also leave files from the
 * bundled assets in both the dialog and article-HTML directories.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertTrue;


import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.stubs.server.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start as the configuration sets it up: the resource bundles shipped in the assets, for when the server can't be reached. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void bundledResourcesAreUnpackedWhenTheServerIsGone() throws Exception {
        // The device is activated while the stub server is still running; stopping it afterwards
        // leaves activation unaffected.
        Devices.activate(Service.ActivationTypes.Explicit).setActive();
        StubServer.stop();

        ResourceUrlDownloader downloader = GApp.sInstance.getResourceUrlDownloader();
        // Passing true to both download and isDownloadedAll keeps the wait and the check asking
        // about the same download.
        downloader.download(true);
        Wait.until(() -> downloader.isDownloadedAll(true));
        assertTrue(downloader.isDownloadedAll(true));
        // One file from each of the two bundles shows they were actually unpacked, not only marked
        // as done.
        assertTrue(new File(ResourceUrl.DIALOGS.getDirectory(), "alert1.html").exists());
        assertTrue(new File(ResourceUrl.ARTICLE_HTML.getDirectory(), "scripts/textview.js").exists());
    }
}
