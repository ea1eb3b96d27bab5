/*
 * Starts the tab activity, which embeds Main as a child through its LocalActivityManager. The
 * tests check that a child started from Main takes over the tab's content view, and that finishing
 * it gives the content back. The second test opens the order screen for a title whose issue the
 * library already holds, and checks that its Open action leaves the reader embedded in the tab.
 * Both tests switch a feature flag off first. Each embedded activity has its parent set on its
 * shadow before it starts children or is finished.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.LibraryRows;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PRTabActivityTest {

    /**
     * Robolectric's package manager can't answer the SDK-sandbox check that SDK 35 makes when
     * LocalActivityManager launches a child, so that check is switched off.
     */
    private static void allowLocalActivityLaunch() throws Exception {
        // FEATURE_FLAGS is a private static field. The fake copies the current flags and overrides
        // only the sandbox flag, and it is then written back in place of the original.
        Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl((FeatureFlags) field.get(null));
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        field.set(null, flags);
    }

    @Test
    public void hostsMainThenItsChildrenInTheTab() throws Exception {
        allowLocalActivityLaunch();
        PRTabActivity tab = Robolectric.buildActivity(PRTabActivity.class).setup().get();
        LocalActivityManager manager = tab.getLocalActivityManager();
        View content = tab.findViewById(android.R.id.content);

        // The tab registers its first child under the id "Main".
        Activity main = manager.getActivity("Main");
        assertTrue(main instanceof Main);
        // An embedded child's decor view sits directly under the tab's content view.
        assertSame(content, main.getWindow().getDecorView().getParent());

        // Robolectric keeps an embedded activity's parent in its shadow.
        shadowOf(main).setParent(tab);
        ((Main) main).startChildActivity(new Intent(main, InstructionsHtml.class));
        Activity child = manager.getActivity(InstructionsHtml.class.getName());
        assertTrue(child instanceof InstructionsHtml);
        assertSame(content, child.getWindow().getDecorView().getParent());

        // finishFromChild removes the child and puts Main's window back under the content view.
        tab.finishFromChild(child);
        assertSame(content, main.getWindow().getDecorView().getParent());
    }

    /** The order screen of a title opens its first issue, which the library holds, in the reader and closes. */
    @Test
    public void closingTheOrderThatOpenedTheReaderLeavesTheReaderShowing() throws Exception {
        allowLocalActivityLaunch();
        StubServer.start();
        // The start's question about internal memory, answered yes (no memory card here).
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        // The catalogue has to be loaded before the order screen is opened, because that screen
        // reads it.
        final Catalog catalog = Catalog.getCatalog(Devices.activate(Service.ActivationTypes.Implicit));
        Wait.until(() -> !catalog.isUpdating() && !catalog.isEmpty());
        // This is the issue that the order screen for 2201 finds in the library, which is why its
        // button comes to read Open.
        MyLibraryItem item = LibraryRows.store("220120261212", "The Gazette", 1, "GB", "en", 1 | 8 | 16, "http://127.0.0.1/license");
        LibraryRows.layout(item, "The Gazette", "en", 1, "News");
        PRTabActivity tab = Robolectric.buildActivity(PRTabActivity.class).setup().get();
        LocalActivityManager manager = tab.getLocalActivityManager();
        Activity main = manager.getActivity("Main");
        shadowOf(main).setParent(tab);
        ((Main) main).startChildActivity(GApp.sInstance.getPageController().getNewOrder("2201"));
        Activity order = manager.getActivity(NewOrder.class.getName());
        shadowOf(order).setParent(tab);
        Button open = (Button) order.findViewById(R.id.order_btn_ok);
        // The label changes once the screen has matched the title to the stored issue. Waiting for
        // that label means the click opens the issue rather than downloading it.
        Wait.until(() -> GApp.sInstance.getString(R.string.menu_issue_open).equals(open.getText().toString()));

        open.performClick();
        // Robolectric's finish only marks the activity; Android hands an embedded one's finish to its parent.
        assertTrue(order.isFinishing());
        // The test hands the finish to the tab itself, because the shadow only marks the order
        // screen as finishing.
        tab.finishFromChild(order);

        // The order screen is gone from the manager, while the reader it started remains embedded
        // in the tab.
        assertNull(manager.getActivity(NewOrder.class.getName()));
        Activity reader = manager.getActivity(NewspaperView.class.getName());
        assertSame(tab.findViewById(android.R.id.content), reader.getWindow().getDecorView().getParent());
    }
}
