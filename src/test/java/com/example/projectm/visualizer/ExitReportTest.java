/*
 * Checks that the Recent exits dialog reports a recorded process exit with its reason, importance,
 * description, memory and switch settings. It also checks that the dialog lists only the
 * breadcrumbs that share the exit's pid and session and come before its timestamp. The breadcrumb
 * file and the ApplicationExitInfo are both in place before the activity starts. The test then
 * opens More and then Recent exits, and reads the dialog's message.
 */
package com.example.projectm.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.neerdael.projectm.core.ProjectMJNI;

@RunWith(RobolectricTestRunner.class)
public class ExitReportTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // The activity is taken through its whole lifecycle before AppDriver.reset, so the reset
        // runs with no live activity.
        controller.pause().stop().destroy();
        AppDriver.reset();
    }

    @Test
    public void exitShowsItsReasonAndTheBreadcrumbsOfItsSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // t is the exit's timestamp in ms, and the breadcrumbs sit 9000, 5000 and 2500 ms before
        // it. The report shows whole seconds, so 2500 ms reads as "2 s before".
        long t = 1_700_000_000_000L;
        // Written by the process that died, as MainActivity.breadcrumb writes them.
        Files.write(new File(app.getFilesDir(), "breadcrumbs.txt").toPath(), String.join("\n",
                "app pid=4242 ms=" + (t - 9000) + " session=ab12cd34 cache=on compile=on Started",
                "preset pid=4242 ms=" + (t - 5000) + " session=ab12cd34 cache=on compile=off Preset:  Deep  Blue",
                "render pid=4242 ms=" + (t - 2500) + " session=ab12cd34 Shader switch",
                "preset pid=4242 ms=" + (t - 1000) + " session=ef56ab78 cache=on compile=on Other session",
                "preset pid=4243 ms=" + (t - 1000) + " session=ab12cd34 cache=on compile=on Other pid",
                "render pid=4242 ms=" + (t + 1000) + " session=ab12cd34 cache=on compile=on After the exit",
                "render pid=x ms=1 session=ab12cd34 Bad number", "").getBytes(StandardCharsets.UTF_8));
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The process state summary carries the same session id as the breadcrumbs, which is how
        // the exit is matched to its session. PSS and RSS are in kB: 3 * 1024 + 512 = 3584 kB
        // shows as "3 MB", and 5120 kB shows as "5 MB".
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setPid(4242).setTimestamp(t).setProcessStateSummary("ab12cd34".getBytes(StandardCharsets.UTF_8))
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setDescription("Abort in renderer").setPss(3 * 1024 + 512).setRss(5 * 1024).build());
        controller = AppDriver.start();
        MainActivity activity = controller.get();
        // The report carries a GPU line, so the test waits until the renderer name is known.
        AppDriver.waitFor(() -> activity.gpuInfo.renderer != null);
        AppDriver.tap(activity, 1, "More");
        AppDriver.tap(activity, 5, "Recent exits");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recent exits", shadowOf(dialog).getTitle().toString());
        String report = shadowOf(dialog).getMessage().toString();
        // The report opens with other lines, such as GPU, so the check starts at the exit's
        // reason.
        String exit = report.substring(report.indexOf(": crashed (native code)"));
        // The switches come from the preset breadcrumb at t - 5000, since the later render line
        // has none and the t - 1000 lines are dropped. The doubled spaces in the preset name are
        // collapsed to single ones. A foreground importance reads as "on screen".
        assertTrue(report, exit.startsWith(": crashed (native code), on screen\n  Abort in renderer\n"
                + "  memory: 3 MB PSS, 5 MB RSS\n  switches: shader binary cache on, background compile off\n"
                + "  app: Started (9 s before)\n  preset: Preset: Deep Blue (5 s before)\n  render: Shader switch (2 s before)\n"));
        assertTrue(report, report.contains("GPU: " + ProjectMJNI.getGpuRenderer()));
        // These four lines are dropped for four reasons: a different session, a different pid, a
        // timestamp after the exit, and a pid that is not a number.
        for (String other : new String[] {"Other session", "Other pid", "After the exit", "Bad number"}) {
            assertFalse(report, report.contains(other));
        }
    }
}
