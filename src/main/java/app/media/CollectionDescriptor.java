/*
 * Parses a collection download descriptor from JSON and checks it. It rejects an unsupported
 * schema, bad identifiers or a non-HTTPS archive URL before reading the size and count limits.
 * Every field is final and set only after its check, so a constructed instance has passed all of
 * them.
 */
package app.media;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CollectionDescriptor
{
    public final String archiveUrl;
    public final int textureCount;
    public final long compressedBytes;
    public final long expandedBytes;
    public final String collectionId;
    public final String archiveSha256;
    public final int presetCount;
    public CollectionDescriptor(JSONObject source)
    throws IOException, URISyntaxException,
           JSONException
    {
        // Both bounds are 1, so only schema version 1 is accepted.
        if (CollectionInstaller.readBoundedLong(source, "schema_version", 1, 1) != 1)
            throw new IOException("Unsupported collection descriptor");
        String id = source.getString("collection_id");
        CollectionInstaller.validateSha256(id);
        collectionId = id;
        String sha = source.getString("archive_sha256");
        CollectionInstaller.validateSha256(sha);
        archiveSha256 = sha;
        archiveUrl = source.getString("archive_url");
        URI archive = new URI(this.archiveUrl);
        // Besides any non-HTTPS or hostless URL, a URL carrying user info or a fragment is
        // refused.
        if (!"https".equals(archive.getScheme()) ||
            archive.getHost() == null ||
            archive.getUserInfo() != null ||
            archive.getFragment() != null)
            throw new IOException("Collection download requires HTTPS");
        // Size and count limits are checked before any download starts.
        compressedBytes = CollectionInstaller.readBoundedLong(source, "compressed_bytes", 1, 512 * 1024 * 1024L);
        // The L on the last factor makes the product the long 2147483648, which is beyond
        // Integer.MAX_VALUE.
        expandedBytes = CollectionInstaller.readBoundedLong(source, "expanded_bytes", 1, 2 * 1024 * 1024 * 1024L);
        // The int casts rely on the upper bounds of 50,000 and 5,000 passed here; the texture
        // count may be zero.
        presetCount = (int) CollectionInstaller.readBoundedLong(source, "preset_count", 1, 50_000);
        textureCount = (int) CollectionInstaller.readBoundedLong(source, "texture_count", 0, 5_000);
    }
}
