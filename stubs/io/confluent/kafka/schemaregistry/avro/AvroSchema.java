// Stand-in for Confluent's schema registry client (not served by any registry reachable here):
// only the members this project calls. See README.md.
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import org.apache.avro.Schema;

/** An Avro schema for the registry. */
public class AvroSchema implements ParsedSchema {
    private final Schema schema;

    public AvroSchema(Schema schema) {
        this.schema = schema;
    }

    /** Parses the schema's JSON text. */
    public AvroSchema(String schemaString) {
        this(new Schema.Parser().parse(schemaString));
    }

    @Override
    public Schema rawSchema() {
        return schema;
    }
}
