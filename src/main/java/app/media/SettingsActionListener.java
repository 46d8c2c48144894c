/*
 * Applies one settings choice when onProgress receives the chosen index i, with the action code
 * deciding what i means. Most actions save a preference and either push the same value into the
 * native projectM engine or refresh the track overlay. The class also opens notification settings
 * screens for DialogClickListener and reacts to render height changes. All state lives in the
 * wrapped MainActivity; depending on the action, i is read as a flag where 1 means on, or as an
 * array index.
 */
package app.media;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.example.projectm.visualizer.MainActivity;
import com.example.projectm.visualizer.TrackListenerService;

import app.render.QualityPreset;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class SettingsActionListener implements ProgressListener {
    public final int action;

    /**
     * DialogClickListener builds one with action 17 only to call openNotificationSettings; codes
     * with no case of their own, such as 1, 3 and 17, reach the default branch in onProgress.
     */
    public SettingsActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public void onProgress(final int i) {
        switch (action) {
            case 0: {
                // The custom collection is only used when it holds at least one preset.
                String collection = "bundled";
                // For example, i == 1 with zero custom presets keeps "bundled".
                if (i == 1 && ProjectMJNI.getCategoryPresetCount("custom") > 0) collection = "custom";
                activity.presetFilter.collection = collection;
                activity.presetFilter.applySettings();
                activity.onPresetCollectionChanged();
                break;
            }
            case 2: activity.prefs.edit().putBoolean("track_info", i == 1).apply(); activity.refreshTrackInfo(); break;
            // i indexes TRACK_SECONDS, and the stored value is the entry from that table, not the
            // index.
            case 4: activity.prefs.edit().putInt("track_seconds", MainActivity.TRACK_SECONDS[i]).apply(); activity.refreshTrackInfo(); break;
            case 5: activity.prefs.edit().putBoolean("track_pill", i == 1).apply(); activity.refreshTrackInfo(); break;
            // i must be a valid row of MESH_SIZES. The mesh size is applied natively before the
            // level is saved.
            case 6: int[] meshSize = QualityPreset.MESH_SIZES[i]; ProjectMJNI.setMeshSize(meshSize[0], meshSize[1]);
                activity.prefs.edit().putInt("mesh_level", i).apply(); break;
            // The preference is always saved, but the scene is re-evaluated only when a
            // QualityController exists.
            case 7: activity.prefs.edit().putInt("native_trails", i).apply();
                if (activity.quality != null) {
                    activity.quality.onSceneChanged(activity.savedTrails(), activity.savedTransitionSeconds());
                    activity.setRenderHeight(activity.quality.currentHeight());
                }
                break;
            case 8: activity.prefs.edit().putInt("transition_duration", i).apply();
                // i is passed straight through as the transition value, together with the saved
                // trails, and then the height the controller now reports is applied.
                activity.quality.onSceneChanged(activity.savedTrails(), i);
                activity.setRenderHeight(activity.quality.currentHeight());
                break;
            // The second argument is true when tier is 1 or the memory budget is below
            // 2600.
            case 9: ProjectMJNI.setTransitionMode(i,
                activity.qualityPreset.tier == 1 || activity.qualityPreset.memoryBudget < 2600L); activity.prefs.edit().putInt("transition_mode", i).apply(); break;
            case 10: ProjectMJNI.setBeatCuts(i == 1);
                activity.prefs.edit().putBoolean("beat_cuts", i == 1).apply(); break;
            // Resetting skipCount starts the slow-preset count from zero whenever the option is
            // toggled.
            case 11: activity.quality.skipSlowPresets = i == 1; activity.quality.skipCount = 0;
                activity.prefs.edit().putBoolean("skip_slow_presets", i == 1).apply(); break;
            case 12: ProjectMJNI.setBlankDetection(i == 1);
                activity.prefs.edit().putBoolean("blank_detection_v3", i == 1).apply(); break;
            case 13: ProjectMJNI.setBackgroundCompile(i == 1);
                activity.prefs.edit().putBoolean("background_compile", i == 1).apply(); break;
            case 14: ProjectMJNI.setShaderBinaryCache(i == 1);
                activity.prefs.edit().putBoolean("shader_binary_cache", i == 1).apply(); break;
            case 15: ProjectMJNI.setAutoChange(i == 1);
                activity.prefs.edit().putBoolean("auto_change_enabled", i == 1).apply(); break;
            // Any action not listed above is the preset duration, and i must index PRESET_DURATIONS. The
            // same value is sent natively and saved.
            default: ProjectMJNI.setPresetDuration(MainActivity.PRESET_DURATIONS[i]);
                activity.prefs.edit().putInt("preset_duration", MainActivity.PRESET_DURATIONS[i]).apply(); break;
        }
    }

    public boolean openNotificationSettings(String action) {
        Intent intent = new Intent(action);
        // Only the detail screen gets the extra, which names TrackListenerService as the listener
        // component to show.
        if ("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS".equals(action)) {
            intent.putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                    new ComponentName(activity, TrackListenerService.class).flattenToString());
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException error) {
            Log.i("ProjectMTV", "Notification access settings unavailable for ".concat(action));
            return false;
        }
    }

    public void onRenderHeightChanged(int height) {
        // Memory pressure is signalled natively only while quality is forced, and before the new
        // height is applied.
        if (activity.quality != null && activity.quality.forced) ProjectMJNI.onMemoryPressure();
        activity.setRenderHeight(height);
        ProjectMJNI.setForceHardCut(false);
        // The height is saved only in unrestricted mode, and the stored value is the entry of
        // heights at preferredHeightIndex, not the index.
        if (activity.quality != null && activity.quality.isUnrestricted())
            activity.prefs.edit().putInt("auto_render_height", activity.quality.heights[activity.quality.preferredHeightIndex]).apply();
    }
}
