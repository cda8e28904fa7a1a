// Stand-in for the old MessagePack API's MessagePackObject (msgpack 0.4, served by no registry):
// one unpacked msgpack-core value; a value of another type throws MessageTypeCastException.
package org.msgpack;

import java.nio.charset.StandardCharsets;

import org.msgpack.value.Value;

public class MessagePackObject {
    private final Value value;

    MessagePackObject(Value value) {
        this.value = value;
    }

    public String asString() {
        return new String(value.asRawValue().asByteArray(), StandardCharsets.UTF_8);
    }

    public long asLong() {
        return value.asIntegerValue().asLong();
    }
}
