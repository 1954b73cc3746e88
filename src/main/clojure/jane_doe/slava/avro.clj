(ns jane-doe.slava.avro
  "Clojure data to Avro generic data and back, and the registry client rule that the serializer
  and the deserializer share."
  (:import (io.confluent.kafka.schemaregistry.client CachedSchemaRegistryClient)
           (java.nio ByteBuffer)
           (java.util List Map)
           (org.apache.avro Schema Schema$Field Schema$Type)
           (org.apache.avro.generic GenericData GenericData$EnumSymbol GenericData$Fixed
                                    GenericData$Record GenericEnumSymbol GenericFixed IndexedRecord)))

(def ^:private registry-capacity 1000)

(defn init
  "The pair -init returns: its state is an atom holding the handed-in client, if any."
  ([] (init nil))
  ([client] [[] (atom {:client client})]))

(defn configure!
  "Remembers isKey in the state atom, and makes a registry client from \"schema.registry.url\"
  when none was handed in."
  [state ^Map configs is-key]
  (swap! state (fn [{:keys [client] :as s}]
                 (assoc s
                        :key? (boolean is-key)
                        :client (or client
                                    (CachedSchemaRegistryClient.
                                     ^String (.get configs "schema.registry.url")
                                     (int registry-capacity)))))))

(defn ->avro
  "Converts Clojure data to Avro generic data, led by the schema."
  [^Schema schema value]
  (condp = (.getType schema)
    Schema$Type/RECORD (let [record (GenericData$Record. schema)]
                         (doseq [^Schema$Field field (.getFields schema)]
                           (.put record (.pos field)
                                 (->avro (.schema field) (get value (keyword (.name field))))))
                         record)
    Schema$Type/ARRAY (mapv #(->avro (.getElementType schema) %) value)
    Schema$Type/MAP (into {} (map (fn [[k v]] [(name k) (->avro (.getValueType schema) v)])) value)
    Schema$Type/ENUM (GenericData$EnumSymbol. schema (name value))
    Schema$Type/UNION (when (some? value)
                        (or (some (fn [branch]
                                    (when-not (= Schema$Type/NULL (.getType ^Schema branch))
                                      (try
                                        (let [datum (->avro branch value)]
                                          (when (.validate (GenericData/get) branch datum)
                                            datum))
                                        (catch Exception _ nil))))
                                  (.getTypes schema))
                            (throw (IllegalArgumentException.
                                    (str "No branch of " schema " takes " (pr-str value))))))
    Schema$Type/INT (int value)
    Schema$Type/LONG (long value)
    Schema$Type/FLOAT (float value)
    Schema$Type/DOUBLE (double value)
    Schema$Type/BYTES (ByteBuffer/wrap ^bytes value)
    Schema$Type/FIXED (GenericData$Fixed. schema ^bytes value)
    value))

(defn ->clj
  "Converts Avro generic data to Clojure data."
  [value]
  (cond
    (instance? IndexedRecord value) (into {}
                                          (map (fn [^Schema$Field field]
                                                 [(keyword (.name field))
                                                  (->clj (.get ^IndexedRecord value (.pos field)))]))
                                          (.getFields (.getSchema ^IndexedRecord value)))
    (instance? GenericEnumSymbol value) (keyword (str value))
    (instance? CharSequence value) (str value)
    (instance? List value) (mapv ->clj value)
    (instance? Map value) (into {} (map (fn [[k v]] [(str k) (->clj v)])) value)
    (instance? ByteBuffer value) (let [buffer (.duplicate ^ByteBuffer value)
                                       bytes (byte-array (.remaining buffer))]
                                   (.get buffer bytes)
                                   bytes)
    (instance? GenericFixed value) (.bytes ^GenericFixed value)
    :else value))
