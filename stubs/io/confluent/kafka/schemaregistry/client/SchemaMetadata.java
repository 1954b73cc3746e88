// Stand-in for Confluent's schema registry client (not served by any registry reachable here):
// only the members this project calls. See README.md.
package io.confluent.kafka.schemaregistry.client;

/** A registered schema's id and JSON text. */
public class SchemaMetadata {
    private final int id;
    private final String schema;

    public SchemaMetadata(int id, String schema) {
        this.id = id;
        this.schema = schema;
    }

    public int getId() {
        return id;
    }

    public String getSchema() {
        return schema;
    }
}
