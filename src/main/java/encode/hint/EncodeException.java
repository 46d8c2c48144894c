package encode.hint;

/**
 * Thrown when an input cannot be encoded.
 */
public final class EncodeException extends Exception {
    public EncodeException(String message) {
        super(message);
    }
}
