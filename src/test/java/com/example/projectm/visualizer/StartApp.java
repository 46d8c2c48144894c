package com.example.projectm.visualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app in its host and prints what the screen shows; run with mvn -B test -Dtest=StartApp. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = AppDriver.start();
        AppDriver.idle(3000);
        System.out.println("== Screen ==\n" + AppDriver.screen(controller.get().getWindow().getDecorView()));
        controller.pause().stop().destroy();
        AppDriver.reset();
    }
}
