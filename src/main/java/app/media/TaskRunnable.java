/*
 * Bundles several posted tasks behind one Runnable, chosen by kind. The tasks are: releasing the
 * native engine, showing the audio input picker, resetting the QualityController reached through a
 * PresetPackQuery, running LocalServer's accept loop, hiding the track panel, and starting a
 * TextView marquee. Each branch casts target to its own type, so the target must match the kind.
 */
package app.media;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.example.projectm.visualizer.MainActivity;

import app.render.QualityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: ProjectMJNI.release();
                break;
            case 1:
        // The checked row is 1 when the controller already uses playback. Clicks go to
        // DialogClickListener with kind 2, which takes its default branch.
        new AlertDialog.Builder(((AudioInputController) target).activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Audio input")
                        .setSingleChoiceItems(new String[]{
                                "Microphone", "Phone playback (Android 10+)"}, ((AudioInputController) target).usesPlayback() ? 1 : 0,
                                new DialogClickListener((AudioInputController) target, 2))
                        .setNegativeButton("Cancel", null).show();
                break;
            // Holds for 3000 ms plus transitionMs, so a transition of 500 gives a 3500 ms hold.
            case 2: QualityController quality = ((MainActivity) ((PresetPackQuery) target).callback).quality;
                quality.baseOffset++;
                quality.active = false;
                quality.loadScore = 0;
                quality.startHold(3000L + quality.transitionMs);
                break;
            case 3: {
        final LocalServer server = (LocalServer) target;
        // accept blocks until a client connects. An IOException ends the loop only once stopped is
        // set; otherwise accepting continues.
        while (!server.stopped) {
            try {
                final Socket s = server.serverSocket.accept();
                InetAddress a = s.getInetAddress();
                // Only loopback and site-local peers are served; any other connection is closed at
                // once.
                if (!a.isLoopbackAddress() && !a.isSiteLocalAddress()) { s.close(); continue; }
                synchronized (server.lock) {
                    // Recheck under the lock so a socket accepted while stopping is closed.
                    if (server.stopped) { s.close(); continue; }
                    server.clients.add(s);
                    // The socket is added to clients before it is handed to the executor. If the
                    // executor rejects the task, the socket is removed and closed.
                    try { server.executor.execute(new ClientTask(server, s, 1)); }
                    catch (RejectedExecutionException ignored) { server.clients.remove(s); s.close(); }
                }
            } catch (IOException ignored) { if (server.stopped) break; }
        }
        break;
            }
            case 4: ((TrackInfoPanel) target).root.setVisibility(View.GONE);
                break;
            // Kind 5, posted by setLabel, selects the label so its marquee scrolls.
            default: ((TextView) target).setSelected(true);
                break;
        }
    }
}
