package common.util;

import com.google.zxing.common.ECIEncoderSet;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * The charset encoders needed for an input, chosen by zxing's ECIEncoderSet.
 */
public final class EncoderList {
    public final CharsetEncoder[] encoders;
    /** Index of the preferred charset's encoder, -1 when there is none. */
    public final int priority;

    public EncoderList(String input, Charset priority) {
        // -1: no FNC1 character in the input.
        ECIEncoderSet set = new ECIEncoderSet(input, priority, -1);
        encoders = new CharsetEncoder[set.length()];
        for (int i = 0; i < encoders.length; i++) {
            encoders[i] = set.getCharset(i).newEncoder();
        }
        this.priority = set.getPriorityEncoderIndex();
    }
}
