(ns jane-doe.slava.deserializer
  "Behaviour of io.confluent.kafka.streams.serdes.avro.ClojureDeserializer."
  (:require [jane-doe.slava.avro :as avro])
  (:import (io.confluent.kafka.schemaregistry.client SchemaRegistryClient)
           (io.confluent.kafka.streams.serdes.avro ClojureDeserializer)
           (java.nio ByteBuffer)
           (org.apache.avro Schema)
           (org.apache.avro.generic GenericDatumReader)
           (org.apache.avro.io DecoderFactory)
           (org.apache.kafka.common.errors SerializationException)))

(def -init avro/init)

(defn -configure [^ClojureDeserializer this configs is-key]
  (avro/configure! (.state this) configs is-key))

(defn -deserialize
  ([this topic data] (-deserialize this topic nil data))
  ([^ClojureDeserializer this _topic _headers ^bytes data]
   (when (some? data)
     (let [buffer (ByteBuffer/wrap data)]
       (when-not (zero? (.get buffer))
         (throw (SerializationException. "Unknown magic byte!")))
       (let [^SchemaRegistryClient client (:client @(.state this))
             ^Schema schema (.rawSchema (.getSchemaById client (.getInt buffer)))
             decoder (.binaryDecoder (DecoderFactory/get) data 5 (- (alength data) 5) nil)]
         (avro/->clj (.read (GenericDatumReader. schema) nil decoder)))))))

(defn -close [this])
