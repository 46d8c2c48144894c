/*
 * Returns n minus one, throwing NullPointerException through throw null when n is zero.
 */
package app.media;

public abstract class IndexMath {
    public static int decrementChecked(int n) {
        if (n == 0) {
            throw null;
        }
        return n - 1;
    }
}
