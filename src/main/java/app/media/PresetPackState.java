/*
 * Snapshot of a PresetSelector taken at construction: its skip-list mask, its collection name and
 * a copy of its facets as an ordered set, so later changes to the selector's facets are not seen
 * here.
 */
package app.media;

import java.util.LinkedHashSet;
import java.util.Set;

import nl.neerdael.projectm.core.ProjectMJNI;

import app.render.AttributeMask;

public final class PresetPackState {
    public final PresetSelector source;
    public final AttributeMask mask;
    public final LinkedHashSet categories;
    public final String origin;

    public PresetPackState(PresetSelector presetSelector) {
        this.source = presetSelector;
        this.mask = presetSelector.loadSkipList();
        this.categories = new LinkedHashSet(presetSelector.facets);
        this.origin = presetSelector.collection;
    }

    /**
     * True only when a mask was loaded, at least one category is selected, the origin is bundled
     * and the mask has no bits set.
     */
    public final boolean isBundledPackActive() {
        AttributeMask attributeMask = this.mask;
        return attributeMask != null && !this.categories.isEmpty() && "bundled".equals(this.origin) && AttributeMask.countBits(attributeMask.mask) == 0;
    }

    /** Presets in a category; when it is the only selected one, the engine's total count is used if positive. */
    public final int countPresetsInCategory(String name) {
        AttributeMask attributeMask = this.mask;
        if (attributeMask == null) {
            return 0;
        }
        Set set = this.categories;
        // Example: with categories {ambient} and name ambient, the engine's all count is returned
        // when above 0; a count of 0 or less falls through to the mask.
        if (set.size() == 1 && set.contains(name)) {
            // getClass throws NullPointerException if engine is null.
            this.source.engine.getClass();
            int totalCount = ProjectMJNI.getCategoryPresetCount("all");
            if (totalCount > 0) {
                return totalCount;
            }
        }
        return attributeMask.countIfToggled(name);
    }
}
