/*
 * Builds small tab-separated tables from a header, group and option lines, a columns line and
 * rows, then checks the message parse gives for each malformed shape and what AttributeMask
 * selects. Column i is stored as bit i & 63 of word i >>> 6, and the columns helper turns a mask
 * back into names in bit order. The cases cover union within a group, intersection across groups,
 * skipped columns, unknown names, toggle counts, and masks wider than one word.
 */
package app.render;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/** PresetAttributeTable.parse's strict format and AttributeMask's per-group selection. */
public class PresetAttributeTableTest {
    static final String HEAD = "#projectm-tv-preset-attributes\t1\n";
    static final String GROUPS = "#group\tm\tMotion\n#option\tm\tslow\tSlow\n#option\tm\tfast\tFast\n"
            + "#group\tc\tColour\n#option\tc\twarm\tWarm\n#option\tc\tcool\tCool\n";
    /**
     * After name and options come eight placeholder fields, and row() supplies eight values to
     * match, so a row with one field dropped is a bad row.
     */
    static final String COLUMNS = "#columns\tname\toptions" + "\tx".repeat(8) + "\n";

    static String row(String name, String options) {
        return name + "\t" + options + "\t0".repeat(8) + "\n";
    }

    static PresetAttributeTable parse(String text) throws IOException {
        return PresetAttributeTable.parse(new InputStreamReader(new ByteArrayInputStream(text.getBytes(UTF_8)), UTF_8));
    }

    /** The columns whose bit is set, in bit order. */
    static String columns(PresetAttributeTable table, long[] mask) {
        StringJoiner out = new StringJoiner(",");
        // For example, i = 65 reads bit 1 of word 1.
        for (int i = 0; i < table.columnNames.length; i++) if ((mask[i >>> 6] >>> (i & 63) & 1) != 0) out.add(table.columnNames[i]);
        return out.toString();
    }

    @Test
    public void parseRejectsMalformedTables() throws IOException {
        String ok = HEAD + GROUPS + COLUMNS;
        // Rejected cases include an option before its group exists, group m defined twice, and
        // option name slow reused in group c.
        String[][] bad = {
            {"", "not a preset attribute table"},
            {HEAD + GROUPS + "#columns\tname\toptions\n", "bad columns"},
            {HEAD + GROUPS + "#group\tm\tAgain\n" + COLUMNS, "bad group line"},
            {HEAD + "#option\tm\tslow\tSlow\n" + GROUPS + COLUMNS, "bad option line"},
            {HEAD + GROUPS + "#note\tx\n" + COLUMNS, "unexpected header line"},
            {ok + row("a", "slow").replace("\t0\n", "\n"), "bad row"},
            {HEAD + GROUPS, "incomplete attribute table"},
            {HEAD + GROUPS + "#option\tc\tslow\tSlow again\n" + COLUMNS, "duplicate option slow"},
            {ok + row("a", "slow,loud"), "unknown option in a"},
        };
        // Each input text doubles as the message of its assertion.
        for (String[] b : bad) assertEquals(b[0], b[1], assertThrows(IllegalArgumentException.class, () -> parse(b[0])).getMessage());
        // Blank and definition lines pass, an empty options field lists nothing, and columns sort by name.
        PresetAttributeTable table = parse(HEAD + "\n" + GROUPS + "#definition\tany\n" + COLUMNS + row("b", "slow,warm") + "\n" + row("a", ""));
        // Rows b and a become columns a,b once sorted, so slow on b is bit 1 (mask {2}) and fast,
        // which no row names, is {0}.
        assertArrayEquals(new String[] {"a", "b"}, table.columnNames);
        assertEquals("Colour", ((PresetSection) table.sections.get(1)).name);
        assertArrayEquals(new long[] {2}, (long[]) table.attributeBits.get("slow"));
        assertArrayEquals(new long[] {0}, (long[]) table.attributeBits.get("fast"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void maskUnitesWithinAGroupAndIntersectsAcross() throws IOException {
        // The columns sort to e,g,h,m,n,s,v; n lists no options, so only the empty selection
        // includes it.
        PresetAttributeTable table = parse(HEAD + GROUPS + COLUMNS + row("e", "slow,warm") + row("g", "fast,cool")
                + row("h", "slow,cool") + row("m", "slow,warm") + row("s", "fast,cool") + row("v", "fast,warm") + row("n", ""));
        Set<String> none = Collections.emptySet();
        // selection, skipped columns, included columns
        Object[][] cases = {
            {List.of(), none, "e,g,h,m,n,s,v"},
            {List.of("slow"), none, "e,h,m"},
            {List.of("slow", "fast"), none, "e,g,h,m,s,v"},
            {List.of("slow", "warm"), none, "e,m"},
            {List.of("cool", "slow", "fast"), none, "g,h,s"},
            {List.of("slow", "loud"), Set.of("h", "zzz"), "e,m"},
        };
        // Tracing the cases: slow and fast unite within Motion, slow with warm intersects across
        // groups, (slow or fast) with cool gives g,h,s, and in the last case the unknown loud and
        // the absent zzz change nothing while h is skipped.
        for (Object[] c : cases) {
            AttributeMask mask = new AttributeMask(table, (List<String>) c[0], (Set<String>) c[1]);
            assertEquals(c[0].toString(), c[2], columns(table, mask.mask));
        }
        // The repeated slow is kept once and loud goes to unknown.
        AttributeMask slow = new AttributeMask(table, List.of("slow", "loud", "slow"), Set.of("h"));
        assertEquals(List.of("slow"), slow.selected);
        assertEquals(List.of("loud"), slow.unknown);
        // Toggling adds an unselected option or drops a selected one; unknown names count nothing.
        assertEquals(2, slow.countIfToggled("warm"));
        // With h skipped: adding warm leaves e,m (2); dropping slow empties the selection and
        // leaves all seven minus h (6); adding fast gives e,g,m,s,v (5).
        assertEquals(6, slow.countIfToggled("slow"));
        assertEquals(5, slow.countIfToggled("fast"));
        assertEquals(0, slow.countIfToggled("loud"));

        // Columns beyond one 64-bit word: the unused bits of the last word never count.
        for (int count : new int[] {64, 70}) {
            // 64 columns fill exactly one word, while 70 put six columns into a second word.
            StringBuilder text = new StringBuilder(HEAD + GROUPS + COLUMNS);
            // The zero-padded names sort in numeric order, and column c65 exists only when there
            // are 70.
            for (int i = 0; i < count; i++) text.append(row(String.format("c%02d", i), i == 65 ? "slow" : ""));
            PresetAttributeTable wide = parse(text.toString());
            assertEquals(count, AttributeMask.countBits(new AttributeMask(wide, List.of(), none).mask));
            // c63 is the last bit of the first word, so skipping it removes exactly one column in
            // both sizes.
            assertEquals(count - 1, AttributeMask.countBits(new AttributeMask(wide, List.of(), Set.of("c63")).mask));
            assertEquals(count == 70 ? "c65" : "", columns(wide, new AttributeMask(wide, List.of("slow"), none).mask));
        }
    }
}
