/*
 * Runs the visualizer screen. onCreate finds the views, takes the render thread's handler, starts
 * a session-search thread, sizes a quality preset from device memory and pushes the saved settings
 * to the native renderer through ProjectMJNI. It then attaches the collection offer, hands over
 * the custom pack and builds the menu pages. Settings live in the "settings" preferences and are
 * read again whenever rows are built. The mood selector (presetFilter) is rebuilt from the
 * installed collection's attribute table and feeds the chip rows that updateSettings refreshes.
 * onResume and onPause start and stop polling, audio and media-session listening, and breadcrumbs
 * plus exit records keep a trail across process deaths.
 */
package com.example.projectm.visualizer;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.media.AssetOpener;
import app.media.AudioInputController;
import app.media.AudioPollTask;
import app.media.ClickListener;
import app.media.CollectionInstaller;
import app.media.CollectionManager;
import app.media.CollectionStorage;
import app.media.DialogClickListener;
import app.media.DismissListener;
import app.media.ExitRecord;
import app.media.FileEntry;
import app.media.LocalServer;
import app.media.MainActivityTask;
import app.media.NowPlayingMonitor;
import app.media.OfficialCollectionOffer;
import app.media.OptionClickListener;
import app.media.ChipRow;
import app.media.PresetButtonListener;
import app.media.PresetPackQuery;
import app.media.PresetPackState;
import app.media.PresetSelector;
import app.media.PresetSwipeListener;
import app.media.ProgressListener;
import app.media.RenderBudgetRunnable;
import app.media.SettingsActionListener;
import app.media.SharedInstance;
import app.media.SliderChangeListener;
import app.media.SwipeGestureListener;
import app.media.SystemServices;
import app.media.TaskRunnable;
import app.media.TrackInfo;
import app.media.TrackInfoPanel;
import app.media.WindowInsetsHandler;
import app.render.ActivityMemoryProvider;
import app.render.AttributeMask;
import app.render.MemoryPolicy;
import app.render.MemoryStatus;
import app.render.PresetAttributeTable;
import app.render.PresetOption;
import app.render.PresetSection;
import app.render.QualityController;
import app.render.QualityPreset;
import app.render.SizeScaler;
import nl.neerdael.projectm.R;
import nl.neerdael.projectm.core.ProjectMJNI;
import nl.neerdael.projectm.core.VisualizerView;

/** The start: inflates the screen, creates the app's parts and sets them going. */
public class MainActivity extends Activity {
    /** Preset durations in seconds. */
    public static final int[] PRESET_DURATIONS = {10, 15, 20, 30, 45, 60, 90, 120};
    /** How long the track panel shows, in seconds; 0 keeps it up. */
    public static final int[] TRACK_SECONDS = {0, 5, 10, 15, 30};
    /**
     * Frame rate caps in fps, where 0 is Off; applyFrameRateCap turns a cap into a divisor of the
     * display's refresh rate.
     */
    public static final int[] FRAME_RATE_CAPS = {0, 30, 20, 15};

    public SharedPreferences prefs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Taken from the render view in onCreate; onResume posts advanceTask to it.
     */
    public Handler renderHandler;
    /**
     * Posts sessionPoll off the main thread, on sessionThread's looper.
     */
    public Handler sessionHandler;
    /**
     * Started in onCreate and quit in onDestroy.
     */
    public HandlerThread sessionThread;
    public VisualizerView renderView;
    public QualityController quality;
    public QualityPreset qualityPreset;
    public SizeScaler scaler;
    /**
     * The budget read at start; refreshStatus posts a RenderBudgetRunnable only when the renderer
     * later reports a larger one.
     */
    public long renderBudget;
    public PresetSelector presetFilter;
    public File presetDir;
    /**
     * The category whose preset count the status line shows.
     */
    public String musicCategory = "all";
    public AudioInputController audioSource;
    public AudioManager audioManager;
    public int audioSession;
    /**
     * Restored from the last_player_session preference in onCreate.
     */
    public int lastPlayerSession;
    public boolean sessionSearchEnabled;
    public boolean forceSessionSearch;
    public long nextSearchTime;
    public long lastSoundTime;
    public boolean musicActive;
    public boolean searchHintPending;
    /**
     * startAudio sets this to 1 when microphone capture starts.
     */
    public int audioState;
    /**
     * While set, the first nonzero audio level seen by refreshStatus runs task 19.
     */
    public boolean waitingForAudio;
    public boolean audioSeen;
    /**
     * Elapsed-realtime milliseconds at which startAudio began waiting for sound.
     */
    public long silenceSince;
    public boolean recording;
    public View recordingBadge;
    public AudioMeterView levelMeter;
    public TextView levelStatus;
    public TextView statusText;
    public TextView messageText;
    /**
     * Page shown in the control panel, keyed as in the pages map: 1 main, 2 meter, 3 settings, 4
     * moods, 5 more.
     */
    public int currentPage = 1;
    /**
     * 1 shows as Swipe on the touch row and any other value as Buttons; saved as control_mode.
     */
    public int controlMode;
    /**
     * scheduleHide keeps the controls up when this is 1.
     */
    public int displayMode;
    public boolean autoHide;
    /**
     * Posted by scheduleHide and removed each time the timer is re-armed or a dialog opens.
     */
    public final Runnable idleTimeout = this::hideControls;
    public View controlsButton;
    public View infoPanel;
    public View controlPanel;
    public View statusPanel;
    public View footerPanel;
    public final HashMap<Integer, View> pages = new HashMap<>();
    public NowPlayingMonitor trackAccess;
    public MediaSessionManager sessionManager;
    public TrackInfoPanel trackPanel;
    public boolean trackChangeEnabled = true;
    public boolean trackActive;
    public boolean trackDialogShown;
    public TrackInfo currentTrack;
    /**
     * Unlike trackTimeout it also clears trackActive, so refreshTrackInfo and requestTrack stop
     * showing the panel again.
     */
    public final Runnable hideTrackTask = () -> { trackActive = false; trackPanel.hide(); };
    /**
     * Hides the panel but leaves trackActive set, so a later requestTrack can bring it back.
     */
    public final Runnable trackTimeout = () -> trackPanel.hide();
    /**
     * Clears the pending flag before stepping; onResume posts this to the render handler when an
     * advance was deferred.
     */
    public final Runnable advanceTask = () -> { pendingAdvance = false; ProjectMJNI.nextPreset(true); };
    public boolean pendingAdvance;
    public boolean resumed;
    /**
     * Set by restart, so onDestroy does not queue a second renderer release.
     */
    public boolean quitting;
    /**
     * Cleared by ImportCompleteRunnable when an upload's import finishes.
     */
    public boolean importing;
    /**
     * The running upload server, or null; stopUploadServer takes it and clears the field before
     * stopping it.
     */
    public LocalServer uploadServer;
    /**
     * While this or dialog is non-null, scheduleHide arms no idle timer.
     */
    public AlertDialog uploadDialog;
    public AlertDialog dialog;
    public OfficialCollectionOffer offer;
    /**
     * Filled once by readExitRecords with up to ten entries; empty below API 30.
     */
    public final List<ExitRecord> exitRecords = new ArrayList<>();
    public final GpuInfo gpuInfo = new GpuInfo();
    public final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
    /**
     * One row per attribute-table section, rebuilt by rebuildOptions and refreshed by
     * updateSettings.
     */
    public final ArrayList<ChipRow> chipRows = new ArrayList<>();
    public OptionRow collectionRow;
    public OptionRow touchRow;
    /**
     * The first eight characters of a random UUID, written into the process state summary so an
     * exit record can be matched to its breadcrumbs.
     */
    public String sessionId;
    /**
     * refreshStatus compares the current preset name with this and only logs and reacts when it
     * differs.
     */
    public String lastPresetName = "";
    /**
     * statusPoll runs on the main handler and sessionPoll on the session thread; onResume posts
     * both and onPause removes both.
     */
    public final AudioPollTask statusPoll = new AudioPollTask(this, 3);
    public final AudioPollTask sessionPoll = new AudioPollTask(this, 1);

    /** What the renderer reports of the GPU it runs on. */
    public static final class GpuInfo {
        /**
         * Written on the render thread by the task queued in onCreate and read from other threads,
         * hence volatile; null until that task has run.
         */
        public volatile String renderer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        setContentView(R.layout.activity_main);
        // Native init comes before the render view is looked up and before any setting is pushed
        // through ProjectMJNI.
        ProjectMJNI.init(this);
        // Runs before any breadcrumb is written: breadcrumb lines carry sessionId, and the earlier
        // lines must be loaded before the first append, or they would be overwritten.
        startSession();
        renderView = findViewById(R.id.render_view);
        renderHandler = renderView.renderHandler;
        // Queued so the GPU renderer string is read on the render thread, where the renderer
        // lives.
        renderView.queueEvent(() -> gpuInfo.renderer = ProjectMJNI.getGpuRenderer());
        sessionThread = new HandlerThread("SessionSearch");
        sessionThread.start();
        sessionHandler = new Handler(sessionThread.getLooper());
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        lastPlayerSession = prefs.getInt("last_player_session", 0);
        audioSource = new AudioInputController(this, prefs);
        infoPanel = findViewById(R.id.info_panel);
        controlPanel = findViewById(R.id.control_panel);
        statusPanel = findViewById(R.id.status_panel);
        footerPanel = findViewById(R.id.footer_panel);
        recordingBadge = findViewById(R.id.recording_badge);
        levelMeter = findViewById(R.id.level_meter);
        levelStatus = findViewById(R.id.level_status);
        statusText = findViewById(R.id.status_text);
        messageText = findViewById(R.id.message_text);
        controlsButton = findViewById(R.id.controls_button);
        pages.put(1, findViewById(R.id.page_main));
        pages.put(2, findViewById(R.id.page_meter));
        pages.put(3, findViewById(R.id.page_settings));
        pages.put(4, findViewById(R.id.page_moods));
        pages.put(5, findViewById(R.id.page_more));
        trackPanel = new TrackInfoPanel(findViewById(R.id.track_panel));
        // Needs trackPanel and prefs, both set just above.
        refreshTrackInfo();
        trackAccess = new NowPlayingMonitor(this, handler, new PresetPackQuery(this));
        View root = findViewById(R.id.root);
        root.setOnApplyWindowInsetsListener(new WindowInsetsHandler(this));
        // Laid out behind the system bars, the window's content root hands the insets on to the handler.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        findViewById(R.id.button_previous).setOnClickListener(new PresetButtonListener(0));
        findViewById(R.id.button_random).setOnClickListener(new PresetButtonListener(1));
        findViewById(R.id.button_next).setOnClickListener(new PresetButtonListener(2));
        controlsButton.setOnClickListener(v -> { showControls(); openPage(1); });
        statusText.setOnClickListener(v -> startAudio(true));
        // A one-element array shared by the touch listener and the gesture listener, so both see
        // the same swipe state.
        int[] swipe = new int[1];
        renderView.setOnTouchListener(new PresetSwipeListener(this, new boolean[1], swipe,
                new GestureDetector(this, new SwipeGestureListener(this, swipe))));
        // Must run after pages and audioSource exist: the More page's Audio input row holds
        // audioSource, and touchRow, which setControlMode writes, is created here.
        buildMenus();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The longer side is always the width and the shorter the height, so the scaler sees the
        // same landscape size in either orientation; e.g. 1080x2400 in portrait gives 2400x1080,
        // aspect about 2.22.
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        scaler = new SizeScaler(width, height, width, height, (float) width / height);
        ActivityMemoryProvider memory = new ActivityMemoryProvider(this);
        MemoryPolicy.provider = memory;
        MemoryStatus status = memory.getStatus();
        // Total memory in MB, or 2048 when the provider reports nothing; tier is 1 below 2600 MB,
        // 2 below 6000 MB, else 3, e.g. 4096 MB gives tier 2 and the 2048 fallback gives tier 1.
        long budgetMb = status == null ? 2048 : status.totalBytes / (1024 * 1024);
        qualityPreset = new QualityPreset(budgetMb < 2600 ? 1 : budgetMb < 6000 ? 2 : 3, budgetMb);
        renderBudget = ProjectMJNI.requireRenderBudget();
        quality = new QualityController(scaler, qualityPreset, new SettingsActionListener(this, 17));
        // Runs only now, because it writes to quality and renderView, both made above.
        applySavedSettings();

        // Read before the offer is built; a manager already present means an earlier start in this
        // process set it up.
        boolean managerExisted = CollectionManager.instance != null;
        offer = new OfficialCollectionOffer(this, prefs, handler, renderView);
        offer.onCollectionChanged = new MainActivityTask(this, 3);
        CollectionManager manager = offer.manager;
        // The listener, handler and generation change together under the manager's lock, so code
        // reading them under that lock sees a consistent set.
        synchronized (manager) {
            manager.listener = offer.listener;
            manager.handler = handler;
            manager.listenerGeneration++;
        }
        offer.offerPending = true;
        offer.shownAt = SystemClock.elapsedRealtime();
        // Posts the current state again, now that the listener and handler above belong to this
        // activity.
        manager.postState(manager.state);
        // A start after a release finds the renderer without the collection: hand it over again, as the custom pack is.
        if (managerExisted && !manager.state.isActive()) manager.restore(new AssetOpener(getApplicationContext()), new SharedInstance());
        // The custom pack is committed before reloadPresets, which builds the selector and rows
        // that read the collection.
        loadCustomPack();
        reloadPresets();
        readExitRecords();
        // Must follow buildMenus, because setControlMode writes touchRow.
        setControlMode(prefs.getInt("control_mode", 1));
        openPage(1);
        // Only on a fresh start: after recreation savedInstanceState is non-null, so the request
        // is not repeated on every recreate.
        if (savedInstanceState == null && !hasAudioPermission()) {
            SystemServices.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO});
        }
    }

    /** Applies every saved setting to the renderer and the quality controller. */
    public void applySavedSettings() {
        // mesh_level indexes MESH_SIZES, default 2, and each entry is a width and height pair.
        int[] mesh = QualityPreset.MESH_SIZES[prefs.getInt("mesh_level", 2)];
        ProjectMJNI.setMeshSize(mesh[0], mesh[1]);
        ProjectMJNI.setPresetDuration(prefs.getInt("preset_duration", 30));
        ProjectMJNI.setAutoChange(prefs.getBoolean("auto_change_enabled", true));
        ProjectMJNI.setBeatCuts(prefs.getBoolean("beat_cuts", false));
        // The second argument is true on tier 1 or when the memory budget is under 2600 MB.
        ProjectMJNI.setTransitionMode(prefs.getInt("transition_mode", 0),
                qualityPreset.tier == 1 || qualityPreset.memoryBudget < 2600L);
        ProjectMJNI.setBlankDetection(prefs.getBoolean("blank_detection_v3", true));
        ProjectMJNI.setBackgroundCompile(prefs.getBoolean("background_compile", true));
        ProjectMJNI.setShaderBinaryCache(prefs.getBoolean("shader_binary_cache", true));
        quality.skipSlowPresets = prefs.getBoolean("skip_slow_presets", true);
        // Trails and transition duration are passed together, as QualityController weighs them as
        // one scene.
        quality.onSceneChanged(savedTrails(), savedTransitionSeconds());
        quality.applyResolutionMode(prefs.getInt("resolution_mode", 0), prefs.getInt("auto_render_height", 0));
        applyFrameRateCap(prefs.getInt("frame_rate_cap", 0));
    }

    /** Hands the committed custom pack to the renderer. */
    public void loadCustomPack() {
        // findInstalled gives null when no custom pack is committed, and then nothing is handed
        // over.
        File dir = CollectionStorage.findInstalled(new File(getNoBackupFilesDir(), "custom-presets"));
        // The pack is requested and then committed in one call chain on this thread.
        if (dir != null) ProjectMJNI.commitCustomPresetPack(ProjectMJNI.requestCustomPresetPack(dir.getPath()));
    }

    /** Builds the mood selector afresh from the installed collection, and the rows with it. */
    public void reloadPresets() {
        // Clearing the selector forces loadPresetFilter, reached through rebuildOptions, to
        // rebuild even when the collection directory has not changed.
        presetFilter = null;
        rebuildOptions();
        updateSettings();
    }

    /** Makes the mood selector from the installed collection's attribute table when that changed. */
    public void loadPresetFilter() {
        File dir = CollectionInstaller.findInstalledCollectionDir(new File(getNoBackupFilesDir(), "official-presets"));
        // Skips the rebuild when a selector exists and the installed directory is unchanged,
        // including when both are null.
        if (presetFilter != null && Objects.equals(dir, presetDir)) return;
        presetDir = dir;
        PresetAttributeTable table = null;
        // With no installed collection the table stays null.
        if (dir != null) {
            try (InputStream in = new FileInputStream(new File(dir, "preset-attributes/attributes.tsv"))) {
                table = PresetAttributeTable.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | IllegalArgumentException e) {
                // An unreadable or malformed table leaves table null and only logs a breadcrumb,
                // so the screen still opens.
                breadcrumb("preset", "Attribute table unreadable: " + e.getMessage());
            }
        }
        // The last argument is true when there is no table; rebuildOptions then builds only the
        // collection row.
        presetFilter = new PresetSelector(table, new PresetPackQuery(this), new PresetPackQuery(this),
                new FileEntry(new File(getFilesDir(), "skipped-presets.txt")), table == null);
        presetFilter.applySettings();
    }

    public void onPresetCollectionChanged() {
        updateSettings();
        refreshStatus();
    }

    public void buildMenus() {
        LinearLayout main = (LinearLayout) pages.get(1);
        addAction(main, "Settings", "›", new MainActivityTask(this, 5));
        addAction(main, "Preset moods", "›", new MainActivityTask(this, 4));
        // Runs the listener's click directly, passing no view.
        addAction(main, "Audio level", "›", () -> new ClickListener(this, 2, 1).onClick(null));
        addAction(main, "More", "›", new MainActivityTask(this, 13));
        LinearLayout more = (LinearLayout) pages.get(5);
        addAction(more, "Audio input", "›", new TaskRunnable(audioSource, 1));
        addAction(more, "Notification access", "›", new MainActivityTask(this, 2));
        addAction(more, "Custom preset pack", "Upload ›", new MainActivityTask(this, 6));
        addAction(more, "Recent exits", "›", new MainActivityTask(this, 10));
        // Kept so setControlMode can update the Swipe or Buttons value shown on it.
        touchRow = addAction(more, "Touch control", "", () -> new OptionClickListener(this, 0).onClick(null));
        addAction(more, "Restart visualizer", "›", new MainActivityTask(this, 15));
        LinearLayout moods = (LinearLayout) pages.get(4);
        addAction(moods, "Clear moods", "›", new MainActivityTask(this, 14));
        addAction(moods, "Reload presets", "›", new MainActivityTask(this, 9));
        // Pages 2 to 5 each get a Back row last; the settings page's Back is added again by
        // rebuildOptions after it clears that page.
        for (int page = 2; page <= 5; page++) addAction((LinearLayout) pages.get(page), "Back", "‹", new MainActivityTask(this, 7));
    }

    public OptionRow addAction(LinearLayout page, String label, String value, Runnable action) {
        OptionRow row = new OptionRow(this, null);
        row.setAction(label, value, action);
        page.addView(row);
        return row;
    }

    public OptionRow addOption(LinearLayout page, String label, String[] values, int index, ProgressListener listener) {
        OptionRow row = new OptionRow(this, null);
        row.setOptions(label, values, index, false, listener);
        page.addView(row);
        return row;
    }

    /**
     * Returns 0 when the value is absent, so a saved value not in the list shows as the first
     * option; e.g. a saved duration of 25 shows as 10 s.
     */
    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return 0;
    }

    /**
     * 0 maps to the zero text and -1 to Native; e.g. FRAME_RATE_CAPS with " fps" and "Off" gives
     * Off, 30 fps, 20 fps, 15 fps.
     */
    public static String[] labels(int[] values, String unit, String zero) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i] == 0 ? zero : values[i] == -1 ? "Native" : values[i] + unit;
        return out;
    }

    /** Builds the settings rows and one chip row per mood section. */
    public void rebuildOptions() {
        // The selector is loaded first, because the collection row and chip rows read
        // presetFilter.
        loadPresetFilter();
        String[] offOn = {"Off", "On"};
        LinearLayout settings = (LinearLayout) pages.get(3);
        // Cleared so repeated calls do not stack duplicate rows.
        settings.removeAllViews();
        addOption(settings, "Preset duration", labels(PRESET_DURATIONS, " s", "0 s"),
                indexOf(PRESET_DURATIONS, prefs.getInt("preset_duration", 30)), new SettingsActionListener(this, 1));
        addOption(settings, "Auto change", offOn, prefs.getBoolean("auto_change_enabled", true) ? 1 : 0, new SettingsActionListener(this, 15));
        addOption(settings, "Beat cuts", offOn, prefs.getBoolean("beat_cuts", false) ? 1 : 0, new SettingsActionListener(this, 10));
        addOption(settings, "Transition", new String[] {"Blend", "Hard cut"}, prefs.getInt("transition_mode", 0), new SettingsActionListener(this, 9));
        addOption(settings, "Transition duration", new String[] {"0 s", "1 s", "2 s", "3 s", "4 s", "5 s"},
                prefs.getInt("transition_duration", 2), new SettingsActionListener(this, 8));
        addOption(settings, "Mesh size", QualityPreset.MESH_LEVEL_NAMES, prefs.getInt("mesh_level", 2), new SettingsActionListener(this, 6));
        addOption(settings, "Trails", new String[] {"Off", "Short", "Long"}, prefs.getInt("native_trails", 0), new SettingsActionListener(this, 7));
        // The resolution choices depend on the scaler's size, so the row is built from them rather
        // than a fixed list.
        int[] modes = QualityController.resolutionModes(scaler);
        addOption(settings, "Resolution", labels(modes, "p", "Auto"), indexOf(modes, prefs.getInt("resolution_mode", 0)),
                new SliderChangeListener(this, modes, 0));
        addOption(settings, "Frame rate cap", labels(FRAME_RATE_CAPS, " fps", "Off"),
                indexOf(FRAME_RATE_CAPS, prefs.getInt("frame_rate_cap", 0)), new SliderChangeListener(this, FRAME_RATE_CAPS, 1));
        addOption(settings, "Blank detection", offOn, prefs.getBoolean("blank_detection_v3", true) ? 1 : 0, new SettingsActionListener(this, 12));
        addOption(settings, "Skip slow presets", offOn, prefs.getBoolean("skip_slow_presets", true) ? 1 : 0, new SettingsActionListener(this, 11));
        addOption(settings, "Background compile", offOn, prefs.getBoolean("background_compile", true) ? 1 : 0, new SettingsActionListener(this, 13));
        addOption(settings, "Shader binary cache", offOn, prefs.getBoolean("shader_binary_cache", true) ? 1 : 0, new SettingsActionListener(this, 14));
        addOption(settings, "Track info", offOn, prefs.getBoolean("track_info", true) ? 1 : 0, new SettingsActionListener(this, 2));
        addOption(settings, "Track info shows", labels(TRACK_SECONDS, " s", "Always"),
                indexOf(TRACK_SECONDS, prefs.getInt("track_seconds", 0)), new SettingsActionListener(this, 4));
        addOption(settings, "Track info style", new String[] {"Plain", "Pill"}, prefs.getBoolean("track_pill", false) ? 1 : 0,
                new SettingsActionListener(this, 5));
        addAction(settings, "Back", "‹", new MainActivityTask(this, 7));

        LinearLayout moods = findViewById(R.id.mood_rows);
        moods.removeAllViews();
        // Cleared with the views, so updateSettings only sees rows that are on screen.
        chipRows.clear();
        collectionRow = addOption(moods, "Collection", new String[] {"Bundled", "Custom"},
                "custom".equals(presetFilter.collection) ? 1 : 0, new SettingsActionListener(this, 0));
        // Without a table only the collection row is built.
        if (presetFilter.table == null) return;
        for (Object item : presetFilter.table.sections) {
            PresetSection section = (PresetSection) item;
            ChipRow row = new ChipRow(this);
            row.label.setText(section.name);
            row.items = section.options;
            row.rowListener = new SettingsActionListener(this, 0);
            for (int i = 0; i < section.options.size(); i++) {
                TextView chip = new TextView(this);
                chip.setPadding(0, 0, dp(20), 0);
                // Each chip's listener gets the row and its index, which matches the order of
                // row.items.
                chip.setOnClickListener(new ClickListener(row, i, 0));
                row.chipRow.addView(chip);
                row.chipViews.add(chip);
            }
            moods.addView(row);
            chipRows.add(row);
        }
    }

    /** Shows the current choices on the collection row and the mood chips. */
    public void updateSettings() {
        // Null until rebuildOptions has run once.
        if (collectionRow != null) {
            collectionRow.selectedIndex = "custom".equals(presetFilter.collection) ? 1 : 0;
            collectionRow.updateDisplay();
        }
        if (presetFilter.table != null) {
            PresetPackState state = new PresetPackState(presetFilter);
            // Read once per call and shared by every row.
            AttributeMask mask = presetFilter.loadSkipList();
            boolean custom = "custom".equals(presetFilter.collection);
            for (ChipRow row : chipRows) {
                HashMap<String, Integer> counts = new HashMap<>();
                HashSet<String> excluded = new HashSet<>();
                for (Object item : row.items) {
                    String name = ((PresetOption) item).name;
                    // An option already among the selected facets is counted in the current pack
                    // state; any other option gets the count the skip-list mask gives for it.
                    int count = presetFilter.facets.contains(name) ? state.countPresetsInCategory(name) : mask.countIfToggled(name);
                    counts.put(name, count);
                    // A zero count marks the chip excluded.
                    if (count == 0) excluded.add(name);
                }
                row.presetCounts = counts;
                row.excludedKeys = excluded;
                // Each row gets its own copy of the selected facets.
                row.selectedKeys = new HashSet<>(presetFilter.facets);
                // Chips are disabled while Custom is the selected collection.
                row.enabled = !custom;
                row.refresh();
            }
        }
        refreshStatus();
    }

    public int dp(int value) {
        // Rounds to the nearest pixel; e.g. 20 dp at density 2.75 gives 55.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** The saved trails level, which QualityController weighs. */
    public int savedTrails() {
        return prefs.getInt("native_trails", 0);
    }

    /** The saved transition duration in seconds, which QualityController weighs. */
    public int savedTransitionSeconds() {
        return prefs.getInt("transition_duration", 2);
    }

    public void setRenderHeight(int height) {
        ProjectMJNI.setRenderHeight(height);
    }

    public void applyFrameRateCap(int cap) {
        float refresh = getWindowManager().getDefaultDisplay().getRefreshRate();
        // A cap of 0 (Off) or below gives divisor 1; otherwise refresh over cap, rounded, at least
        // 1; e.g. 60 Hz with a 20 fps cap gives 3, and a 90 fps cap on 60 Hz still gives 1.
        renderView.frameDivisor = cap <= 0 ? 1 : Math.max(1, Math.round(refresh / cap));
    }

    public boolean hasAudioPermission() {
        // Below API 23 the permission is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static void setShown(View view, boolean shown) {
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public static void setStatusText(TextView view, String text) {
        // Skips setText when the text is the same, so a poll that changes nothing does not update
        // the view.
        if (!text.contentEquals(view.getText())) view.setText(text);
    }

    public void refreshStatus() {
        String name = ProjectMJNI.getCurrentPresetName();
        // Only a change of preset logs a breadcrumb and posts the query task.
        if (!name.equals(lastPresetName)) {
            lastPresetName = name;
            breadcrumb("preset", "Preset: " + name);
            handler.post(new TaskRunnable(new PresetPackQuery(this), 2));
        }
        float level = ProjectMJNI.getAudioLevel();
        // The first sound while waiting runs task 19 at once, on this thread.
        if (level > 0f && waitingForAudio) new MainActivityTask(this, 19).run();
        long budget = ProjectMJNI.requireRenderBudget();
        // Only a budget above the one read at start posts the runnable; renderBudget itself is not
        // updated here.
        if (budget > renderBudget) handler.post(new RenderBudgetRunnable(new PresetPackQuery(this), budget));
        // The status line is the preset name, then the category count, the audio source and the
        // render height, e.g. "12 presets in all · … · 720p".
        setStatusText(statusText, name + "\n" + ProjectMJNI.getCategoryPresetCount(musicCategory) + " presets in "
                + musicCategory + " · " + audioSource.describe() + " · " + ProjectMJNI.getRenderHeight() + "p");
    }

    /** Starts capture where it can; when ask is set, asks for the microphone permission or the playback consent first. */
    public void startAudio(boolean ask) {
        // Starts the controller first, whatever the permission state.
        audioSource.start();
        if (!hasAudioPermission()) {
            // Without the permission nothing more happens; onRequestPermissionsResult calls back
            // here on a grant.
            if (ask) SystemServices.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO});
            return;
        }
        // Playback capture needs projection consent, asked for only when ask is set and no
        // PhonePlaybackService instance is running.
        if (audioSource.usesPlayback()) {
            if (ask && PhonePlaybackService.instance == null) audioSource.requestProjection();
            return;
        }
        // Microphone path: waits for sound from now, shows the recording badge, and posts task 11
        // to run three seconds later.
        audioState = 1;
        waitingForAudio = true;
        searchHintPending = true;
        silenceSince = SystemClock.elapsedRealtime();
        recording = true;
        setShown(recordingBadge, true);
        handler.postDelayed(new MainActivityTask(this, 11), 3000);
    }

    public void showMessage(String text, boolean important, int ms) {
        messageText.setText(text);
        messageText.setTextColor(getResources().getColor(important ? R.color.accent : R.color.text_primary));
        setShown(messageText, true);
        // Removing the pending hide first gives the new message its full ms instead of ending on
        // an earlier message's timer.
        handler.removeCallbacks(hideMessage);
        handler.postDelayed(hideMessage, ms);
    }

    public final Runnable hideMessage = () -> setShown(messageText, false);

    public void refreshTrackInfo() {
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xB0000000);
        pill.setCornerRadius(dp(48));
        // The pill background applies only when track_pill is set; otherwise the panel has none.
        trackPanel.root.setBackground(prefs.getBoolean("track_pill", false) ? pill : null);
        // Turning track info off hides the panel; otherwise an active track is shown again with
        // the new style, without animation.
        if (!prefs.getBoolean("track_info", true)) trackPanel.hide();
        else if (trackActive) showTrack(false);
    }

    public void showTrack(boolean animate) {
        // Any earlier timeout is cancelled first, so the panel gets a fresh countdown.
        handler.removeCallbacks(trackTimeout);
        if (currentTrack == null || !prefs.getBoolean("track_info", true)) return;
        trackPanel.update(currentTrack, animate);
        // Cancels a running fade and resets alpha, so the panel is fully visible even mid-fade.
        trackPanel.root.animate().cancel();
        trackPanel.root.setAlpha(1f);
        setShown(trackPanel.root, true);
        trackPanel.isShowing = true;
        int seconds = prefs.getInt("track_seconds", 0);
        // track_seconds 0 keeps the panel up; e.g. 15 posts trackTimeout after 15000 ms.
        if (seconds > 0) handler.postDelayed(trackTimeout, seconds * 1000L);
    }

    public void requestTrack(boolean animate) {
        // Does nothing until a track has made trackActive true.
        if (trackActive) showTrack(animate);
    }

    public void showTrackAccessExplanation() {
        // Set before showing, so the explanation is marked as shown.
        trackDialogShown = true;
        dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Show what is playing")
                .setMessage("To show the artist and title of the playing track, allow notification access for this app.")
                .setPositiveButton("Open settings", new DialogClickListener(this, 0))
                .setNegativeButton("Not now", new DialogClickListener(this, 1))
                .create();
        // Dismissal runs the dismiss listener, then re-arms the idle hide.
        dialog.setOnDismissListener(d -> { new DismissListener(this, 0).onDismiss(d); setDialogShowing(false); });
        // Stops the idle timer before the dialog appears, so the controls stay up behind it.
        setDialogShowing(true);
        dialog.show();
    }

    /** Shows one page of the control panel; page 1 is the main page. */
    public void openPage(int page) {
        // Unknown page numbers fall back to the main page.
        if (!pages.containsKey(page)) page = 1;
        currentPage = page;
        for (java.util.Map.Entry<Integer, View> entry : pages.entrySet()) setShown(entry.getValue(), entry.getKey() == page);
        // Also re-arms the idle hide.
        showControls();
        View first = ((ViewGroup) pages.get(page)).getChildAt(0);
        // Focusing the first row lets D-pad navigation start on this page.
        if (first != null) first.requestFocus();
        // The meter page starts its own poll on the main handler.
        if (page == 2) handler.post(new AudioPollTask(this, 2));
    }

    public void showControls() {
        setShown(controlPanel, true);
        setShown(footerPanel, true);
        scheduleHide();
    }

    /** Hides the controls and returns to the main page, where swipes step presets. */
    public void hideControls() {
        // Turning autoHide off here matches the hidden state until scheduleHide runs again.
        autoHide = false;
        currentPage = 1;
        for (java.util.Map.Entry<Integer, View> entry : pages.entrySet()) setShown(entry.getValue(), entry.getKey() == 1);
        setShown(controlPanel, false);
        setShown(footerPanel, false);
    }

    public boolean controlsShown() {
        return controlPanel.getVisibility() == View.VISIBLE;
    }

    /** Hides the controls after ten idle seconds unless a dialog is open or they are kept up. */
    public void scheduleHide() {
        handler.removeCallbacks(idleTimeout);
        // displayMode 1 keeps the controls up; otherwise they hide 10 s after the last call,
        // unless a dialog or the upload dialog is open.
        autoHide = displayMode != 1;
        if (autoHide && dialog == null && uploadDialog == null) handler.postDelayed(idleTimeout, 10000L);
    }

    public void setControlMode(int mode) {
        controlMode = mode;
        // Saved at once so the next start restores the mode.
        prefs.edit().putInt("control_mode", mode).apply();
        // touchRow must exist, so this needs buildMenus to have run.
        touchRow.setActionValue(mode == 1 ? "Swipe" : "Buttons");
    }

    public void setDialogShowing(boolean showing) {
        // Opening stops the idle timer; closing re-arms it through scheduleHide.
        if (showing) handler.removeCallbacks(idleTimeout);
        else scheduleHide();
    }

    public void setOfferShowing(boolean showing) {
        setDialogShowing(showing);
    }

    public void onOptionsDismissed() {
        // Cleared before scheduleHide, which arms no timer while this is non-null.
        uploadDialog = null;
        stopUploadServer();
        scheduleHide();
    }

    public void stopUploadServer() {
        LocalServer server = uploadServer;
        // The field is cleared before stopping, so a second call finds null and does nothing.
        uploadServer = null;
        if (server != null) server.stop();
    }

    public void restart() {
        // Set first, so the onDestroy that recreate brings does not queue a second release.
        quitting = true;
        stopUploadServer();
        audioSource.stop();
        // The render-thread release is queued before recreate, so it runs ahead of the new
        // instance's work on that thread.
        renderView.queueEvent(new TaskRunnable(null, 0));
        recreate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Media next and previous always step presets, whether or not the controls show.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                ProjectMJNI.nextPreset(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                ProjectMJNI.previousPreset(true);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back first returns to the main page, then hides the controls, and only with them
                // hidden falls to the default handling.
                if (controlsShown() && currentPage != 1) openPage(1);
                else if (controlsShown()) hideControls();
                else return super.onKeyDown(keyCode, event);
                return true;
        }
        // With the controls hidden, left and right step presets and any other key shows the
        // controls; all are consumed.
        if (!controlsShown()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ProjectMJNI.previousPreset(true);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ProjectMJNI.nextPreset(true);
            else showControls();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** While the controls show, every key re-arms the hide; while hidden, keys act here, not on the focused view. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is left out so it reaches onKeyDown through normal dispatch, and key-up events pass
        // untouched.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            // Calling onKeyDown directly here bypasses the focused view.
            if (!controlsShown()) return onKeyDown(event.getKeyCode(), event);
            scheduleHide();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        renderView.onResume();
        // An advance deferred while paused runs now, on the render thread.
        if (pendingAdvance) renderHandler.post(advanceTask);
        handler.post(statusPoll);
        // Re-enables the session search that onPause turned off, then posts its poll to the
        // session thread.
        sessionSearchEnabled = true;
        forceSessionSearch = true;
        sessionHandler.post(sessionPoll);
        startAudio(false);
        // Listens only when notification access is on, and fetches the active sessions at once, as
        // the listener only reports changes.
        if (trackAccess.isListenerEnabled()) {
            sessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            sessionManager.addOnActiveSessionsChangedListener(trackAccess.activeSessionsListener, trackAccess.listenerComponent, handler);
            trackAccess.setControllers(sessionManager.getActiveSessions(trackAccess.listenerComponent));
        }
        // Task 0 runs one second after resume and the offer refresh after three.
        handler.postDelayed(new MainActivityTask(this, 0), 1000);
        handler.postDelayed(offer.refreshRunnable, 3000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The offer only gets a chance to appear when the window gains focus.
        if (hasFocus && offer != null) offer.maybeShowOffer();
    }

    @Override
    protected void onPause() {
        // Undoes onResume: polls removed, audio stopped, session listening dropped.
        resumed = false;
        renderView.onPause();
        handler.removeCallbacks(statusPoll);
        sessionSearchEnabled = false;
        sessionHandler.removeCallbacks(sessionPoll);
        audioSource.stop();
        // Only unregisters when onResume registered, which left sessionManager set.
        if (sessionManager != null) {
            sessionManager.removeOnActiveSessionsChangedListener(trackAccess.activeSessionsListener);
            trackAccess.setControllers(null);
            sessionManager = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the offer and stops the upload server before the main handler's callbacks are
        // dropped.
        offer.dismiss();
        stopUploadServer();
        // Drops every pending main-thread callback, including the idle, message and track timers.
        handler.removeCallbacksAndMessages(null);
        // quitSafely lets messages already due run before the session thread ends.
        sessionThread.quitSafely();
        if (isFinishing() || quitting) breadcrumb("render", "Renderer released");
        // restart() queued the release itself; a second one could land after the new start's commits.
        if (isFinishing() && !quitting) renderView.queueEvent(new TaskRunnable(null, 0));
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trim levels compare numerically, so this also covers the UI-hidden and background levels
        // above TRIM_MEMORY_RUNNING_LOW; quality is null until onCreate has made it.
        if (level >= TRIM_MEMORY_RUNNING_LOW && quality != null) quality.reevaluate(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Request code 1 matches SystemServices.requestPermissions; an empty results array, as
        // from an interrupted request, starts nothing.
        if (requestCode == 1 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) startAudio(true);
        // The status is refreshed whether or not the permission was granted.
        refreshStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the projection consent request; other results are ignored.
        if (requestCode != 2) return;
        // Cleared whether the user accepted or declined.
        audioSource.requestingProjection = false;
        if (resultCode == RESULT_OK && data != null) {
            // The consent Intent is kept for the controller, which start then uses.
            audioSource.projectionConsent = data;
            audioSource.start();
        }
    }

    /** Gives this process a session id that its exit record names, and reads the earlier lines. */
    public void startSession() {
        // The first eight characters of a UUID's text are hex digits.
        sessionId = UUID.randomUUID().toString().substring(0, 8);
        // From API 30 the summary is stored with this process and comes back as ExitRecord.session
        // in readExitRecords.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcessStateSummary(sessionId.getBytes(StandardCharsets.UTF_8));
        }
        // Loaded only when the in-memory log is empty, so a second start in the same process keeps
        // what it already holds.
        if (CollectionInstaller.breadcrumbs.isEmpty()) {
            StringBuilder lines = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(getFilesDir(), "breadcrumbs.txt")), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.append(line).append('\n');
            } catch (IOException ignored) {
                // No breadcrumbs yet.
            }
            CollectionInstaller.breadcrumbs = lines.toString();
        }
        breadcrumb("app", "Started");
    }

    /** Appends a breadcrumb line, keeping the last 200 across process death. */
    public void breadcrumb(String tag, String text) {
        // Each line carries the tag, pid, wall-clock ms, session and the two shader settings
        // before the text.
        String line = tag + " pid=" + Process.myPid() + " ms=" + System.currentTimeMillis() + " session=" + sessionId
                + " cache=" + (prefs.getBoolean("shader_binary_cache", true) ? "on" : "off")
                + " compile=" + (prefs.getBoolean("background_compile", true) ? "on" : "off") + " " + text + "\n";
        String all = CollectionInstaller.breadcrumbs + line;
        String[] lines = all.split("\n");
        // Keeps the last 200 lines by cutting at the first place the 200th-from-last line's text
        // appears; e.g. 201 lines drop the oldest one.
        if (lines.length > 200) all = all.substring(all.indexOf(lines[lines.length - 200]));
        CollectionInstaller.breadcrumbs = all;
        // The whole log is rewritten on each call, not appended.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "breadcrumbs.txt"))) {
            out.write(all.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Breadcrumbs are best effort.
        }
    }

    public void readExitRecords() {
        // Exit reasons exist from API 30 only; below it the list stays empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A null package means this app, pid 0 means any process, and at most the ten most recent
        // exits are returned.
        for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(null, 0, 10)) {
            // The summary is whatever that process set with setProcessStateSummary, or null when
            // it set none.
            byte[] summary = info.getProcessStateSummary();
            exitRecords.add(new ExitRecord(info.getPid(), info.getTimestamp(),
                    summary == null ? null : new String(summary, StandardCharsets.UTF_8), info.getReason(),
                    info.getStatus(), info.getImportance(), info.getDescription() == null ? "" : info.getDescription(),
                    info.getPss(), info.getRss()));
        }
    }
}
