(ns jane-doe.slava.serde
  "Behaviour of io.confluent.kafka.streams.serdes.avro.ClojureSerde: one ClojureSerializer and one
  ClojureDeserializer, configured and closed together."
  (:import (io.confluent.kafka.schemaregistry.client SchemaRegistryClient)
           (io.confluent.kafka.streams.serdes.avro ClojureDeserializer ClojureSerde ClojureSerializer)))

(defn -init
  ([] (-init nil))
  ([^SchemaRegistryClient client]
   [[] {:serializer (ClojureSerializer. client) :deserializer (ClojureDeserializer. client)}]))

(defn -serializer [^ClojureSerde this]
  (:serializer (.state this)))

(defn -deserializer [^ClojureSerde this]
  (:deserializer (.state this)))

(defn -configure [^ClojureSerde this configs is-key]
  (.configure ^ClojureSerializer (:serializer (.state this)) configs (boolean is-key))
  (.configure ^ClojureDeserializer (:deserializer (.state this)) configs (boolean is-key)))

(defn -close [^ClojureSerde this]
  (.close ^ClojureSerializer (:serializer (.state this)))
  (.close ^ClojureDeserializer (:deserializer (.state this))))
