/*
 * Exposes one eagerly created instance through INSTANCE; the class holds no other state.
 */
package app.media;

public final class SharedInstance {
    public static final SharedInstance INSTANCE = new SharedInstance();
}
