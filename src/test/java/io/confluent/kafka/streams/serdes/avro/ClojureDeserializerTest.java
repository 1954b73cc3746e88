/*
 * Checks the deserializer against the serializer. A value the serializer wrote must read back
 * equal to the original under Clojure's equiv. Input whose first byte is not the zero the
 * serializer writes must raise SerializationException, and null input must give null.
 */
package io.confluent.kafka.streams.serdes.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import clojure.java.api.Clojure;
import clojure.lang.Util;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.junit.jupiter.api.Test;

class ClojureDeserializerTest {
    @Test
    void readsBackWhatTheSerializerWrote() throws Exception {
        SchemaRegistryClient client = new CachedSchemaRegistryClient("http://localhost:8081/deserializer", 10);
        // The 'orders-value' subject is registered first so that the serializer has a value schema
        // for topic 'orders' to write with.
        client.register("orders-value", new AvroSchema(ClojureSerializerTest.ORDER_SCHEMA));
        // Both serdes get the same client object, so any id the serializer writes is one the
        // deserializer can resolve; the empty config therefore needs no registry URL.
        ClojureSerializer serializer = new ClojureSerializer(client);
        serializer.configure(Map.of(), false);
        ClojureDeserializer deserializer = new ClojureDeserializer(client);
        deserializer.configure(Map.of(), false);
        Object order = Clojure.read(ClojureSerializerTest.ORDER);

        Object read = deserializer.deserialize("orders", null, serializer.serialize("orders", order));

        // Util.equiv compares by Clojure value, so keywords such as :SHIPPED, the nested map and
        // the string vector must come back in shapes equal to what the reader made.
        assertEquals(true, Util.equiv(order, read), () -> "read back " + read);
    }

    @Test
    void rejectsAnUnknownMagicByteAndPassesNull() {
        // Built without a client, this deserializer has to get its registry from the URL setting.
        ClojureDeserializer deserializer = new ClojureDeserializer();
        deserializer.configure(Map.of("schema.registry.url", "http://localhost:8081/deserializer"), false);

        // The first byte is 1 rather than the 0 the serializer writes, and that byte alone must be
        // enough to make it fail.
        assertThrows(SerializationException.class,
                () -> deserializer.deserialize("orders", new byte[] {1, 0, 0, 0, 1, 2}));
        assertNull(deserializer.deserialize("orders", null));
    }
}
