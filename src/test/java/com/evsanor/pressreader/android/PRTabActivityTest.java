package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.evsanor.pressreader.android.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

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

        Activity main = manager.getActivity("Main");
        assertTrue(main instanceof Main);
        assertSame(content, main.getWindow().getDecorView().getParent());

        // Robolectric keeps an embedded activity's parent in its shadow.
        shadowOf(main).setParent(tab);
        ((Main) main).startChildActivity(new Intent(main, InstructionsHtml.class));
        Activity child = manager.getActivity(InstructionsHtml.class.getName());
        assertTrue(child instanceof InstructionsHtml);
        assertSame(content, child.getWindow().getDecorView().getParent());

        tab.finishFromChild(child);
        assertSame(content, main.getWindow().getDecorView().getParent());
    }
}
