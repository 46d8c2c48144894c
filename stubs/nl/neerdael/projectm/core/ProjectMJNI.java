package nl.neerdael.projectm.core;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the native projectM renderer library (JNI), which is not rebuilt. It renders
 * nothing, but keeps a real preset library (bundled assets, custom and official pack dirs),
 * moves through it, and computes the audio level from the PCM it is handed.
 */
public final class ProjectMJNI {
    // A preset pack read from a directory; status 2 once read, 3 when unreadable or empty.
    static final class Pack {
        final String dir;
        final List<String> names = new ArrayList<>();
        final Map<String, List<String>> moods = new HashMap<>();
        int status;

        Pack(String dir) {
            this.dir = new File(dir).getAbsolutePath();
        }

        boolean holds(String path) {
            return path.equals(dir) || path.startsWith(dir + File.separator);
        }
    }

    static final String[] MOODS = {"chill", "normal", "intense"};
    static final Random random = new Random();
    static final Map<Long, Pack> customPacks = new HashMap<>();
    static final Map<Long, Pack> officialPacks = new HashMap<>();
    static final ArrayDeque<String> history = new ArrayDeque<>();
    static List<String> bundled = new ArrayList<>();
    static Set<String> pool = new HashSet<>();
    static File skipFile;
    static long nextHandle = 1;
    static long customHandle, officialHandle; // committed packs, 0 when none
    static String category = "all";
    static String current; // file name ("foo.milk") of the current preset, null when none
    static int currentIndex = -1;
    static long presetStart;
    static float level;
    static long levelTime = Long.MIN_VALUE / 2;
    // Settings only kept, as the stand-in draws nothing.
    static int presetDuration = 30, transitionMode, meshWidth, meshHeight, renderHeight;
    static boolean autoChange = true, beatCuts, transitionLowEnd, blankDetection, backgroundCompile, shaderBinaryCache,
            forceHardCut, officialRestorePending;

    private ProjectMJNI() {
    }

    public static synchronized void init(Context context) {
        skipFile = new File(context.getFilesDir(), "skipped-presets.txt");
        bundled = new ArrayList<>();
        try {
            String[] files = context.getAssets().list("presets");
            for (String name : files == null ? new String[0] : files) {
                if (name.endsWith(".milk")) bundled.add(name);
            }
        } catch (IOException e) {
            // No bundled presets; the packs may still bring some.
        }
        Collections.sort(bundled);
        ensureCurrent();
    }

    // The presets of a category, in order; unknown categories are empty.
    static List<String> list(String name) {
        List<String> result = new ArrayList<>();
        Pack official = officialPacks.get(officialHandle);
        if ("custom".equals(name)) {
            Pack custom = customPacks.get(customHandle);
            if (custom != null) result.addAll(custom.names);
        } else if ("all".equals(name) || "facets".equals(name)) {
            result.addAll(bundled);
            if (official != null) result.addAll(official.names);
            if ("facets".equals(name)) result.retainAll(pool);
        } else if (official != null && official.moods.containsKey(name)) {
            result.addAll(official.moods.get(name));
        }
        return result;
    }

    static int locate(List<String> presets) {
        if (current == null) return -1;
        if (currentIndex >= 0 && currentIndex < presets.size() && presets.get(currentIndex).equals(current)) return currentIndex;
        return presets.indexOf(current);
    }

    static void show(List<String> presets, int index, boolean remember) {
        if (remember && current != null) {
            history.push(current);
            if (history.size() > 100) history.removeLast();
        }
        currentIndex = index;
        current = presets.get(index);
        presetStart = SystemClock.uptimeMillis();
    }

    // Keeps the current preset when the category still has it, else starts at its first one.
    static void ensureCurrent() {
        List<String> presets = list(category);
        if (presets.isEmpty()) {
            current = null;
            currentIndex = -1;
        } else if (locate(presets) < 0) {
            show(presets, 0, false);
        }
    }

    public static synchronized void nextPreset(boolean hardCut) {
        List<String> presets = list(category);
        if (!presets.isEmpty()) show(presets, (locate(presets) + 1) % presets.size(), true);
    }

    public static synchronized void previousPreset(boolean hardCut) {
        List<String> presets = list(category);
        if (presets.isEmpty()) return;
        // History entries that left the category are dropped.
        while (!history.isEmpty()) {
            int index = presets.indexOf(history.pop());
            if (index >= 0) {
                show(presets, index, false);
                return;
            }
        }
        int index = locate(presets);
        show(presets, (index <= 0 ? presets.size() : index) - 1, false);
    }

    public static synchronized void randomPreset(boolean hardCut) {
        List<String> presets = list(category);
        if (presets.isEmpty()) return;
        int index = random.nextInt(presets.size());
        // Never "changes" to the same preset when there is another one.
        if (presets.size() > 1 && index == locate(presets)) index = (index + 1) % presets.size();
        show(presets, index, true);
    }

    public static synchronized int getCategoryPresetCount(String name) {
        return list(name).size();
    }

    public static synchronized void setPresetPool(String[] names) {
        pool = new HashSet<>(Arrays.asList(names));
        ensureCurrent();
    }

    public static synchronized void setMusicCategory(String name) {
        category = name;
        ensureCurrent();
    }

    public static synchronized String getCurrentPresetName() {
        if (current == null) return "";
        return current.endsWith(".milk") ? current.substring(0, current.length() - 5) : current;
    }

    public static synchronized void resetSkippedPresets() {
        if (skipFile == null) return;
        try {
            new FileOutputStream(skipFile).close();
        } catch (IOException e) {
            // Left as it was; the next reset tries again.
        }
    }

    public static synchronized void addAudioData(short[] pcm, int count) {
        if (count <= 0) return;
        double sum = 0;
        for (int i = 0; i < count; i++) sum += (double) pcm[i] * pcm[i];
        level = (float) Math.min(1.0, Math.sqrt(sum / count) / 32768.0);
        levelTime = SystemClock.uptimeMillis();
    }

    // Fades linearly to 0 over 500 ms without new PCM.
    public static synchronized float getAudioLevel() {
        long age = SystemClock.uptimeMillis() - levelTime;
        return age >= 500 ? 0f : level * (500 - age) / 500f;
    }

    public static synchronized void renderFrame() {
        if (autoChange && current != null && SystemClock.uptimeMillis() - presetStart >= presetDuration * 1000L) {
            nextPreset(false);
        }
    }

    public static synchronized void setPresetDuration(int seconds) {
        presetDuration = seconds;
    }

    public static synchronized void setAutoChange(boolean enabled) {
        autoChange = enabled;
    }

    public static synchronized void setBeatCuts(boolean enabled) {
        beatCuts = enabled;
    }

    public static synchronized void setTransitionMode(int mode, boolean lowEnd) {
        transitionMode = mode;
        transitionLowEnd = lowEnd;
    }

    public static synchronized void setMeshSize(int width, int height) {
        meshWidth = width;
        meshHeight = height;
    }

    public static synchronized void setBlankDetection(boolean enabled) {
        blankDetection = enabled;
    }

    public static synchronized void setBackgroundCompile(boolean enabled) {
        backgroundCompile = enabled;
    }

    public static synchronized void setShaderBinaryCache(boolean enabled) {
        shaderBinaryCache = enabled;
    }

    public static synchronized void setForceHardCut(boolean enabled) {
        forceHardCut = enabled;
    }

    public static synchronized void setOfficialPresetRestorePending(boolean pending) {
        officialRestorePending = pending;
    }

    public static synchronized void setRenderHeight(int height) {
        renderHeight = height;
    }

    public static synchronized int getRenderHeight() {
        return renderHeight;
    }

    public static String getGpuRenderer() {
        return "Stand-in renderer (no GPU)";
    }

    // Nothing is cached, so there is nothing to free.
    public static synchronized void onMemoryPressure() {
    }

    public static long requireRenderBudget() {
        return Runtime.getRuntime().maxMemory();
    }

    public static synchronized void release() {
        customPacks.clear();
        officialPacks.clear();
        history.clear();
        customHandle = 0;
        officialHandle = 0;
        current = null;
        currentIndex = -1;
        level = 0;
    }

    static void collect(File dir, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) collect(file, names);
            else if (file.getName().endsWith(".milk")) names.add(file.getName());
        }
    }

    public static synchronized long requestCustomPresetPack(String dir) {
        Pack pack = new Pack(dir);
        collect(new File(dir), pack.names);
        pack.status = pack.names.isEmpty() ? 3 : 2;
        // A newer request replaces one still pending.
        customPacks.keySet().retainAll(Collections.singleton(customHandle));
        customPacks.put(nextHandle, pack);
        return nextHandle++;
    }

    public static synchronized long requestOfficialPresetPack(String dir) {
        Pack pack = new Pack(dir);
        try {
            // Rows: installed path TAB name TAB weight.
            for (String row : Files.readAllLines(new File(dir, "official-presets.idx").toPath(), StandardCharsets.UTF_8)) {
                String[] columns = row.split("\t");
                if (columns.length >= 2) pack.names.add(columns[1]);
            }
            for (String mood : MOODS) {
                List<String> names = new ArrayList<>();
                File index = new File(dir, "preset-genres/genres/" + mood + ".idx");
                if (index.isFile()) {
                    for (String row : Files.readAllLines(index.toPath(), StandardCharsets.UTF_8)) {
                        String name = row.split("\t")[0];
                        if (pack.names.contains(name)) names.add(name);
                    }
                }
                pack.moods.put(mood, names);
            }
            pack.status = pack.names.isEmpty() ? 3 : 2;
        } catch (IOException e) {
            pack.status = 3;
        }
        officialPacks.put(nextHandle, pack);
        return nextHandle++;
    }

    static int status(Map<Long, Pack> packs, long handle) {
        Pack pack = packs.get(handle);
        return pack == null ? 0 : pack.status;
    }

    public static synchronized int getCustomPresetPackStatus(long handle) {
        return status(customPacks, handle);
    }

    public static synchronized int getOfficialPresetPackStatus(long handle) {
        return status(officialPacks, handle);
    }

    public static synchronized boolean commitCustomPresetPack(long handle) {
        if (status(customPacks, handle) != 2) return false;
        if (customHandle != handle) customPacks.remove(customHandle);
        customHandle = handle;
        ensureCurrent();
        return true;
    }

    public static synchronized boolean commitOfficialPresetPack(long handle) {
        if (status(officialPacks, handle) != 2) return false;
        if (officialHandle != handle) officialPacks.remove(officialHandle);
        officialHandle = handle;
        ensureCurrent();
        return true;
    }

    public static synchronized void discardOfficialPresetPack(long handle) {
        if (handle != officialHandle) officialPacks.remove(handle);
    }

    // Pending: read but not yet committed.
    public static synchronized boolean isCustomPresetPackPending() {
        for (Map.Entry<Long, Pack> entry : customPacks.entrySet()) {
            if (entry.getKey() != customHandle && entry.getValue().status == 2) return true;
        }
        return false;
    }

    static boolean inUse(Map<Long, Pack> packs, String path) {
        String absolute = new File(path).getAbsolutePath();
        for (Pack pack : packs.values()) {
            if (pack.status == 2 && pack.holds(absolute)) return true;
        }
        return false;
    }

    public static synchronized boolean isCustomPresetPackInUse(String path) {
        return inUse(customPacks, path);
    }

    public static synchronized boolean isOfficialPresetPackInUse(String path) {
        return inUse(officialPacks, path);
    }
}
