package com.lorrinor.bluguardcloud9;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrinor.bluguardcloud9.core.BluguardProtocol;
import com.lorrinor.bluguardcloud9.util.DeviceManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: running the main looper until something has happened, and dropping the
 * app's singletons, which outlive one test's Application in Robolectric's sandbox.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper, without moving its clock, until the condition holds; ten seconds of
     * real time at most.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // The limit is in wall time because socket replies arrive on other threads, not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void resetSingletons() throws Exception {
        for (Class<?> cls : new Class<?>[] {DeviceManager.class, BluguardProtocol.class}) {
            // Both classes must keep a static field named mInstance, or this throws
            // NoSuchFieldException.
            Field field = cls.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
