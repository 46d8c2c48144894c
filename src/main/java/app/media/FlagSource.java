/*
 * Reports cancellation as the owner LocalServer's closed flag, read fresh on each call; every kind
 * returns that same field.
 */
package app.media;

public final class FlagSource implements CancelCheck {
    public final int kind;
    public final LocalServer owner;

    public FlagSource(LocalServer owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean isCancelled() {
        switch (kind) {
            case 0:
                return owner.closed;
            default:
                return owner.closed;
        }
    }
}
