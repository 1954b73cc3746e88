// Stand-in for Confluent's schema registry client and its registry server (neither is served by
// any registry reachable here): the registry at a URL is kept in this JVM's memory, and every
// client made with the same URL shares it. See README.md.
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory registry client; an id names one distinct schema, a subject its versions in order. */
public class CachedSchemaRegistryClient implements SchemaRegistryClient {
    private static final Map<String, Registry> REGISTRIES = new ConcurrentHashMap<>();

    private final Registry registry;

    /** The capacity bounds the real client's cache; this one keeps every schema. */
    public CachedSchemaRegistryClient(String baseUrl, int identityMapCapacity) {
        this.registry = REGISTRIES.computeIfAbsent(baseUrl, url -> new Registry());
    }

    @Override
    public int register(String subject, ParsedSchema schema) {
        synchronized (registry) {
            Integer id = registry.ids.get(schema.rawSchema());
            if (id == null) {
                registry.schemas.add(schema);
                id = registry.schemas.size();
                registry.ids.put(schema.rawSchema(), id);
            }
            List<Integer> versions = registry.subjects.computeIfAbsent(subject, s -> new ArrayList<>());
            if (!versions.contains(id)) {
                versions.add(id);
            }
            return id;
        }
    }

    @Override
    public ParsedSchema getSchemaById(int id) throws IOException {
        synchronized (registry) {
            // Ids are 1-based list positions. An unknown id throws IOException here, where the
            // real client throws RestClientException.
            if (id < 1 || id > registry.schemas.size()) {
                throw new IOException("Schema " + id + " not found");
            }
            return registry.schemas.get(id - 1);
        }
    }

    @Override
    public SchemaMetadata getLatestSchemaMetadata(String subject) throws IOException {
        synchronized (registry) {
            List<Integer> versions = registry.subjects.get(subject);
            if (versions == null) {
                throw new IOException("Subject '" + subject + "' not found");
            }
            int id = versions.get(versions.size() - 1);
            return new SchemaMetadata(id, registry.schemas.get(id - 1).rawSchema().toString());
        }
    }

    private static class Registry {
        final List<ParsedSchema> schemas = new ArrayList<>();
        final Map<Object, Integer> ids = new HashMap<>();
        final Map<String, List<Integer>> subjects = new HashMap<>();
    }
}
