/*
 * A Kafka Deserializer that does none of its own work: each method hands its arguments to a
 * function in a backing Clojure namespace, found through the Vars held in the static fields.
 * Loading the class loads that namespace. Each constructor then calls -init and keeps element 1 of
 * its result as state, and every later call passes the instance itself as the function's first
 * argument. Each call reads its Var again, so redefining a function affects instances that already
 * exist. When their function is unbound, equals, toString, hashCode and clone fall back to
 * Object's versions, while the other methods throw UnsupportedOperationException.
 */
package io.confluent.kafka.streams.serdes.avro;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.apache.kafka.common.header.Headers;

public class ClojureDeserializer implements org.apache.kafka.common.serialization.Deserializer {
    /**
     * Interning creates each Var before the namespace is loaded, so a Var stays unbound unless the
     * loaded code defines that function. isBound then decides between the function and the
     * fallback.
     */
    private final static Var initVar = Var.internPrivate("jane-doe.slava.deserializer", "-init");
    private final static Var mainVar = Var.internPrivate("jane-doe.slava.deserializer", "-main");
    private final static Var equalsVar = Var.internPrivate("jane-doe.slava.deserializer", "-equals");
    private final static Var toStringVar = Var.internPrivate("jane-doe.slava.deserializer", "-toString");
    private final static Var hashCodeVar = Var.internPrivate("jane-doe.slava.deserializer", "-hashCode");
    private final static Var cloneVar = Var.internPrivate("jane-doe.slava.deserializer", "-clone");
    private final static Var closeVar = Var.internPrivate("jane-doe.slava.deserializer", "-close");
    private final static Var deserializeVar = Var.internPrivate("jane-doe.slava.deserializer", "-deserialize");
    private final static Var configureVar = Var.internPrivate("jane-doe.slava.deserializer", "-configure");
    private final static Var deserializeStringHeadersBytesVar = Var.internPrivate("jane-doe.slava.deserializer", "-deserialize-String-Headers-byte<>");
    private final static Var deserializeStringBytesVar = Var.internPrivate("jane-doe.slava.deserializer", "-deserialize-String-byte<>");

    static {
        try {
            // This runs once, during class initialization. Wrapping the failure makes class
            // initialization fail, so later attempts to use the class get NoClassDefFoundError.
            Util.loadWithClass("/jane_doe/slava/deserializer", ClojureDeserializer.class);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * This is set once per instance and never reassigned. The Clojure functions reach it through
     * the instance passed to them.
     */
    public final Object state;

    public ClojureDeserializer() {
        IFn fn = initVar.isBound() ? (IFn) initVar.get() : null;
        if (fn != null) {
            // -init must return an indexable pair; element 1 becomes state.
            this.state = RT.nth(fn.invoke(), 1);
        } else {
            throw new UnsupportedOperationException("jane-doe.slava.deserializer/-init not defined");
        }
    }

    public ClojureDeserializer(SchemaRegistryClient client) {
        IFn fn = initVar.isBound() ? (IFn) initVar.get() : null;
        if (fn != null) {
            // This works like the no-argument constructor, except that the registry client is
            // passed to -init as its only argument.
            this.state = RT.nth(fn.invoke(client), 1);
        } else {
            throw new UnsupportedOperationException("jane-doe.slava.deserializer/-init not defined");
        }
    }

    public boolean equals(Object compared) {
        IFn fn = equalsVar.isBound() ? (IFn) equalsVar.get() : null;
        // -equals must return a Boolean, because a nil result fails when it is unboxed.
        return fn != null ? (Boolean) fn.invoke(this, compared) : super.equals(compared);
    }

    public String toString() {
        IFn fn = toStringVar.isBound() ? (IFn) toStringVar.get() : null;
        return fn != null ? (String) fn.invoke(this) : super.toString();
    }

    public int hashCode() {
        IFn fn = hashCodeVar.isBound() ? (IFn) hashCodeVar.get() : null;
        // intValue narrows any Number, so a long hash of 4294967297 becomes 1.
        return fn != null ? ((Number) fn.invoke(this)).intValue() : super.hashCode();
    }

    public Object clone() {
        try {
            IFn fn = cloneVar.isBound() ? (IFn) cloneVar.get() : null;
            // Without -clone, Object.clone throws CloneNotSupportedException because the class is
            // not Cloneable. rethrow lets that checked exception escape without being declared.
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
            throw new UnsupportedOperationException("close (jane-doe.slava.deserializer/-close not defined?)");
        }
    }

    public Object deserialize(String topic, Headers headers, byte[] data) {
        // The headers-specific function is used first. Otherwise the generic -deserialize receives
        // four arguments (instance, topic, headers, data), so a generic function must accept both
        // this arity and the three-argument call in the method below.
        IFn fn = deserializeStringHeadersBytesVar.isBound() ? (IFn) deserializeStringHeadersBytesVar.get() : null;
        if (fn == null) {
            fn = deserializeVar.isBound() ? (IFn) deserializeVar.get() : null;
            if (fn == null) {
                throw new UnsupportedOperationException("deserialize (jane-doe.slava.deserializer/-deserialize not defined?)");
            }
        }
        return fn.invoke(this, topic, headers, data);
    }

    public Object deserialize(String topic, byte[] data) {
        // The lookup order is the same, but the generic fallback receives three arguments:
        // instance, topic and data.
        IFn fn = deserializeStringBytesVar.isBound() ? (IFn) deserializeStringBytesVar.get() : null;
        if (fn == null) {
            fn = deserializeVar.isBound() ? (IFn) deserializeVar.get() : null;
            if (fn == null) {
                throw new UnsupportedOperationException("deserialize (jane-doe.slava.deserializer/-deserialize not defined?)");
            }
        }
        return fn.invoke(this, topic, data);
    }

    public void configure(Map configs, boolean isKey) {
        IFn fn = configureVar.isBound() ? (IFn) configureVar.get() : null;
        if (fn != null) {
            fn.invoke(this, configs, isKey);
        } else {
            throw new UnsupportedOperationException("configure (jane-doe.slava.deserializer/-configure not defined?)");
        }
    }

    public static void main(String[] args) {
        IFn fn = mainVar.isBound() ? (IFn) mainVar.get() : null;
        if (fn != null) {
            // applyTo spreads the strings, so -main gets each one as a separate parameter. An
            // empty args array means -main is called with no arguments.
            fn.applyTo(RT.seq(args));
        } else {
            throw new UnsupportedOperationException("jane-doe.slava.deserializer/-main not defined");
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast is erased, so nothing is checked at run time. The RuntimeException return type
        // only lets callers write throw rethrow(...).
        throw (T) throwable;
    }
}
