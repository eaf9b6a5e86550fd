/*
 * Reads an FLV file into its tags for tests. read checks the signature and skips the header by the
 * length stored in it, then walks the 11-byte tag headers, collecting type, timestamp and body
 * until a tag is cut short. of and head then pick tags by type and the first bytes of a body.
 */
package com.selvalio.ulive.testing;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tags of an FLV file. */
public final class FlvFile {

    public static final class Tag {
        public final int type;
        public final int timestamp;
        public final byte[] body;

        Tag(int type, int timestamp, byte[] body) {
            this.type = type;
            this.timestamp = timestamp;
            this.body = body;
        }
    }

    public static List<Tag> read(File file) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        if (in.get() != 'F' || in.get() != 'L' || in.get() != 'V') {
            throw new IOException("not an FLV file: " + file);
        }
        // The big-endian header length at offset 5 plus the 4-byte first previous-tag size; a
        // 9-byte header puts the first tag at 13.
        in.position(in.getInt(5) + 4);
        List<Tag> tags = new ArrayList<Tag>();
        while (in.remaining() >= 11) {
            int type = in.get() & 0x1f;
            int size = u24(in);
            // 24-bit timestamp with the extended byte as its top 8 bits; the next u24 skips the
            // stream id.
            int timestamp = u24(in) | (in.get() & 0xff) << 24;
            u24(in);
            // A tag cut short ends reading, so a file still being written gives only its complete
            // tags.
            if (in.remaining() < size + 4) {
                break;
            }
            byte[] body = new byte[size];
            in.get(body);
            in.getInt();
            tags.add(new Tag(type, timestamp, body));
        }
        return tags;
    }

    /** The tags of one type. */
    public static List<Tag> of(List<Tag> tags, int type) {
        List<Tag> found = new ArrayList<Tag>();
        for (Tag tag : tags) {
            if (tag.type == type) {
                found.add(tag);
            }
        }
        return found;
    }

    public static byte[] head(Tag tag, int length) {
        // copyOf pads with zeros when length exceeds the body.
        return Arrays.copyOf(tag.body, length);
    }

    private static int u24(ByteBuffer in) {
        return (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8 | (in.get() & 0xff);
    }
}
