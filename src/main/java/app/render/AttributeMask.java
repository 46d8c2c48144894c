package app.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Bitset-backed column mask for a selection of preset options.
 */
public final class AttributeMask {

  /**
   * The parsed table.
   */
  public final PresetAttributeTable table;

  /**
   * Selected names that match an option of the table. In caller order, without duplicates.
   */
  public final ArrayList selected;

  /**
   * Selected names that match no option. In caller order, without duplicates.
   */
  public final ArrayList unknown;

  /**
   * Columns left out of every mask, one bit per column index
   * (see {@link PresetAttributeTable#indexByColumn}).
   */
  public final long[] skippedBits;

  /**
   * The mask for {@link #selected}, one bit per column.
   */
  public final long[] mask;

  /**
   * Builds and evaluates.
   *
   * @param table    the table.
   * @param selected the caller's selected option names.
   * @param skipped  column names whose bits are left out of every mask.
   */
  public AttributeMask(PresetAttributeTable table, Collection<String> selected, Set<String> skipped) {
    this.table = table;
    this.selected = new ArrayList<>();
    this.unknown = new ArrayList<>();
    this.skippedBits = new long[table.wordCount];

    // LinkedHashSet drops repeated names but keeps first-seen order; each name lands in exactly
    // one list.
    for (String name : new LinkedHashSet<>(selected)) {
      (table.optionsByName.containsKey(name) ? this.selected : this.unknown).add(name);
    }

    // Unknown names are skipped.
    for (String name : skipped) {
      final Integer column = (Integer) table.indexByColumn.get(name);
      if (column != null) {
        // column >>> 6 picks the word and column & 63 the bit, so column 70 sets bit 6 of word 1.
        this.skippedBits[column >>> 6] |= 1L << (column & 63);
      }
    }

    // This must run after skippedBits is filled, because computeMask reads it.
    this.mask = this.computeMask(this.selected);
  }

  /**
   * Counts how many columns would be included if one option were toggled.
   *
   * @param option the option to flip, by exact name.
   * @return the count after flipping, or zero if not a known option.
   */
  public int countIfToggled(String option) {
    if (!this.table.optionsByName.containsKey(option)) {
      return 0;
    }

    // Works on a copy so that selected and mask stay unchanged.
    final ArrayList selection = new ArrayList<>(this.selected);
    // Removing deselects an option that was selected; otherwise it is appended.
    if (!selection.remove(option)) {
      selection.add(option);
    }
    return countBits(this.computeMask(selection));
  }

  /**
   * Builds the included column mask for a selection of known option names.
   *
   * <p>The mask starts as every column not left out by {@link #skippedBits} and is intersected with
   * one union per option group, so a column must carry at least one selected option of each
   * group that has a selection.</p>
   *
   * @param selected the selected, known option names.
   * @return The included columns.
   */
  public long[] computeMask(ArrayList selected) {
    final int words = this.table.wordCount;
    final LinkedHashMap optionsByName = this.table.optionsByName;

    // Start covering every column that is not left out.
    final long[] mask = new long[words];
    for (int word = 0; word < words; word++) {
      // The complement also sets bits past the last column; they are trimmed below.
      mask[word] = ~this.skippedBits[word];
    }
    // Skipped when the columns fill the last word exactly, since a mask of (1L << 0) - 1 would
    // clear it. With zero columns there is no word at all.
    if (this.table.columnNames.length % 64 != 0) {
      // For example, 70 columns keep only the low 6 bits of word 1.
      mask[words - 1] &= (1L << (this.table.columnNames.length % 64)) - 1;
    }

    // Intersect one union per group.
    final LinkedHashMap groups = new LinkedHashMap<>();
    // Each name must be a known option; an unknown one has no entry in optionsByName and fails
    // here.
    for (String name : (ArrayList<String>) selected) {
      long[] union = (long[]) groups.get(((PresetOption) optionsByName.get(name)).group);
      if (union == null) {
        union = new long[words];
        groups.put(((PresetOption) optionsByName.get(name)).group, union);
      }
      final long[] attributes = (long[]) this.table.attributeBits.get(name);
      for (int word = 0; word < words; word++) {
        union[word] |= attributes[word];
      }
    }
    // Groups with no selected option add no constraint, so an empty selection keeps every column
    // not left out.
    for (long[] union : (Collection<long[]>) groups.values()) {
      for (int word = 0; word < words; word++) {
        mask[word] &= union[word];
      }
    }
    return mask;
  }

  /**
   * Counts the set bits in a mask.
   */
  public static int countBits(long[] mask) {
    int count = 0;
    for (long word : mask) {
      count += Long.bitCount(word);
    }
    return count;
  }
}
