/*
 * Tests account sign-in, issue ordering and an issue's download through the app's own request
 * classes against StubServer. Before each test, setUp activates the device implicitly, and signIn
 * then authorizes an account on that active service by its name. The ordering tests read
 * PRRequests.requestIssue's answer map by its result and price keys. The download test syncs the
 * library catalog, looks the item up by the title id followed by the yyyyMMdd day, waits for it
 * and loads its layout.
 */
package com.evsanor.pressreader.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign-in, ordering and an ordered issue's files, through the app's requests against the server replacement. */
@RunWith(AppTestRunner.class)
public class OrderTest {

    @Before
    public void setUp() throws Exception {
        // The device's own activation, pointed at the server replacement.
        Devices.activate(Service.ActivationTypes.Implicit).setActive();
    }

    /**
     * The fixed Locale.US pattern keeps the parse independent of the JVM's default locale,
     * although the Date still uses the default time zone.
     */
    private static Date day(String yyyyMMdd) throws Exception {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(yyyyMMdd);
    }

    private static void signIn(String user, String password) throws Exception {
        // Authorizes on the service that setUp activated, so setUp must run first; a refused
        // password comes back as HttpRequestHelper.ResponseException rather than as a return
        // value.
        DeviceAuthorizationManager.authorize(GeneralInfo.getServiceName(), user, password, "Phone");
    }

    @Test
    public void signedInSubscriberGetsTheIssue() throws Exception {
        signIn("reader@example.com", "secret1");
        assertEquals("reader@example.com", GApp.sInstance.getUserSettings().getLogoName());
        // After sign-in this account is expected to have subscription status 1 and order result
        // "0"; the account in the next test has status 0 and result "3", with a price.
        assertEquals(1, GApp.sInstance.getAccountController().getAccountStatus().getSubscriptionStatus());
        assertEquals("0", PRRequests.requestIssue("2301", day("20261201"), false).get("result"));
    }

    @Test
    public void withoutSubscriptionTheIssueIsPriced() throws Exception {
        signIn("lapsed@example.com", "secret2");
        assertEquals(0, GApp.sInstance.getAccountController().getAccountStatus().getSubscriptionStatus());
        Map<String, String> answer = PRRequests.requestIssue("2301", day("20261201"), false);
        assertEquals("3", answer.get("result"));
        assertEquals("0.99", answer.get("price"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            signIn("reader@example.com", "wrong");
            // fail() is reached only if authorize returns normally; the catch then checks that the
            // refusal carries code 200.
            fail();
        } catch (HttpRequestHelper.ResponseException e) {
            assertEquals(200, e.getResponseErrorCode());
        }
        // The refused sign-in leaves the implicit activation from setUp as the active service.
        assertTrue(Service.getActive().isImplicitlyActivated());
    }

    @Test
    public void orderedIssueDownloadsAndOpens() throws Exception {
        // The start's question about internal memory, answered yes (no memory card here).
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        PRRequests.requestIssue("2201", day("20261213"), false);
        // The catalog is synced before findItem so that the ordered issue is listed when it is
        // looked up.
        GApp.sInstance.getMyLibraryCatalog().syncItemsList();
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem("220120261213");
        // Wait.until returns null after about 30 s instead of throwing, so the assert below is
        // what fails a download that never finishes.
        Wait.until(item::isReady);
        assertTrue(item.isReady());
        Issue issue = Issue.load(item);
        assertEquals(2, issue.getPages().size());
        Article article = issue.getFlatArticles().get(0);
        assertEquals("Le marché de Noël ouvre ses portes", article.getTitle().getText());
        assertFalse(article.getTextLines().isEmpty());
    }
}
