package com.evsanor.pressreader.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.Main;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start (stubs/host): Robolectric hosts the app as a device would. The server replacement runs on
 * 127.0.0.1, where the JVM's hosts file points the app's built-in delivery address, Main opens as the
 * launcher opens it, and each activity that the app starts is built
 * and started in turn. Prints the screens and the last one's texts, and writes it to target/screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's storage is mounted, as the system announces it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        // The system runs the services that the app binds: each one that the manifest declares.
        for (ServiceInfo s : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent bind = new Intent().setClassName(app, s.name);
            Service service = Robolectric.buildService(Class.forName(s.name).asSubclass(Service.class), bind).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        }
        StubServer.start();
        // Native graphics are set up on the main thread, decoding a file as the cover loader's threads do
        // (set up first on one of those, they abort the JVM: "JniConstants: Class not found").
        File probe = File.createTempFile("start", ".png");
        probe.deleteOnExit();
        try (OutputStream out = new FileOutputStream(probe)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(probe.getPath());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Main.class, intent).setup();
        System.out.println("Opened: " + screen.get().getClass().getSimpleName());
        for (Intent next; (next = waitForNext(10000)) != null; ) {
            if (screen.pause().stop().get().isFinishing()) {
                screen.destroy();
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            System.out.println("Opened: " + screen.get().getClass().getSimpleName());
        }
        View decor = screen.get().getWindow().getDecorView();
        Set<String> texts = new LinkedHashSet<>();
        collect(decor, texts);
        System.out.println("Shows: " + texts);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath());
        StubServer.stop();
    }

    /** Runs the main looper while the app's threads work, until it starts an activity or stays quiet for quietMillis. */
    private static Intent waitForNext(long quietMillis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + quietMillis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static void collect(View v, Set<String> texts) {
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
