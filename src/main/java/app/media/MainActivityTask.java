/*
 * Runs one action on a MainActivity, chosen by taskId when run is called, so a single Runnable
 * class covers many UI jobs. The actions include opening pages by index, showing the track-access
 * explanation, starting the local upload server with a QR dialog, resetting or reapplying the
 * bundled preset facets, restarting, queueing a preset advance, updating audio flags, and building
 * a report that matches logged breadcrumbs to recorded process exits. Ids 1 and 18 do nothing, and
 * any id outside 0 to 19 falls to the silence check in the default branch.
 */
package app.media;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.projectm.visualizer.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.neerdael.projectm.R;
import nl.neerdael.projectm.core.ProjectMJNI;

public final class MainActivityTask implements Runnable {
    /**
     * Selects the branch of run. It is fixed at construction, so an instance performs the same
     * action every time it runs.
     */
    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                {
                // The explanation appears only while the activity is resumed, no track dialog is
                // up, listener access is still off, and the track_access_explained preference
                // (false when absent) has not been set.
                if (activity.resumed && !activity.trackDialogShown && !activity.trackAccess.isListenerEnabled() && !activity.prefs.getBoolean("track_access_explained", false)) activity.showTrackAccessExplanation();
                return;
            }
            case 1:
                {
                // Nothing to do.
                return;
            }
            case 2:
                {
                activity.showTrackAccessExplanation();
                return;
            }
            case 3:
                {
                activity.rebuildOptions();
                activity.updateSettings();
                return;
            }
            case 4:
                {
                activity.openPage(4);
                return;
            }
            case 5:
                {
                activity.openPage(3);
                return;
            }
            case 6:
                {
                // Only one upload server exists at a time; while uploadServer is set, a second
                // request returns without building another dialog.
                if (activity.uploadServer != null) return;
                // The same root directory is handed to both the server and the importer.
                File root = new File(activity.getNoBackupFilesDir(), "custom-presets");
                // The status view is created before the server because the importer and the
                // listener take it as a constructor argument, and the same view is later added to
                // the dialog body.
                TextView status = new TextView(activity);
                status.setTextSize(18);
                try {
                    // If starting the server throws IOException, uploadServer is not assigned and
                    // control goes straight to the catch block.
                    activity.uploadServer =
                            new LocalServer(
                                    root,
                                    LocalServer.localAddress(),
                                    new PresetPackImporter(activity, root, status),
                                    new SliderChangeListener(activity, status, 2));

                    status.setText(
                            "Upload one ZIP with up to 50,000 .milk presets. Supported texture images are imported too. Other files are ignored. A successful upload replaces the previous pack and selects Custom. Keep this dialog open.");
                    // The QR side in pixels is the smaller of 240 dp and the screen height less
                    // 160 dp. At density 2 on a 1080-pixel-high screen that is min(480, 760) =
                    // 480; at density 1 on a 360-pixel-high screen it is min(240, 200) = 200.
                    int requested = Math.min(activity.dp(240), activity.getResources().getDisplayMetrics().heightPixels - activity.dp(160));
                    // Bitmap.createBitmap reads the int array as ARGB colours row by row, so
                    // buildQrPixels must return at least requested × requested entries for the
                    // upload url.
                    Bitmap qr =
                            Bitmap.createBitmap(
                                    CollectionInstaller.buildQrPixels(activity.uploadServer.uploadUrl, requested),
                                    requested,
                                    requested,
                                    Bitmap.Config.ARGB_8888);
                    BitmapDrawable qrDrawable = new BitmapDrawable(activity.getResources(), qr);
                    qrDrawable.setFilterBitmap(false); // keep the modules crisp
                    ImageView qrView = new ImageView(activity);
                    qrView.setId(R.id.custom_upload_qr);
                    qrView.setImageDrawable(qrDrawable);
                    qrView.setContentDescription("Scan to upload a custom preset pack");

                    LinearLayout body = new LinearLayout(activity);
                    body.setOrientation(LinearLayout.HORIZONTAL);
                    body.setGravity(Gravity.CENTER_VERTICAL);
                    body.setPadding(
                            activity.dp(24),
                            activity.dp(16),
                            activity.dp(24),
                            activity.dp(8));
                    // The image view gets exactly requested by requested pixels, the same size as
                    // the generated bitmap.
                    body.addView(qrView, new LinearLayout.LayoutParams(requested, requested));
                    // Zero width with weight 1 lets the status text take all the width left beside
                    // the QR code.
                    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    statusParams.leftMargin = activity.dp(24);
                    body.addView(status, statusParams);

                    // The dialog is kept on the activity, and its Close button uses
                    // EmptyDialogClickListener kind 0.
                    activity.uploadDialog =
                            new AlertDialog.Builder(
                                            activity,
                                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                                    .setTitle("Custom preset pack")
                                    .setView(body)
                                    .setNegativeButton(
                                            "Close",
                                            new EmptyDialogClickListener(0))
                                    .create();
                    // Dismissal goes to DismissListener kind 2, while the exit report dialog below
                    // uses kind 1.
                    activity.uploadDialog.setOnDismissListener(
                            new DismissListener(
                                    activity,
                                    2));
                    // Stop the idle timeout while the dialog is open.
                    activity.handler.removeCallbacks(activity.idleTimeout);
                    // The window size is set after show so that it replaces the dialog's default
                    // size. The width is the smaller of 720 dp and the screen width less 96 dp;
                    // for example, at density 1.5 on a 1920-pixel-wide screen it is min(1080,
                    // 1776) = 1080.
                    activity.uploadDialog.show();
                    activity.uploadDialog.getWindow()
                            .setLayout(
                                    Math.min(activity.dp(720), activity.getResources().getDisplayMetrics().widthPixels - activity.dp(96)),
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                } catch (IOException e) {
                    // Any IOException raised in the try block lands here; stopUploadServer runs
                    // and the exception message is shown as a long toast.
                    activity.stopUploadServer();
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 7:
                {
                activity.openPage(1);
                return;
            }
            case 8:
                {
                Toast.makeText(activity, "Installed from F-Droid, which keeps the app up to date", Toast.LENGTH_LONG).show();
                return;
            }
            case 9:
                {
                // Clears the native skipped-preset list, reapplies the filter when the bundled
                // collection has facets selected, and then reloads presets in every case.
                ProjectMJNI.resetSkippedPresets();
                if ("bundled".equals(activity.presetFilter.collection)
                        && !activity.presetFilter.facets.isEmpty()) {
                    activity.presetFilter.applySettings();
                    activity.updateSettings();
                }
                activity.reloadPresets();
                return;
            }
            case 10:
                {
                // Builds the exit report: a device header, then breadcrumbs parsed from
                // CollectionInstaller.breadcrumbs, each attached to the process exit it preceded.
                // The result is shown in a dialog and written to the log.
                List records = activity.exitRecords;
                // %n inserts the platform line separator. An empty or null GPU renderer prints as
                // unknown, and both shader preferences print as on when absent.
                StringBuilder out = new StringBuilder(String.format(Locale.US, "%s %s, Android %s (API %d)%nGPU: %s%nNow: background compile %s, shader binary cache %s%n",
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT,
                        activity.gpuInfo.renderer == null || activity.gpuInfo.renderer.isEmpty()
                                ? "unknown"
                                : activity.gpuInfo.renderer,
                        activity.prefs.getBoolean("background_compile", true) ? "on" : "off",
                        activity.prefs.getBoolean("shader_binary_cache", true) ? "on" : "off"));
                String buffer = CollectionInstaller.breadcrumbs;
                long now = System.currentTimeMillis();
                // Exit records need API level 30 (VERSION_CODES.R). Below that a note is printed
                // and every breadcrumb is listed as a Last line at the end.
                boolean exitRecordsAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
                String[] lines = buffer.split("\n");
                ArrayList breadcrumbs = new ArrayList();
                for (String line : lines) {
                    // Each line is a tag, then pid=, ms=, session=, cache= and compile= tokens,
                    // then the message. For example, render pid=12 ms=5000 session=- cache=on
                    // compile=off preset loaded gives tag render, pid 12, time 5000, no session,
                    // switches "shader binary cache on, background compile off", and text "preset
                    // loaded".
                    String[] tokens = line.trim().split(" ");
                    String pidText = null;
                    String timeText = null;
                    String sessionText = null;
                    String cacheText = null;
                    String compileText = null;
                    // Offset starts at 1 because token 0 is always taken as the tag.
                    int offset = 1;
                    // Key tokens are read only while they come one after another. The first other
                    // token starts the message, and any key-like token after it becomes message
                    // text.
                    while (offset < tokens.length
                            && (tokens[offset].startsWith("pid=")
                                    || tokens[offset].startsWith("ms=")
                                    || tokens[offset].startsWith("session=")
                                    || tokens[offset].startsWith("cache=")
                                    || tokens[offset].startsWith("compile="))) {
                        String part = tokens[offset];
                        // Each substring drops its prefix, and a key repeated on one line keeps
                        // its last value.
                        if (part.startsWith("pid=")) pidText = part.substring(4);
                        else if (part.startsWith("ms=")) timeText = part.substring(3);
                        else if (part.startsWith("session=")) sessionText = part.substring(8);
                        else if (part.startsWith("cache=")) cacheText = part.substring(6);
                        else compileText = part.substring(8);
                        offset++;
                    }
                    StringBuilder text = new StringBuilder();
                    // The remaining tokens are joined with single spaces; empty tokens left by
                    // runs of spaces are skipped.
                    while (offset < tokens.length) {
                        if (!tokens[offset].isEmpty()) {
                            if (text.length() > 0) text.append(' ');
                            text.append(tokens[offset]);
                        }
                        offset++;
                    }
                    String message = text.toString();
                    if (pidText == null || timeText == null || message.length() == 0)
                        continue; // lines without pid, time or text are skipped
                    // Switch text exists only when both cache and compile were present; otherwise
                    // it stays null and no switches are printed for this breadcrumb.
                    String shaderSettings =
                            cacheText != null && compileText != null
                                    ? "shader binary cache " + cacheText + ", background compile " + compileText
                                    : null;
                    try {
                        breadcrumbs.add(
                                new Breadcrumb(
                                        tokens[0],
                                        Integer.parseInt(pidText),
                                        Long.parseLong(timeText),
                                        sessionText == null || sessionText.equals("-")
                                                ? null
                                                : sessionText,
                                        shaderSettings,
                                        message));
                    } catch (
                            NumberFormatException
                            ex) { // a malformed number skips just this line
                    }
                }
                // exitIndex[i] is the index in records of breadcrumb i's exit, or -1.
                int[] exitIndex = new int[breadcrumbs.size()];
                // Each breadcrumb belongs to the earliest exit of its process at or after its time.
                for (int i = 0; i < breadcrumbs.size(); i++) {
                    Breadcrumb record = (Breadcrumb) breadcrumbs.get(i);
                    int candidateIndex = -1;
                    for (int c = 0; c < records.size(); c++) {
                        ExitRecord exit = (ExitRecord) records.get(c);
                        // An exit with a session takes only breadcrumbs of that same session, so a
                        // breadcrumb without a session never matches it. An exit without a session
                        // accepts any breadcrumb.
                        if (exit.session != null && !exit.session.equals(record.session)) continue;
                        // Among exits of the same pid at or after the breadcrumb's time, the
                        // earliest wins. A pid-10 breadcrumb at 1000 ms facing pid-10 exits at
                        // 900, 1500 and 1200 ms skips 900 as too early and ends on 1200. With no
                        // match it keeps -1 and is listed under no exit.
                        if (exit.pid == record.pid
                                && exit.timestamp >= record.timeMs
                                && (candidateIndex < 0
                                        || exit.timestamp < ((ExitRecord) records.get(candidateIndex)).timestamp))
                            candidateIndex = c;
                    }
                    exitIndex[i] = candidateIndex;
                }
                if (!exitRecordsAvailable) {
                    out.append("\nAndroid 11 or later is needed for exit records.\n");
                } else if (records.isEmpty()) {
                    out.append("\nNo exits recorded yet.\n");
                }
                // One block is printed per exit, in the order of records.
                for (int c = 0; c < records.size(); c++) {
                    ExitRecord exit = (ExitRecord) records.get(c);
                    out.append('\n');
                    out.append(CollectionInstaller.formatAge(now, exit.timestamp));
                    out.append(": ");
                    out.append(CollectionInstaller.describeExitReason(exit.reason, exit.status, Build.VERSION.SDK_INT));
                    // Lower importance values are further in front. Any positive value up to
                    // IMPORTANCE_VISIBLE counts as on screen, while 0 or a larger value counts as
                    // background.
                    out.append(
                            exit.importance > 0 && exit.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                            ? ", on screen"
                            : ", in the background");
                    if (!exit.description.isEmpty()) {
                        out.append("\n  ");
                        out.append(exit.description);
                    }
                    // Integer division by 1024 truncates, so 1536 prints as 1.
                    if (exit.pss > 0 || exit.rss > 0)
                        out.append("\n  memory: " + exit.pss / 1024 + " MB PSS, " + exit.rss / 1024 + " MB RSS");
                    // Only the most recent matching breadcrumb with switches is shown. On equal
                    // times the first one in parse order is kept, because the comparison is
                    // strict.
                    Breadcrumb latestWithSwitches = null;
                    for (int i = 0; i < breadcrumbs.size(); i++) {
                        Breadcrumb record = (Breadcrumb) breadcrumbs.get(i);
                        if (exitIndex[i] == c
                                && record.switches != null
                                && (latestWithSwitches == null || record.timeMs > latestWithSwitches.timeMs))
                            latestWithSwitches = record;
                    }
                    if (latestWithSwitches != null) {
                        out.append("\n  switches: ");
                        out.append(latestWithSwitches.switches);
                    }
                    // Every breadcrumb of this exit follows in parse order, with its lead time in
                    // whole seconds; an exit at 10500 ms and a breadcrumb at 7900 ms give 2 s
                    // before.
                    for (int i = 0; i < breadcrumbs.size(); i++) {
                        if (exitIndex[i] != c) continue;
                        Breadcrumb record = (Breadcrumb) breadcrumbs.get(i);
                        out.append("\n  ");
                        out.append(record.tag);
                        out.append(": ");
                        out.append(record.text);
                        out.append(" (");
                        out.append((exit.timestamp - record.timeMs) / 1000);
                        out.append(" s before)");
                    }
                    out.append('\n');
                }
                // Before Android 11, one "Last X:" line per breadcrumb
                if (!exitRecordsAvailable) {
                    // Each parsed breadcrumb gets a line, with its switches in brackets when
                    // present.
                    for (Object item : breadcrumbs) {
                        Breadcrumb record = (Breadcrumb) item;
                        out.append("\nLast ");
                        out.append(record.tag);
                        out.append(": ");
                        out.append(record.text);
                        if (record.switches != null) {
                            out.append(" (");
                            out.append(record.switches);
                            out.append(')');
                        }
                    }
                }
                String full = out.toString();
                // The full text is also written to the info log before the dialog opens.
                Log.i("ProjectMTV", "Exit report:\n" + full);
                // Stop the idle timeout while the report is open.
                activity.handler.removeCallbacks(activity.idleTimeout);
                // Unlike the upload dialog, this dialog is not stored on the activity, and its
                // dismissal goes to DismissListener kind 1.
                AlertDialog dialog =
                        new AlertDialog.Builder(
                                        activity,
                                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                                .setTitle("Recent exits")
                                .setMessage(full)
                                .setNegativeButton(
                                        "Close",
                                        new EmptyDialogClickListener(0))
                                .create();
                dialog.setOnDismissListener(
                        new DismissListener(
                                activity,
                                1));
                dialog.show();
                return;
            }
            case 11:
                {
                // Recording is stopped and its badge hidden. A track request follows only if
                // recording was not already on and track_seconds is 0, its default.
                boolean wasRecording = activity.recording;
                activity.recording = false;
                MainActivity.setShown(activity.recordingBadge, false);
                if (!wasRecording && activity.prefs.getInt("track_seconds", 0) == 0) {
                    activity.requestTrack(true);
                }
                return;
            }
            case 12:
                {
                Toast.makeText(activity, "Android's installer could not be opened", Toast.LENGTH_LONG).show();
                return;
            }
            case 13:
                {
                activity.openPage(5);
                return;
            }
            case 14:
                {
                // normalizeCollection runs before the collection check. Facets are cleared and
                // reapplied only for the bundled collection, while updateSettings runs for every
                // collection.
                PresetSelector filter = activity.presetFilter;
                filter.normalizeCollection();
                if ("bundled".equals(filter.collection)) {
                    filter.facets.clear();
                    filter.applySettings();
                }
                activity.updateSettings();
                return;
            }
            case 15:
                {
                activity.restart();
                return;
            }
            case 16:
                {
                // The flag is set first, then any queued advanceTask is removed so at most one
                // copy waits on the render handler. When the activity is not resumed nothing is
                // posted, and only the flag stays set.
                activity.pendingAdvance = true;
                activity.renderHandler.removeCallbacks(activity.advanceTask);
                if (activity.resumed) activity.renderHandler.post(activity.advanceTask);
                return;
            }
            case 17:
                {
                // quitting is cleared before restart runs.
                activity.quitting = false;
                activity.restart();
                return;
            }
            case 18:
                {
                // Nothing to do.
                return;
            }
            case 19:
                {
                // Marks audio as having arrived and resets silenceSince to 0.
                activity.waitingForAudio = false;
                activity.audioSeen = true;
                activity.silenceSince = 0;
                return;
            }
            default:
                {
                // The silence check acts only while resumed with audioState 1: it stops recording
                // and shows the no-audio message, passing true and 20000 to showMessage.
                if (activity.resumed && activity.audioState == 1) {
                    activity.recording = false;
                    activity.showMessage("No audio detected", true, 20000);
                }
                return;
            }
        }
    }

    /**
     * Builds a task with taskId 1, a branch of run that does nothing, whatever the boolean
     * argument.
     */
    public MainActivityTask(MainActivity activity, boolean unused) {
        this.taskId = 1;
        this.activity = activity;
    }
}
