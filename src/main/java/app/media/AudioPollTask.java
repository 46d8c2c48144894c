/*
 * Polls audio state for the visualizer activity on a timer, with the mode fixed at construction
 * choosing both the job and how it reschedules itself. The search mode reposts on sessionHandler
 * before doing any work. When music is playing but no sound has been captured for 4 s, it probes
 * candidate session ids through VisualizerProbe and stores the loudest one on the activity and in
 * preferences. The meter and status modes repost themselves on handler and read shared activity
 * fields such as currentPage.
 */
package app.media;

import android.os.SystemClock;
import android.util.Log;

import com.example.projectm.visualizer.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

import nl.neerdael.projectm.core.ProjectMJNI;

/**
 * Mode 0 does nothing. Mode 1 searches for a player session every 2 s. Mode 2 updates the level
 * meter every 66 ms while currentPage is 2. Any other mode refreshes status every 500 ms.
 */
public final class AudioPollTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public AudioPollTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;
                // Only dereferences activity, so a null activity throws NullPointerException;
                // nothing is scheduled.
                activity.getClass();
                return;
            case 1:
                // Rescheduled first, so the 2 s search keeps running even when the checks below
                // fail or the method returns early.
                this.activity.sessionHandler.postDelayed(this, 2000L);
                if (this.activity.sessionSearchEnabled && this.activity.hasAudioPermission()) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Any captured sound restarts the 4 s silence window and drops a pending
                    // search hint.
                    if (ProjectMJNI.getAudioLevel() > 0.0f) {
                        this.activity.lastSoundTime = elapsedRealtime;
                        this.activity.searchHintPending = false;
                    }
                    if (!this.activity.audioManager.isMusicActive()) {
                        this.activity.musicActive = false;
                    } else {
                        // When music starts playing, the silence window restarts. If sound is
                        // already being captured, this tick ends. Otherwise lastSoundTime is set 4
                        // s back so the search can run at once.
                        if (!this.activity.musicActive) {
                            this.activity.musicActive = true;
                            this.activity.lastSoundTime = elapsedRealtime;
                            float audioLevel = ProjectMJNI.getAudioLevel();
                            if (audioLevel > 0.0f) {
                                return;
                            }
                            this.activity.lastSoundTime = elapsedRealtime - 4000;
                        }
                        // Search only after 4 s of music without captured sound, when due or forced
                        if (elapsedRealtime - this.activity.lastSoundTime >= 4000
                                && (elapsedRealtime >= this.activity.nextSearchTime || this.activity.forceSessionSearch)) {
                            this.activity.forceSessionSearch = false;
                            // Kept so the new source is logged only when the session actually
                            // changed.
                            int previousSession = this.activity.audioSession;
                            int newSessionId = this.activity.audioManager.generateAudioSessionId();
                            int lastSession = this.activity.lastPlayerSession;
                            long searchStart = SystemClock.elapsedRealtime();
                            // The probe's shared counters and retry list are reset so the log line
                            // below reports only this search.
                            VisualizerProbe.alreadyEnabledCount = 0;
                            VisualizerProbe.waveFailures = 0;
                            VisualizerProbe.failedCount = 0;
                            VisualizerProbe.openedCount = 0;
                            VisualizerProbe.peakLevel = 0.0;
                            ArrayList<Integer> retrySessions = VisualizerProbe.unsupportedIds;
                            retrySessions.clear();
                            // The last known player session is probed first on its own; a 0 result
                            // from pickLoudestSession counts as not found.
                            int foundSession = lastSession > 0 ? VisualizerProbe.pickLoudestSession(new int[]{lastSession}) : 0;
                            int probedCount = lastSession > 0 ? 1 : 0;
                            // Candidate ids step down by 8 from the newly generated session id
                            int max = Math.max(0, Math.min(128, (newSessionId - 1) / 8));
                            // Example: newSessionId 1000 gives max = min(128, 999 / 8) = 124
                            // candidates, from 992 down to 8; an id of 8 or less gives none.
                            int[] candidates = new int[max];
                            for (int k = 0; k < max; k++) {
                                candidates[k] = newSessionId - ((k + 1) * 8);
                            }
                            // Batches of 16 stop at the first found session, so 124 candidates
                            // take at most 8 probes, the last with 12 ids.
                            for (int start = 0; foundSession == 0 && start < max; start += 16) {
                                int min = Math.min(16, max - start);
                                int[] batch = new int[min];
                                System.arraycopy(candidates, start, batch, 0, min);
                                probedCount += min;
                                foundSession = VisualizerProbe.pickLoudestSession(batch);
                            }
                            int attempt = 0;
                            // At most two retries of the ids the probe queued, each after
                            // RETRY_DELAYS_MS[attempt], so that array needs at least two entries.
                            // The list is cleared first so each retry can queue afresh.
                            while (foundSession == 0 && attempt < 2 && !retrySessions.isEmpty()) {
                                int size = retrySessions.size();
                                int[] retryIds = new int[size];
                                for (int k = 0; k < size; k++) {
                                    retryIds[k] = retrySessions.get(k);
                                }
                                retrySessions.clear();
                                // Blocks the thread running this task for the whole delay.
                                SystemClock.sleep(VisualizerProbe.RETRY_DELAYS_MS[attempt]);
                                foundSession = VisualizerProbe.pickLoudestSession(retryIds);
                                attempt++;
                            }
                            // probedCount leaves out retried ids, while the elapsed time includes
                            // the retry sleeps.
                            Log.i("ProjectMTV", "Player session search: " + (foundSession > 0 ? "found " + foundSession : "nothing playing") + " (" + probedCount + " ids below " + newSessionId + ", " + (SystemClock.elapsedRealtime() - searchStart) + " ms; created " + VisualizerProbe.openedCount + ", failed " + VisualizerProbe.failedCount + ", unreadable " + VisualizerProbe.waveFailures + ", shared " + VisualizerProbe.alreadyEnabledCount + String.format(Locale.US, ", loudest %.1f)", new Object[]{Double.valueOf(VisualizerProbe.peakLevel)}));
                            if (foundSession == 0) {
                                // Finding nothing backs the next search off by 60 s unless
                                // forceSessionSearch is set.
                                this.activity.nextSearchTime = elapsedRealtime + 60000;
                                if (this.activity.searchHintPending) {
                                    this.activity.handler.post(new MainActivityTask(this.activity, 20));
                                }
                            }
                            this.activity.searchHintPending = false;
                            if (foundSession != 0) {
                                // A found session clears nextSearchTime, so the due check passes
                                // the next time 4 s of silence occur; the id is also saved as
                                // last_player_session.
                                this.activity.audioSession = foundSession;
                                this.activity.lastPlayerSession = foundSession;
                                this.activity.nextSearchTime = 0;
                                this.activity.prefs.edit().putInt("last_player_session", foundSession).apply();
                            }
                            if (this.activity.audioSession != previousSession) {
                                Log.i("ProjectMTV", "Audio source now: " + this.activity.audioSource.describe());
                            }
                        }
                    }
                }
                return;
            case 2:
                // Rescheduling stops once currentPage leaves 2, so the meter needs a new post to
                // restart.
                if (this.activity.currentPage == 2) {
                    float audioLevel = ProjectMJNI.getAudioLevel();
                    this.activity.levelMeter.setLevel(audioLevel);
                    // Permission is checked before level, so without access the text reads No
                    // access even when the level is positive; otherwise 0 or less is No sound and
                    // below 0.02 is Very quiet.
                    MainActivity.setStatusText(this.activity.levelStatus, !this.activity.hasAudioPermission() ? "No access" : audioLevel <= 0.0f ? "No sound" : audioLevel < 0.02f ? "Very quiet" : "Listening");
                    // 66 ms gives about 15 meter updates per second.
                    this.activity.handler.postDelayed(this, 66);
                }
                return;
            default:
                // Unlike the meter, this branch reposts with no condition, so it has no stop rule
                // of its own.
                this.activity.refreshStatus();
                this.activity.handler.postDelayed(this, 500);
                return;
        }
    }
}
