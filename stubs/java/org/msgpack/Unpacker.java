// Stand-in for the old MessagePack API's Unpacker (msgpack 0.4, served by no registry): it hands on
// to org.msgpack:msgpack-core; the end of the stream is an IOException, and iterating yields the
// stream's values until it ends.
package org.msgpack;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ValueType;

public class Unpacker implements Iterable<MessagePackObject> {
    private final MessageUnpacker unpacker;

    public Unpacker(InputStream in) {
        unpacker = MessagePack.newDefaultUnpacker(in);
    }

    public int unpackInt() throws IOException {
        try {
            if (!unpacker.hasNext()) throw new EOFException();
            return unpacker.unpackInt();
        } catch (MessagePackException e) {
            throw new IOException(e);
        }
    }

    /** Old-spec raw arrives as a msgpack-core string; bin is taken too. */
    public byte[] unpackByteArray() throws IOException {
        try {
            if (!unpacker.hasNext()) throw new EOFException();
            MessageFormat format = unpacker.getNextFormat();
            int length = format.getValueType() == ValueType.BINARY ? unpacker.unpackBinaryHeader()
                    : unpacker.unpackRawStringHeader();
            return unpacker.readPayload(length);
        } catch (MessagePackException e) {
            throw new IOException(e);
        }
    }

    public Iterator<MessagePackObject> iterator() {
        return new Iterator<MessagePackObject>() {
            public boolean hasNext() {
                try {
                    return unpacker.hasNext();
                } catch (IOException e) {
                    return false;
                }
            }

            public MessagePackObject next() {
                try {
                    return new MessagePackObject(unpacker.unpackValue());
                } catch (IOException | MessagePackException e) {
                    throw new NoSuchElementException(e.toString());
                }
            }
        };
    }
}
