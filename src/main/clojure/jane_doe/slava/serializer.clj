(ns jane-doe.slava.serializer
  "Behaviour of io.confluent.kafka.streams.serdes.avro.ClojureSerializer."
  (:require [jane-doe.slava.avro :as avro])
  (:import (io.confluent.kafka.schemaregistry.client SchemaMetadata SchemaRegistryClient)
           (io.confluent.kafka.streams.serdes.avro ClojureSerializer)
           (java.io ByteArrayOutputStream DataOutputStream)
           (org.apache.avro.generic GenericDatumWriter)
           (org.apache.avro.io EncoderFactory)))

(def -init avro/init)

(defn -configure [^ClojureSerializer this configs is-key]
  (avro/configure! (.state this) configs is-key))

(defn -serialize
  ([this topic data] (-serialize this topic nil data))
  ([^ClojureSerializer this topic _headers data]
   (when (some? data)
     (let [{:keys [^SchemaRegistryClient client key?]} @(.state this)
           ^SchemaMetadata metadata (.getLatestSchemaMetadata
                                     client (str topic (if key? "-key" "-value")))
           schema (.rawSchema (.getSchemaById client (.getId metadata)))
           out (ByteArrayOutputStream.)
           encoder (.binaryEncoder (EncoderFactory/get) out nil)]
       (doto (DataOutputStream. out)
         (.writeByte 0)
         (.writeInt (.getId metadata)))
       (.write (GenericDatumWriter. schema) (avro/->avro schema data) encoder)
       (.flush encoder)
       (.toByteArray out)))))

(defn -close [this])
