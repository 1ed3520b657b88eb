package com.baidu.android.imsdk;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.android.imsdk.internal.IMConnection;
import com.baidu.android.imsdk.internal.IMManagerImpl;
import com.baidu.android.imsdk.internal.IMService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Robolectric runs no started service and keeps statics between tests: this does both jobs. */
public final class ImTestSupport {

    /** Stops the push loop and drops the SDK singletons that hold the previous test's application. */
    public static void reset(Application app) throws Exception {
        IMConnection.getInstance(app).stop();
        for (String[] f : new String[][] {{IMManagerImpl.class.getName(), "mInstance"},
                {IMConnection.class.getName(), "sInstance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the started service intents through IMService and the main looper until done (20 s at most: a loaded machine is slow). */
    public static void runUntil(Application app, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent = shadowOf(app).getNextStartedService();
            if (null != intent) {
                Robolectric.buildService(IMService.class, intent).create().startCommand(0, 1);
            } else {
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
