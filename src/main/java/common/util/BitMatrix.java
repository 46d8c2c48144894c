/*
 * Holds a grid of bits packed into ints, rowSize words per row, and supports copying, value
 * comparison, hashing and a text picture of the grid.
 */
package common.util;

import java.util.Arrays;

public final class BitMatrix implements Cloneable {
    public int width;
    public int height;
    public int rowSize;
    public int[] bits;

    @Override
    public final Object clone() {
        int w = width;
        int h = height;
        int r = rowSize;
        // The array is cloned so the copy and the original do not share bits.
        int[] bits = this.bits.clone();
        BitMatrix obj = new BitMatrix();
        obj.width = w;
        obj.height = h;
        obj.rowSize = r;
        obj.bits = bits;
        return obj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof BitMatrix)) {
            return false;
        }
        BitMatrix other = (BitMatrix) obj;
        return this.width == other.width
                && this.height == other.height
                && this.rowSize == other.rowSize
                && Arrays.equals(this.bits, other.bits);
    }

    @Override
    public final int hashCode() {
        int w = width;
        int h = w * 31 + w;
        int h2 = h * 31 + height;
        int h3 = h2 * 31 + rowSize;
        int h4 = h3 * 31;
        return Arrays.hashCode(bits) + h4;
    }

    @Override
    public final String toString() {
        int h = height;
        int w = width;
        StringBuilder sb = new StringBuilder((w + 1) * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Bit x of row y sits in word rowSize * y + x / 32 at bit x & 31, low bit first: x
                // = 37, y = 2, rowSize = 2 gives word 5, bit 5.
                int offset = (rowSize * y) + (x / 32);
                boolean bit = ((bits[offset] >>> (x & 31)) & 1) != 0;
                // Each cell prints as two characters.
                sb.append(bit ? "X " : "  ");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
