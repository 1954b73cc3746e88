/*
 * A Kafka Serializer that forwards each call to a function in a backing Clojure namespace, looked
 * up through static Vars. Loading the class loads that namespace. A constructor calls -init and
 * keeps element 1 of the result as state. Methods then pass the instance plus their own arguments
 * to the matching function and cast its result where Java needs a type. The Object methods use
 * Object's versions when their function is unbound, and the rest throw
 * UnsupportedOperationException. Because each Var is read on every call, redefining a function
 * changes existing instances.
 */
package io.confluent.kafka.streams.serdes.avro;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.Map;

import org.apache.kafka.common.header.Headers;

public class ClojureSerializer implements org.apache.kafka.common.serialization.Serializer {
    /**
     * Each Var exists from interning onward. It becomes bound only if the loaded namespace defines
     * that function.
     */
    private final static Var initVar = Var.internPrivate("jane-doe.slava.serializer", "-init");
    private final static Var mainVar = Var.internPrivate("jane-doe.slava.serializer", "-main");
    private final static Var equalsVar = Var.internPrivate("jane-doe.slava.serializer", "-equals");
    private final static Var toStringVar = Var.internPrivate("jane-doe.slava.serializer", "-toString");
    private final static Var hashCodeVar = Var.internPrivate("jane-doe.slava.serializer", "-hashCode");
    private final static Var cloneVar = Var.internPrivate("jane-doe.slava.serializer", "-clone");
    private final static Var closeVar = Var.internPrivate("jane-doe.slava.serializer", "-close");
    private final static Var serializeVar = Var.internPrivate("jane-doe.slava.serializer", "-serialize");
    private final static Var configureVar = Var.internPrivate("jane-doe.slava.serializer", "-configure");
    private final static Var serializeStringHeadersObjectVar = Var.internPrivate("jane-doe.slava.serializer", "-serialize-String-Headers-Object");
    private final static Var serializeStringObjectVar = Var.internPrivate("jane-doe.slava.serializer", "-serialize-String-Object");

    static {
        try {
            // A load failure surfaces as ExceptionInInitializerError, leaving the class unusable
            // afterwards.
            Util.loadWithClass("/jane_doe/slava/serializer", ClojureSerializer.class);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * This is assigned once from element 1 of -init's result. Functions read it through the
     * instance they receive.
     */
    public final Object state;

    public ClojureSerializer() {
        IFn fn = initVar.isBound() ? (IFn) initVar.get() : null;
        if (fn != null) {
            this.state = RT.nth(fn.invoke(), 1);
        } else {
            throw new UnsupportedOperationException("jane-doe.slava.serializer/-init not defined");
        }
    }

    public ClojureSerializer(SchemaRegistryClient client) {
        IFn fn = initVar.isBound() ? (IFn) initVar.get() : null;
        if (fn != null) {
            // This is the same as the no-argument constructor, except that -init is called with
            // the registry client.
            this.state = RT.nth(fn.invoke(client), 1);
        } else {
            throw new UnsupportedOperationException("jane-doe.slava.serializer/-init not defined");
        }
    }

    public boolean equals(Object compared) {
        IFn fn = equalsVar.isBound() ? (IFn) equalsVar.get() : null;
        // A nil or non-Boolean result fails here rather than being treated as false.
        return fn != null ? (Boolean) fn.invoke(this, compared) : super.equals(compared);
    }

    public String toString() {
        IFn fn = toStringVar.isBound() ? (IFn) toStringVar.get() : null;
        return fn != null ? (String) fn.invoke(this) : super.toString();
    }

    public int hashCode() {
        IFn fn = hashCodeVar.isBound() ? (IFn) hashCodeVar.get() : null;
        // A Long of 4294967297 from the function narrows to 1 through intValue.
        return fn != null ? ((Number) fn.invoke(this)).intValue() : super.hashCode();
    }

    public Object clone() {
        try {
            IFn fn = cloneVar.isBound() ? (IFn) cloneVar.get() : null;
            // With no -clone, Object.clone throws CloneNotSupportedException since the class is
            // not Cloneable. rethrow lets it propagate as is.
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
            throw new UnsupportedOperationException("close (jane-doe.slava.serializer/-close not defined?)");
        }
    }

    public byte[] serialize(String topic, Headers headers, Object data) {
        // The headers-specific function takes priority. Otherwise -serialize is called with four
        // arguments, while the method below calls it with three, so a shared -serialize must
        // handle both arities.
        IFn fn = serializeStringHeadersObjectVar.isBound() ? (IFn) serializeStringHeadersObjectVar.get() : null;
        if (fn == null) {
            fn = serializeVar.isBound() ? (IFn) serializeVar.get() : null;
            if (fn == null) {
                throw new UnsupportedOperationException("serialize (jane-doe.slava.serializer/-serialize not defined?)");
            }
        }
        // The function must return a byte array or nil. Anything else fails the cast.
        return (byte[]) fn.invoke(this, topic, headers, data);
    }

    public byte[] serialize(String topic, Object data) {
        // The fallback here passes instance, topic and data, with no headers argument.
        IFn fn = serializeStringObjectVar.isBound() ? (IFn) serializeStringObjectVar.get() : null;
        if (fn == null) {
            fn = serializeVar.isBound() ? (IFn) serializeVar.get() : null;
            if (fn == null) {
                throw new UnsupportedOperationException("serialize (jane-doe.slava.serializer/-serialize not defined?)");
            }
        }
        return (byte[]) fn.invoke(this, topic, data);
    }

    public void configure(Map configs, boolean isKey) {
        IFn fn = configureVar.isBound() ? (IFn) configureVar.get() : null;
        if (fn != null) {
            // isKey arrives in the function as a boxed Boolean.
            fn.invoke(this, configs, isKey);
        } else {
            throw new UnsupportedOperationException("configure (jane-doe.slava.serializer/-configure not defined?)");
        }
    }

    public static void main(String[] args) {
        IFn fn = mainVar.isBound() ? (IFn) mainVar.get() : null;
        if (fn != null) {
            // Each element of args is passed as a separate argument. An empty array calls -main
            // with none.
            fn.applyTo(RT.seq(args));
        } else {
            throw new UnsupportedOperationException("jane-doe.slava.serializer/-main not defined");
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // Erasure removes the cast, so checked throwables pass through undeclared.
        throw (T) throwable;
    }
}
