;; Runs ClojureSerde inside Kafka Streams, with TopologyTestDriver in place of a broker and the
;; in-memory registry of stubs/ at schema.registry.url. See README.md for the command.
(import '(io.confluent.kafka.schemaregistry.avro AvroSchema)
        '(io.confluent.kafka.schemaregistry.client CachedSchemaRegistryClient)
        '(io.confluent.kafka.streams.serdes.avro ClojureDeserializer ClojureSerializer)
        '(java.util Properties)
        '(org.apache.kafka.common.serialization Serdes$StringSerde StringDeserializer StringSerializer)
        '(org.apache.kafka.streams StreamsBuilder TopologyTestDriver)
        '(org.apache.kafka.streams.kstream ValueMapper))

(def url "http://localhost:8081")

(def greeting-schema
  "{\"type\": \"record\", \"name\": \"Greeting\", \"fields\": [
     {\"name\": \"name\", \"type\": \"string\"},
     {\"name\": \"text\", \"type\": [\"null\", \"string\"]}]}")

;; The host's part: the schemas under the input and output topics' subjects.
(let [registry (CachedSchemaRegistryClient. url 10)]
  (doseq [subject ["names-value" "greetings-value"]]
    (.register registry subject (AvroSchema. ^String greeting-schema))))

(def builder (StreamsBuilder.))
(-> (.stream builder "names")
    (.mapValues (reify ValueMapper
                  (apply [_ greeting] (assoc greeting :text (str "Hello, " (:name greeting) "!")))))
    (.to "greetings"))

(def settings
  (doto (Properties.)
    (.put "application.id" "greetings")
    (.put "bootstrap.servers" "localhost:9092")
    (.put "default.key.serde" (.getName Serdes$StringSerde))
    (.put "default.value.serde" "io.confluent.kafka.streams.serdes.avro.ClojureSerde")
    (.put "schema.registry.url" url)))

(with-open [driver (TopologyTestDriver. (.build builder) settings)]
  (let [configs {"schema.registry.url" url}
        in (.createInputTopic driver "names" (StringSerializer.)
                              (doto (ClojureSerializer.) (.configure configs false)))
        out (.createOutputTopic driver "greetings" (StringDeserializer.)
                                (doto (ClojureDeserializer.) (.configure configs false)))]
    (.pipeInput in "1" {:name "Ann" :text nil})
    (.pipeInput in "2" {:name "Bo" :text nil})
    (doseq [greeting (.readValuesToList out)]
      (prn greeting))))
