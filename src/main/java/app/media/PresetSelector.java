/*
 * Loads the saved collection and facets at construction, then falls back to bundled if custom is
 * unusable. applySettings saves the selection and derives a music category, either custom, all or
 * facets. It sends that category to the engine activity and the native layer, setting the native
 * preset pool first for facets. loadSkipList builds an AttributeMask from the facets and a
 * one-entry-per-line skip file, cached by modification time and length. updateIndex reapplies
 * settings when the index changes in bundled facet mode.
 */
package app.media;

import android.util.Log;

import com.example.projectm.visualizer.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.render.AttributeMask;
import app.render.PresetAttributeTable;
import nl.neerdael.projectm.core.ProjectMJNI;

/**
 * Holds the mood selection (collection plus facet names) and saves it to the activity preferences.
 * With a null table, facets stay empty and are never saved.
 */
public final class PresetSelector {
    /**
     * May be null, which also makes loadSkipList return null and stops facets from affecting the
     * category.
     */
    public final PresetAttributeTable table;
    /**
     * Its callback is the MainActivity whose prefs hold mood_collection, mood_facets and
     * music_category.
     */
    public final PresetPackQuery settings;
    /**
     * Its callback is the MainActivity whose musicCategory field is updated by applySettings.
     */
    public final PresetPackQuery engine;
    /**
     * Cache entry holding the skip file, its parsed lines, and the modification time and length
     * they were read at.
     */
    public final FileEntry skipList;
    public final boolean facetsDisabled;
    /**
     * A LinkedHashSet holds no duplicates and keeps insertion order, so the saved comma-joined
     * string is stable.
     */
    public final LinkedHashSet<String> facets = new LinkedHashSet<>();
    /**
     * Always either custom or bundled.
     */
    public String collection;
    /**
     * -1 means no index has been seen yet.
     */
    public int lastIndex = -1;

    public PresetSelector(PresetAttributeTable table, PresetPackQuery settings, PresetPackQuery engine, FileEntry skipList,
            boolean disableFacets) {
        MainActivity activity = (MainActivity) settings.callback;
        this.table = table;
        this.settings = settings;
        this.engine = engine;
        this.skipList = skipList;
        this.facetsDisabled = table == null && disableFacets;
        // Any stored value other than custom, including a missing one, becomes bundled.
        this.collection = "custom".equals(activity.prefs.getString("mood_collection", "bundled")) ? "custom" : "bundled";
        String savedFacets = activity.prefs.getString("mood_facets", "");
        // Saved names are comma-joined. They pass through an AttributeMask with an empty skip set,
        // and only the names it reports as selected are kept.
        if (table != null && !savedFacets.isEmpty()) {
            List<String> names = Arrays.asList(savedFacets.split(","));
            this.facets.addAll((new AttributeMask(table, names, Collections.emptySet())).selected);
        }

        // A saved custom selection falls back to bundled at construction when it has no presets.
        this.normalizeCollection();
    }

    public final void applySettings() {
        // Normalized again before saving, so a custom choice with no presets and none pending is
        // stored as bundled.
        this.normalizeCollection();
        if (this.table != null) {
            // Joins facets in insertion order; for example, {calm, dark} becomes "calm,dark".
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = this.facets.iterator();

            while (iterator.hasNext()) {
                String facet = iterator.next();
                if (builder.length() > 0) {
                    builder.append(',');
                }

                builder.append(facet);
            }

            ((MainActivity) this.settings.callback).prefs.edit().putString("mood_facets", builder.toString()).apply();
        }

        ((MainActivity) this.settings.callback).prefs.edit().putString("mood_collection", this.collection).apply();
        PresetPackState state = null;
        // A pack state is built only in bundled mode with at least one facet; otherwise the
        // category is custom or all.
        if (this.table != null && !this.facets.isEmpty() && "bundled".equals(this.collection)) {
            state = new PresetPackState(this);
        }

        String category;
        if ("custom".equals(this.collection)) {
            category = "custom";
        } else if (state == null || state.isBundledPackActive()) {
            category = "all";
        } else {
            AttributeMask mask = state.mask;
            long[] bits = mask.mask;
            // The array is sized to the number of set bits, so the loop below fills it exactly.
            String[] names = new String[AttributeMask.countBits(bits)];
            int count = 0;

            // Collect the column names whose bit is set in the mask
            for (int index = 0; index < mask.table.columnNames.length; index++) {
                // The bit for column index is bit (index & 63) of word index >>> 6; for example,
                // column 70 is bit 6 of word 1.
                if ((bits[index >>> 6] & 1L << (index & 63)) != 0L) {
                    names[count] = mask.table.columnNames[index];
                    count++;
                }
            }

            // The native preset pool is set before the facets category is applied below.
            ProjectMJNI.setPresetPool(names);
            category = "facets";
        }

        ((MainActivity) this.settings.callback).prefs.edit().putString("music_category", category).apply();
        ((MainActivity) this.engine.callback).musicCategory = category;
        // The same category string is saved to prefs, stored on the engine activity and sent to
        // the native layer.
        ProjectMJNI.setMusicCategory(category);
    }

    public final AttributeMask loadSkipList() {
        if (this.table == null) {
            return null;
        } else {
            FileEntry entry = this.skipList;
            File file = entry.file;
            Set<String> skipped;
            // A missing file gives an empty set, and its stamps reset to -1 so a file created
            // later is read.
            if (!file.isFile()) {
                skipped = Collections.emptySet();
                entry.entries = skipped;
                entry.lastLength = -1L;
                entry.lastModified = -1L;
            } else {
                long lastModified = file.lastModified();
                long length = file.length();
                // Reuses the cached lines only when both the modification time and the length
                // match the last read.
                if (lastModified == entry.lastModified && length == entry.lastLength) {
                    skipped = entry.entries;
                } else {
                    HashSet<String> lines = new HashSet<>();
                    try {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                                StandardCharsets.UTF_8))) {
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                // Empty lines are ignored, and repeated lines collapse in the set.
                                if (!line.isEmpty()) {
                                    lines.add(line);
                                }
                            }
                        }
                        // The stamps are written only after a full read, so a failed read is
                        // retried on the next call.
                        entry.lastModified = lastModified;
                        entry.lastLength = length;
                        skipped = Collections.unmodifiableSet(lines);
                        entry.entries = skipped;
                    } catch (IOException e) {
                        // Unreadable file: use what was read, but do not cache it
                        Log.w("SkipListFile", "Skip list unreadable", e);
                        skipped = Collections.unmodifiableSet(lines);
                    }
                }
            }

            // Built fresh on each call from the current facets and skip set.
            return new AttributeMask(this.table, this.facets, skipped);
        }
    }

    public final boolean updateIndex(int index) {
        int previous = this.lastIndex;
        this.lastIndex = index;
        // Returns true only when a previous index exists and differs; for example, 3 then 5
        // returns true, while the first call or a repeated 5 returns false.
        if (previous >= 0 && previous != index) {
            // Reapplies only in bundled facet mode, the one case where applySettings can call
            // setPresetPool.
            if (this.table != null && !this.facets.isEmpty() && "bundled".equals(this.collection)) {
                this.applySettings();
            }

            return true;
        } else {
            return false;
        }
    }

    public final void normalizeCollection() {
        // Fall back to the bundled collection when no custom presets exist or are pending
        if ("custom".equals(this.collection) && ProjectMJNI.getCategoryPresetCount("custom") <= 0) {
            // A pending custom pack keeps the custom choice even with zero presets.
            if (!ProjectMJNI.isCustomPresetPackPending()) {
                this.collection = "bundled";
                return;
            }
        }
    }
}
