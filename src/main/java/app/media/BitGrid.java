/*
 * Holds either an in-memory grid of byte cells or a reference to a file, and kind records which
 * constructor built it (1 for the grid, 0 for the file). get and set address the grid as
 * data[y][x] and work only for the grid form. toString renders the grid as text.
 */
package app.media;

import java.io.File;
import java.io.Serializable;

public final class BitGrid
{
    public final int kind;
    public final Serializable data;
    public final int width;
    public final int height;

    public BitGrid(int width, int height)
    {
        kind = 1;
        data = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public byte get(int x, int y)
    {
        // Rows come first, so x picks a column inside row y. For the file form the cast throws
        // ClassCastException.
        return ((byte[][]) data)[y][x];
    }

    /**
     * The value is truncated to a byte, so set(x, y, 257) stores 1.
     */
    public void set(int x, int y, int v)
    {
        ((byte[][]) data)[y][x] = (byte) v;
    }

    @Override
    public String toString()
    {
        switch (kind)
        {
            case 1:
            {
                StringBuilder sb =
                        new StringBuilder(1 + width * height * 2 + 1);

                for (int y = 0; y < height; ++y)
                {
                    byte[] row = ((byte[][]) data)[y];
                    for (int x = 0; x < width; ++x)
                    {
                        // Each cell becomes two characters: " 1", " 0", or two spaces for any
                        // other value. A 2x1 grid holding 1 and 5 prints " 1  " followed by a
                        // newline.
                        switch (row[x])
                        {
                            default:
                                sb.append("  ");
                                break;
                            case 1:
                                sb.append(" 1");
                                break;
                            case 0:
                                sb.append(" 0");
                                break;
                        }
                    }
                    sb.append('\n');
                }

                return sb.toString();
            }
            default:
                return super.toString();
        }
    }

    public BitGrid(File file, int width, int height)
    {
        kind = 0;
        this.data = file;
        this.width = width;
        this.height = height;
    }
}
