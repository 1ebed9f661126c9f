/*
 * Swaps the Instrumentation held by the process's ActivityThread for a LifecycleInstrumentation,
 * using reflection on that non-public class, so that Activity resume and pause calls pass through
 * the library. The swap is the last step, so any reflection failure is only logged and the
 * existing Instrumentation stays in place.
 */
package com.dortefen.wmdalite.hook;

import android.app.Instrumentation;
import android.content.Context;

import com.dortefen.wmdalite.CommonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// 通过反射替换 ActivityThread 的 Instrumentation，以监听 Activity 生命周期
public class HookManager {

    public static void installActivityHook(final Context context) {
        try {
            final Class<?> activityThreadClass = Class
                    .forName("android.app.ActivityThread");
            final Method m = activityThreadClass
                    .getDeclaredMethod("currentActivityThread");
            m.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver.
            final Object activityThread = m.invoke(null);
            final Field instrumentationField = activityThreadClass
                    .getDeclaredField("mInstrumentation");
            instrumentationField.setAccessible(true);
            // The instance currently installed is read first so that it can be handed to the
            // wrapper before the field is overwritten.
            final Instrumentation originalInstrumentation = (Instrumentation) instrumentationField
                    .get(activityThread);

            final Instrumentation instrumentation = new LifecycleInstrumentation(
                    context, originalInstrumentation);
            instrumentationField.set(activityThread, instrumentation);
        } catch (final Exception e) {
            CommonUtils.logException("HookManager", "hook activity life failed", e);
        }
    }
}
