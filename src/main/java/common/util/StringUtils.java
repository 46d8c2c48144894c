/*
 * Holds charset constants resolved once at class load: the platform default and, when the runtime
 * offers it, Shift_JIS.
 */
package common.util;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public abstract class StringUtils {
    public static final Charset PLATFORM_DEFAULT_ENCODING = Charset.defaultCharset();
    public static final Charset SHIFT_JIS_CHARSET;

    static {
        Charset charset = null;
        try {
            // "SJIS" is an alias of Shift_JIS; an unsupported charset leaves SHIFT_JIS_CHARSET
            // null, so users must check for null.
            charset = Charset.forName("SJIS");
        } catch (UnsupportedCharsetException e) {
        }
        SHIFT_JIS_CHARSET = charset;
        try {
            Charset.forName("GB2312");
        } catch (UnsupportedCharsetException e2) {
        }
        Charset charset2 = null;
        try {
            charset2 = Charset.forName("EUC_JP");
        } catch (UnsupportedCharsetException e3) {
        }
        if (SHIFT_JIS_CHARSET == null || !SHIFT_JIS_CHARSET.equals(PLATFORM_DEFAULT_ENCODING)) {
            if (charset2 != null) {
                charset2.equals(PLATFORM_DEFAULT_ENCODING);
            }
        }
    }
}
