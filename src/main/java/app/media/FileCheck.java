/*
 * Filter deciding whether a single file entry is accepted or rejected.
 */
package app.media;

import java.io.File;

public interface FileCheck
{
    boolean accept(File entry);
}
