/*
 * Holds one of two payloads, chosen by kind. Kind 0 is a now-playing record built by
 * NowPlayingMonitor, and getDisplayText joins its title and artist. Kind 1 is built from a chain
 * of encoder nodes: the constructor turns the chain into an ordered token list, adds ECI and FNC1
 * tokens where needed, totals the bits with countBits, and stores the smallest version within the
 * passed version's size range that still fits. toString prints kind 1's tokens separated by
 * commas.
 */
package app.media;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;
import qrcode.encoder.Checker;
import qrcode.encoder.HighLevelEncoder;
import qrcode.encoder.Node;
import qrcode.encoder.Token;

// Kind 0 holds a track's title, artist and artwork; kind 1 holds a list of encoder tokens.
public final class TrackInfo {
    /**
     * The fields are typed loosely because both kinds share them: kind 1 keeps the token list in
     * title, the encoder in artwork and the chosen Version in artist.
     */
    public final Serializable title;
    public final Object artwork;
    public final Object artist;
    public final int kind;

    /**
     * Null text becomes empty and all other text is trimmed, so getDisplayText never gets null
     * from this constructor.
     */
    public TrackInfo(String title, String artist, Bitmap artwork) {
        this.kind = 0;
        this.title = title == null ? "" : title.trim();
        this.artist = artist == null ? "" : artist.trim();
        this.artwork = artwork;
    }

    // Sums the encoded size in bits of all tokens for the given version.
    public int countBits(Version version) {
        int bitCount = 0;
        Iterator iterator = ((ArrayList) this.title).iterator();
        while (iterator.hasNext()) {
            Token token = (Token) iterator.next();
            boolean odd = true;
            int length = token.length;
            Mode mode = token.mode;
            // Every token pays for its character-count field for this version plus four header
            // bits before its data.
            int tokenBits = mode.getCharacterCountBits(version) + 4;
            switch (mode.ordinal()) {
                case 1:
                    // Each group of three characters takes 10 bits, and a leftover one or two take
                    // 4 or 7: a length of 7 gives 20 + 4 = 24 data bits.
                    int tripletBits = (length / 3) * 10;
                    int remainder = length % 3;
                    tokenBits += tripletBits + (remainder == 1 ? 4 : remainder == 2 ? 7 : 0);
                    break;
                case 2:
                    // Each pair takes 11 bits and an odd last character takes 6 more, so a length
                    // of 5 gives 22 + 6 = 28.
                    tokenBits += (length / 2) * 11;
                    if (length % 2 != 1) {
                        odd = false;
                    }
                    if (odd) {
                        tokenBits += 6;
                    }
                    break;
                case 4:
                    // Here the data size comes from token.size() rather than length, at 8 bits per
                    // unit.
                    tokenBits += token.size() * 8;
                    break;
                case 5:
                    tokenBits += 8;
                    break;
                case 6:
                    tokenBits += length * 13;
                    break;
                default:
                    break;
            }
            bitCount += tokenBits;
        }
        return bitCount;
    }


    public String getDisplayText() {
        String titleText = (String) this.title;
        String artistText = (String) this.artist;
        String trimmedTitle = titleText == null ? "" : titleText.trim();
        String trimmedArtist = artistText == null ? "" : artistText.trim();
        // Blank parts are dropped: "Song" and "Band" give "Song — Band", a blank title gives just
        // "Band", and both blank give "".
        return trimmedTitle.isEmpty() ? trimmedArtist : trimmedArtist.isEmpty() ? trimmedTitle : trimmedTitle + " — " + trimmedArtist;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                StringBuilder result = new StringBuilder();
                Token lastToken = null;
                Iterator<Token> iterator = ((ArrayList) this.title).iterator();
                while (iterator.hasNext()) {
                    Token token = iterator.next();
                    if (lastToken != null) {
                        result.append(",");
                    }
                    result.append(token.toString());
                    lastToken = token;
                }
                return result.toString();
            default:
                return super.toString();
        }
    }

    public TrackInfo(HighLevelEncoder highLevelEncoder, Version version, Node node) {
        this.kind = 1;
        this.artwork = highLevelEncoder;
        this.title = new ArrayList();
        boolean hasEci = false;
        int characterLength = 0;
        Node latch = node;
        // The chain is walked from its last node back through previous, and each token is inserted
        // at index 0, so the list ends in forward order. characterLength adds up the sizes of
        // consecutive nodes until a new segment starts, then resets.
        while (latch != null) {
            int charsetIndex = latch.charset;
            characterLength += latch.size;
            Node prev = latch.previous;
            Mode mode = latch.mode;
            // A charset switch is needed when a byte-mode chain opens with a non-zero charset, or
            // when the charset differs from the preceding node's.
            boolean needECI = (mode == Mode.BYTE && prev == null && charsetIndex != 0) || (prev != null && charsetIndex != prev.charset);
            if (needECI) {
                hasEci = true;
            }
            if (prev == null || prev.mode != mode || needECI) {
                ((ArrayList) this.title).add(0, new Token(this, mode, latch.position, charsetIndex, characterLength));
                characterLength = 0;
            }
            // Because it is inserted at index 0 after the segment's token, the ECI token ends up
            // directly in front of that token.
            if (needECI) {
                ((ArrayList) this.title).add(0, new Token(this, Mode.ECI, latch.position, latch.charset, 0));
            }
            latch = prev;
        }
        boolean gs1 = highLevelEncoder.gs1;
        ErrorCorrectionLevel errorCorrectionLevel = highLevelEncoder.ecLevel;
        // With gs1 set, a leading ECI is added when any switch occurred and the list does not
        // already start with one. FNC1 then goes right after a leading ECI, or at the very front.
        if (gs1) {
            Token leading = (Token) ((ArrayList) this.title).get(0);
            if (leading != null && leading.mode != Mode.ECI && hasEci) {
                ((ArrayList) this.title).add(0, new Token(this, Mode.ECI, 0, 0, 0));
            }
            Token first = (Token) ((ArrayList) this.title).get(0);
            ((ArrayList) this.title).add(first.mode == Mode.ECI ? 1 : 0, new Token(this, Mode.FNC1_FIRST_POSITION, 0, 0, 0));
        }
        int number = version.getVersionNumber();
        int sizeClass = IndexMath.decrementChecked(number <= 9 ? 1 : number <= 26 ? 2 : 3);
        int upperBound = 26;
        int lowerBound = 1;
        // Size class 0 limits the search to versions 1–9, class 1 to versions 10–26, and any other
        // class to 27–40.
        if (sizeClass != 0) {
            if (sizeClass != 1) {
                lowerBound = 27;
                upperBound = 40;
            } else {
                lowerBound = 10;
            }
        } else {
            upperBound = 9;
        }
        // Bits are counted once with the passed version and reused for every candidate
        // number.
        int countBits = countBits(version);
        // Grow to the first version that fits, then shrink while a smaller one still fits.
        while (number < upperBound && !Checker.willFit(countBits, Version.getVersionForNumber(number), errorCorrectionLevel)) {
            number++;
        }
        // Example within 1–9, starting at 5: if 5 and 6 are too small but 7 fits, the first loop
        // stops at 7. The second loop then tries 6, which fails, so 7 is kept.
        while (number > lowerBound && Checker.willFit(countBits, Version.getVersionForNumber(number - 1), errorCorrectionLevel)) {
            number--;
        }
        this.artist = Version.getVersionForNumber(number);
    }


}
