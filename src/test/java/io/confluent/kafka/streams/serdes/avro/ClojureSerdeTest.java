/*
 * Runs the serde inside a Kafka Streams topology under TopologyTestDriver, where Streams creates
 * it from its class name and configures it from the settings, registry URL included. Records
 * written by a separately configured serializer enter 'orders', and the topology sets each order's
 * :status to :SHIPPED. What the serde writes to 'shipped' is read back with a separate
 * deserializer and compared, as a list, with the expected orders.
 */
package io.confluent.kafka.streams.serdes.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import clojure.java.api.Clojure;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.Util;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TestInputTopic;
import org.apache.kafka.streams.TestOutputTopic;
import org.apache.kafka.streams.TopologyTestDriver;
import org.junit.jupiter.api.Test;

class ClojureSerdeTest {
    @Test
    void kafkaStreamsBuildsTheSerdeByClassNameAndRunsRecordsThrough() throws Exception {
        String url = "http://localhost:8081/serde";
        SchemaRegistryClient client = new CachedSchemaRegistryClient(url, 10);
        // Both value subjects get the same schema; register finds it already known, so both
        // subjects point at id 1 of this URL's registry. 'shipped-value' is needed because the
        // serde writes the output topic's values.
        client.register("orders-value", new AvroSchema(ClojureSerializerTest.ORDER_SCHEMA));
        client.register("shipped-value", new AvroSchema(ClojureSerializerTest.ORDER_SCHEMA));
        StreamsBuilder builder = new StreamsBuilder();
        // mapValues receives the deserialized Clojure map, so the cast holds; assoc returns a new
        // map with :status replaced by the keyword for the enum symbol.
        builder.stream("orders")
                .mapValues(order -> ((IPersistentMap) order).assoc(Keyword.intern("status"), Keyword.intern("SHIPPED")))
                .to("shipped");
        Properties settings = new Properties();
        settings.put(StreamsConfig.APPLICATION_ID_CONFIG, "serde-test");
        settings.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
        settings.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.StringSerde.class.getName());
        // Given as a name string, so Streams must load and build the class itself, which is the
        // point of this test.
        settings.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, "io.confluent.kafka.streams.serdes.avro.ClojureSerde");
        settings.put("schema.registry.url", url);
        // These serdes stand outside the topology; configured with the same URL, they share one
        // registry, and so the same ids, with the serde that Streams builds.
        ClojureSerializer serializer = new ClojureSerializer();
        serializer.configure(Map.of("schema.registry.url", url), false);
        ClojureDeserializer deserializer = new ClojureDeserializer();
        deserializer.configure(Map.of("schema.registry.url", url), false);

        List<Object> out;
        try (TopologyTestDriver driver = new TopologyTestDriver(builder.build(), settings)) {
            TestInputTopic<String, Object> in = driver.createInputTopic("orders", new StringSerializer(), serializer);
            // An edge-case order: empty items vector, nil note for the union's null branch, and an
            // empty totals map.
            in.pipeInput("1", Clojure.read("{:id 1 :customer {:name \"Ann\"} :items [] :status :NEW :note nil :totals {}}"));
            // The full ORDER with its status turned back to :NEW, so after the topology it should
            // equal ORDER exactly.
            in.pipeInput("2", Clojure.read(ClojureSerializerTest.ORDER.replace(":SHIPPED", ":NEW")));
            TestOutputTopic<String, Object> shipped = driver.createOutputTopic("shipped",
                    Serdes.String().deserializer(), deserializer);
            // Read inside the try block, while the driver is still open.
            out = shipped.readValuesToList();
        }

        // Expected values in pipe order as a vector; Util.equiv compares it with the returned List
        // element by element.
        Object expected = Clojure.read("[{:id 1 :customer {:name \"Ann\"} :items [] :status :SHIPPED :note nil :totals {}} "
                + ClojureSerializerTest.ORDER + "]");
        assertEquals(true, Util.equiv(expected, out), () -> "came out " + out);
    }
}
