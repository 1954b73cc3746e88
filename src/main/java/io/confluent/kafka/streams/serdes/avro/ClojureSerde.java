/*
 * A Kafka Serde whose behaviour comes from functions in a backing Clojure namespace, reached
 * through the static Vars. Loading the class loads the namespace. A constructor stores element 1
 * of -init's result as state, and every later call passes the instance to the matching function.
 * serializer and deserializer return whatever their functions build, so the paired Serializer and
 * Deserializer are chosen entirely on the Clojure side. Each Var is read at call time. Apart from
 * the Object methods, which fall back to Object's versions, an unbound function makes its method
 * throw UnsupportedOperationException.
 */
package io.confluent.kafka.streams.serdes.avro;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

public class ClojureSerde implements org.apache.kafka.common.serialization.Serde {
    /**
     * Interning ahead of loading means any function the namespace does not define leaves its Var
     * unbound rather than missing.
     */
    private final static Var initVar = Var.internPrivate("jane-doe.slava.serde", "-init");
    private final static Var mainVar = Var.internPrivate("jane-doe.slava.serde", "-main");
    private final static Var equalsVar = Var.internPrivate("jane-doe.slava.serde", "-equals");
    private final static Var toStringVar = Var.internPrivate("jane-doe.slava.serde", "-toString");
    private final static Var hashCodeVar = Var.internPrivate("jane-doe.slava.serde", "-hashCode");
    private final static Var cloneVar = Var.internPrivate("jane-doe.slava.serde", "-clone");
    private final static Var closeVar = Var.internPrivate("jane-doe.slava.serde", "-close");
    private final static Var serializerVar = Var.internPrivate("jane-doe.slava.serde", "-serializer");
    private final static Var deserializerVar = Var.internPrivate("jane-doe.slava.serde", "-deserializer");
    private final static Var configureVar = Var.internPrivate("jane-doe.slava.serde", "-configure");

    static {
        try {
            // If loading fails, it becomes an initialization error, so the class cannot be used at
            // all.
            Util.loadWithClass("/jane_doe/slava/serde", ClojureSerde.class);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * This holds element 1 of what -init returned. It is assigned only in a constructor.
     */
    public final Object state;

    public ClojureSerde() {
        IFn fn = initVar.isBound() ? (IFn) initVar.get() : null;
        if (fn != null) {
            this.state = RT.nth(fn.invoke(), 1);
        } else {
            throw new UnsupportedOperationException("jane-doe.slava.serde/-init not defined");
        }
    }

    public ClojureSerde(SchemaRegistryClient client) {
        IFn fn = initVar.isBound() ? (IFn) initVar.get() : null;
        if (fn != null) {
            // The registry client is the single argument to -init. Index 1 is taken from the
            // result exactly as in the no-argument constructor.
            this.state = RT.nth(fn.invoke(client), 1);
        } else {
            throw new UnsupportedOperationException("jane-doe.slava.serde/-init not defined");
        }
    }

    public boolean equals(Object compared) {
        IFn fn = equalsVar.isBound() ? (IFn) equalsVar.get() : null;
        // The function's result is cast to Boolean, so it must not be nil.
        return fn != null ? (Boolean) fn.invoke(this, compared) : super.equals(compared);
    }

    public String toString() {
        IFn fn = toStringVar.isBound() ? (IFn) toStringVar.get() : null;
        return fn != null ? (String) fn.invoke(this) : super.toString();
    }

    public int hashCode() {
        IFn fn = hashCodeVar.isBound() ? (IFn) hashCodeVar.get() : null;
        // Only the low 32 bits of a numeric result survive intValue.
        return fn != null ? ((Number) fn.invoke(this)).intValue() : super.hashCode();
    }

    public Object clone() {
        try {
            IFn fn = cloneVar.isBound() ? (IFn) cloneVar.get() : null;
            // Falling back to Object.clone throws CloneNotSupportedException because this class is
            // not Cloneable. rethrow passes it on unchanged and undeclared.
            return fn != null ? fn.invoke(this) : super.clone();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void close() {
        IFn fn = closeVar.isBound() ? (IFn) closeVar.get() : null;
        if (fn != null) {
            fn.invoke(this);
        } else {
            throw new UnsupportedOperationException("close (jane-doe.slava.serde/-close not defined?)");
        }
    }

    public org.apache.kafka.common.serialization.Serializer serializer() {
        IFn fn = serializerVar.isBound() ? (IFn) serializerVar.get() : null;
        if (fn != null) {
            // The result is cast to Serializer, so a function returning anything else fails with
            // ClassCastException.
            return (org.apache.kafka.common.serialization.Serializer) fn.invoke(this);
        } else {
            throw new UnsupportedOperationException("serializer (jane-doe.slava.serde/-serializer not defined?)");
        }
    }

    public org.apache.kafka.common.serialization.Deserializer deserializer() {
        IFn fn = deserializerVar.isBound() ? (IFn) deserializerVar.get() : null;
        if (fn != null) {
            // This has the same cast rule as serializer, applied to Deserializer.
            return (org.apache.kafka.common.serialization.Deserializer) fn.invoke(this);
        } else {
            throw new UnsupportedOperationException("deserializer (jane-doe.slava.serde/-deserializer not defined?)");
        }
    }

    public void configure(Map configs, boolean isKey) {
        IFn fn = configureVar.isBound() ? (IFn) configureVar.get() : null;
        if (fn != null) {
            // isKey is boxed to a Boolean before the function sees it.
            fn.invoke(this, configs, isKey);
        } else {
            throw new UnsupportedOperationException("configure (jane-doe.slava.serde/-configure not defined?)");
        }
    }

    public static void main(String[] args) {
        IFn fn = mainVar.isBound() ? (IFn) mainVar.get() : null;
        if (fn != null) {
            // Each command-line string becomes its own argument to -main.
            fn.applyTo(RT.seq(args));
        } else {
            throw new UnsupportedOperationException("jane-doe.slava.serde/-main not defined");
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // After erasure this is a plain throw. The declared return type exists only so callers can
        // write throw.
        throw (T) throwable;
    }
}
