package app.render;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parsed preset attribute table: option groups and, for each option, the columns whose
 * rows list it.
 */
public final class PresetAttributeTable {

  /**
   * Option sections in group order. Unmodifiable.
   */
  public  final List sections;

  /**
   * Options by exact name across every section; insertion order follows {@link #sections}.
   */
  public  final LinkedHashMap optionsByName = new LinkedHashMap<>();

  /**
   * Column names in sorted order; the array index is the column's bit position.
   */
  public  final String[] columnNames;

  /**
   * Number of longs in a column bitset (one bit per column).
   */
  public  final int wordCount;

  /**
   * Bit position by column name.
   */
  public  final HashMap indexByColumn = new HashMap<>();

  /**
   * Column bitsets by option name: one bit for each column whose row lists that option.
   */
  public  final HashMap attributeBits = new HashMap<>();

  /**
   * Builds the table from parsed parts.
   */
  public PresetAttributeTable(ArrayList sections, ArrayList columnNames, LinkedHashMap optionsByColumn) {
    // Read-only view of the passed list, not a copy.
    this.sections = Collections.unmodifiableList(sections);
    for (PresetSection section : (ArrayList<PresetSection>) sections) {
      for (PresetOption option : (List<PresetOption>) section.options) {
        // A repeated name would overwrite the earlier option; parse rejects duplicates before this
        // runs.
        this.optionsByName.put(option.name, option);
      }
    }
    this.columnNames = (String[]) columnNames.toArray(new String[0]);
    // Rounds up: 65 columns need 2 words, and 0 columns need none.
    this.wordCount = (this.columnNames.length + 63) / 64;

    for (int index = 0; index < this.columnNames.length; index++) {
      this.indexByColumn.put(this.columnNames[index], index);
    }
    for (String name : (Set<String>) this.optionsByName.keySet()) {
      this.attributeBits.put(name, new long[this.wordCount]);
    }
    for (int index = 0; index < this.columnNames.length; index++) {
      // Every option listed in a row must already have a bitset from the loop above; parse checks
      // this.
      for (String name : (Set<String>) optionsByColumn.get(this.columnNames[index])) {
          ((long[]) this.attributeBits.get(name))[index >>> 6] |= 1L << (index & 63);
      }
    }
  }

  /**
   * Parses a table (strict): the format line, group, option and definition lines, one
   * columns line, then one row per column.
   *
   * @param in the table, positioned at its first line. Not closed here.
   * @return the parsed table, columns sorted by name.
   * @throws IOException if reading fails.
   * @throws IllegalArgumentException if the table is malformed.
   */
  public static PresetAttributeTable parse(InputStreamReader in) throws IOException {
    // The reader wraps in without closing it, and buffering may read past the table's end.
    final BufferedReader reader = new BufferedReader(in);
    // The first line must match exactly, tab and version included.
    if (!"#projectm-tv-preset-attributes\t1".equals(reader.readLine())) {
      throw new IllegalArgumentException("not a preset attribute table");
    }
    final ArrayList sections = new ArrayList<>();
    final LinkedHashMap options = new LinkedHashMap<>();
    final LinkedHashMap titles = new LinkedHashMap<>();
    final LinkedHashMap columns = new LinkedHashMap<>();
    int state = 0; // 0: header, 1: rows
    for (String line; (line = reader.readLine()) != null; ) {
      // Blank lines are skipped in both states.
      if (line.isEmpty()) {
        continue;
      }
      // Limit -1 keeps trailing empty fields, so the field counts below include them.
      final String[] fields = line.split("\t", -1);
      switch (state) {
        case 0:
          switch (fields[0]) {
            case "#columns":
              // The columns line needs 11 fields, starting with name and options; only rows may
              // follow it.
              if (fields.length != 11 || !"name".equals(fields[1]) || !"options".equals(fields[2])) {
                throw new IllegalArgumentException("bad columns");
              }
              state = 1;
              break;
            case "#group":
              // Group ids must be unique; the third field becomes the section title.
              if (fields.length != 3 || titles.containsKey(fields[1])) {
                throw new IllegalArgumentException("bad group line");
              }
              titles.put(fields[1], fields[2]);
              options.put(fields[1], new ArrayList<>());
              break;
            case "#option":
              // An option must name a group declared on an earlier line.
              if (fields.length != 4 || !options.containsKey(fields[1])) {
                throw new IllegalArgumentException("bad option line");
              }
              ((List) options.get(fields[1])).add(new PresetOption(fields[2], fields[3], fields[1]));
              break;
            // Definition lines are accepted in any field count and otherwise not used.
            case "#definition": // ignored
              break;
            default:
              throw new IllegalArgumentException("unexpected header line");
          }
          break;
        case 1:
          // A row needs 10 fields, one fewer than the columns line, and a non-empty column name
          // not seen before.
          if (fields.length != 10 || fields[0].isEmpty() || columns.containsKey(fields[0])) {
            throw new IllegalArgumentException("bad row");
          }
          final Set required = new LinkedHashSet<>();
          // An empty field means no options; splitting "" would yield one empty name instead.
          if (!fields[1].isEmpty()) {
            required.addAll(Arrays.asList(fields[1].split(",")));
          }
          columns.put(fields[0], required);
          break;
      }
    }
    // Rejects a table with no columns line or no group; a columns line followed by no rows is
    // accepted.
    if (state == 0 || titles.isEmpty()) {
      throw new IllegalArgumentException("incomplete attribute table");
    }

    // Sections follow group declaration order; a group without options gives an empty section.
    for (Map.Entry entry : (Set<Map.Entry>) titles.entrySet()) {
      sections.add(new PresetSection((String) entry.getValue(), (List) options.get(entry.getKey())));
    }

    // Option names must be unique, and rows may only list known options.
    final ArrayList columnNames = new ArrayList<>(columns.keySet());
    // Sorting makes bit positions independent of row order.
    Collections.sort(columnNames);
    final HashSet names = new HashSet();
    for (PresetSection section : (ArrayList<PresetSection>) sections) {
      for (PresetOption option : (List<PresetOption>) section.options) {
        // Names must be unique across all groups, since optionsByName is keyed by name alone.
        if (!names.add(option.name)) {
          throw new IllegalArgumentException("duplicate option " + option.name);
        }
      }
    }
    for (Map.Entry entry : (Set<Map.Entry>) columns.entrySet()) {
      // A row may list only declared options; the constructor relies on this to find a bitset for
      // each.
      if (!names.containsAll((Collection) entry.getValue())) {
        throw new IllegalArgumentException("unknown option in " + entry.getKey());
      }
    }

    return new PresetAttributeTable(sections, columnNames, columns);
  }
}
