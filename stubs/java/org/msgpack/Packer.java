// Stand-in for the old MessagePack API's Packer (msgpack 0.4, served by no registry): it hands on
// to org.msgpack:msgpack-core, writing strings and byte arrays as old-spec raw, each value at once.
package org.msgpack;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

public class Packer {
    private final MessagePacker packer;

    public Packer(OutputStream out) {
        packer = new MessagePack.PackerConfig().withStr8FormatSupport(false).newPacker(out);
    }

    public Packer pack(int value) throws IOException {
        packer.packInt(value);
        packer.flush();
        return this;
    }

    public Packer pack(byte[] value) throws IOException {
        packer.packRawStringHeader(value.length);
        packer.writePayload(value);
        packer.flush();
        return this;
    }

    public Packer pack(Object value) throws IOException {
        if (value instanceof byte[]) return pack((byte[]) value);
        return pack(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }
}
