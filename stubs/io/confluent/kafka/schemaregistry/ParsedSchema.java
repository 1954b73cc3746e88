// Stand-in for Confluent's schema registry client (not served by any registry reachable here):
// only the members this project calls. See README.md.
package io.confluent.kafka.schemaregistry;

/** A schema as the registry holds it. */
public interface ParsedSchema {
    /** The schema in its own library's form, for Avro an org.apache.avro.Schema. */
    Object rawSchema();
}
