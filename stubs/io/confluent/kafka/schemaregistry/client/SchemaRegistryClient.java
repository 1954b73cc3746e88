// Stand-in for Confluent's schema registry client (not served by any registry reachable here):
// only the members this project calls. See README.md.
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.io.IOException;

/** Registers schemas under subjects and looks them up by id or subject. */
public interface SchemaRegistryClient {
    /** Returns the schema's id, the same id each time the same schema is registered. */
    int register(String subject, ParsedSchema schema) throws IOException;

    ParsedSchema getSchemaById(int id) throws IOException;

    /** The schema registered last under the subject. */
    SchemaMetadata getLatestSchemaMetadata(String subject) throws IOException;
}
