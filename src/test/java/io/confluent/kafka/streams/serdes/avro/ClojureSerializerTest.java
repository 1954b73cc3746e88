/*
 * Checks the serializer's output against Confluent's wire format: a zero byte, the schema id as
 * four big-endian bytes, then the Avro binary body, which readAvro decodes with Avro's own
 * GenericDatumReader. The value test compares that body with the same order decoded from Avro's
 * JSON encoding. The key test shows that a key serializer writes with the topic's key subject.
 * ORDER_SCHEMA and ORDER are shared with the other serde tests.
 */
package io.confluent.kafka.streams.serdes.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import clojure.java.api.Clojure;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;
import org.junit.jupiter.api.Test;

class ClojureSerializerTest {
    /**
     * One field per Avro kind the mapping must handle: a nested record, an array, an enum, a
     * null/string union and a map of doubles.
     */
    static final String ORDER_SCHEMA = "{\"type\": \"record\", \"name\": \"Order\", \"fields\": ["
            + "{\"name\": \"id\", \"type\": \"int\"},"
            + "{\"name\": \"customer\", \"type\": {\"type\": \"record\", \"name\": \"Customer\","
            + " \"fields\": [{\"name\": \"name\", \"type\": \"string\"}]}},"
            + "{\"name\": \"items\", \"type\": {\"type\": \"array\", \"items\": \"string\"}},"
            + "{\"name\": \"status\", \"type\": {\"type\": \"enum\", \"name\": \"Status\","
            + " \"symbols\": [\"NEW\", \"SHIPPED\"]}},"
            + "{\"name\": \"note\", \"type\": [\"null\", \"string\"]},"
            + "{\"name\": \"totals\", \"type\": {\"type\": \"map\", \"values\": \"double\"}}]}";
    /**
     * Keywords name record fields and the enum symbol; the key inside :totals is a string because
     * Avro map keys are strings.
     */
    static final String ORDER = "{:id 7 :customer {:name \"Ann\"} :items [\"tea\" \"cups\"]"
            + " :status :SHIPPED :note \"leave at door\" :totals {\"net\" 12.5}}";

    /** Reads what follows the wire format's five header bytes with Avro's own reader. */
    static Object readAvro(String schema, byte[] bytes) throws Exception {
        // Offset 5 and length minus 5 skip the magic byte and the four-byte id; the tests check
        // that header themselves.
        return new GenericDatumReader<>(new Schema.Parser().parse(schema))
                .read(null, DecoderFactory.get().binaryDecoder(bytes, 5, bytes.length - 5, null));
    }

    @Test
    void serializesWithTheLatestValueSchemaInWireFormat() throws Exception {
        SchemaRegistryClient client = new CachedSchemaRegistryClient("http://localhost:8081/serializer", 10);
        // This URL's registry starts empty here, so the id is 1.
        int id = client.register("orders-value", new AvroSchema(ORDER_SCHEMA));
        ClojureSerializer serializer = new ClojureSerializer(client);
        serializer.configure(Map.of(), false);

        byte[] bytes = serializer.serialize("orders", Clojure.read(ORDER));

        assertEquals(0, bytes[0]);
        // ByteBuffer reads big-endian by default, the byte order of the id in the header.
        assertEquals(id, ByteBuffer.wrap(bytes, 1, 4).getInt());
        Schema schema = new Schema.Parser().parse(ORDER_SCHEMA);
        // Avro's JSON encoding wraps a non-null union value in its branch name, hence {"string":
        // ...} for note; the enum is given by its symbol.
        Object expected = new GenericDatumReader<>(schema).read(null, DecoderFactory.get().jsonDecoder(schema,
                "{\"id\": 7, \"customer\": {\"name\": \"Ann\"}, \"items\": [\"tea\", \"cups\"], \"status\": \"SHIPPED\","
                + " \"note\": {\"string\": \"leave at door\"}, \"totals\": {\"net\": 12.5}}"));
        // GenericRecord equality compares field by field, so each field must decode to the same
        // Avro value, not merely the same text.
        assertEquals(expected, readAvro(ORDER_SCHEMA, bytes));
    }

    @Test
    void keySerializerUsesTheKeySubjectOfTheConfiguredRegistry() throws Exception {
        String url = "http://localhost:8081/serializer-key";
        SchemaRegistryClient client = new CachedSchemaRegistryClient(url, 10);
        // In this fresh registry the key schema gets id 1 and the order schema id 2, so finding 1
        // in the header shows the key subject was used rather than 'orders-value'.
        int keyId = client.register("orders-key", new AvroSchema("\"string\""));
        client.register("orders-value", new AvroSchema(ORDER_SCHEMA));
        ClojureSerializer serializer = new ClojureSerializer();
        // true marks this instance as a key serializer.
        serializer.configure(Map.of("schema.registry.url", url), true);

        // A plain Java string is written under the "string" schema; the headers argument is null.
        byte[] bytes = serializer.serialize("orders", null, "o-7");

        assertEquals(keyId, ByteBuffer.wrap(bytes, 1, 4).getInt());
        assertEquals("o-7", readAvro("\"string\"", bytes).toString());
        // Null data gives null bytes, with no header at all.
        assertNull(serializer.serialize("orders", null));
    }
}
