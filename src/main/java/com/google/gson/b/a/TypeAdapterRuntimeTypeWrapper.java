package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Wraps a type adapter; when writing, it may switch to the adapter for the
 * value's runtime type instead of the one for the declared type.
 */
final class TypeAdapterRuntimeTypeWrapper<T> extends TypeAdapter<T> {
    /**
     * The Gson instance that adapters for runtime types are looked up from.
     */
    private final Gson context;
    private final TypeAdapter<T> delegate;
    private final Type type;

    TypeAdapterRuntimeTypeWrapper(Gson context,
      TypeAdapter<T> delegate, Type declaredType) {
        this.context = context;
        this.delegate = delegate;
        this.type = declaredType;
    }

    /**
     * Reading always uses the declared type's adapter, because the JSON carries no runtime type to
     * choose by.
     */
    @Override public T read(JsonReader in) throws IOException {
        return delegate.read(in);
    }

    /**
     * Example: a field declared as Animal holds a Dog. A registered Dog adapter wins. With only an
     * Animal adapter registered, that one is used. With neither, the reflective Dog adapter writes
     * Dog's own fields.
     */
    @SuppressWarnings("unchecked")
    @Override public void write(JsonWriter out, T value) throws IOException {
        // Order of preference for choosing type adapters
        // First preference: a type adapter registered for the runtime type
        // Second preference: a type adapter registered for the declared type
        // Third preference: reflective type adapter for the runtime type (delegate)
        // Fourth preference: reflective type adapter for the declared type

        TypeAdapter chosen = delegate;
        // For a null value this returns type unchanged, so the delegate is used.
        Type runtimeType = getRuntimeTypeIfMoreSpecific(type, value);
        // Identity check: if the value's class is exactly the declared type, the delegate already
        // fits.
        if (runtimeType != type) {
            TypeAdapter runtimeTypeAdapter = context
                    .getAdapter(TypeToken.get(runtimeType));
            // A non-reflective adapter means one exists specifically for the runtime type, and it
            // outranks everything else.
            if (!(runtimeTypeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                // The user registered a type adapter for the runtime type, so we will use that
                chosen = runtimeTypeAdapter;
            } else if (!(delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                // The user registered a type adapter for Base class, so we prefer it over the
                // reflective type adapter for the runtime type
                chosen = delegate;
            } else {
                // Use the type adapter for runtime type
                chosen = runtimeTypeAdapter;
            }
        }
        // A null value reaches the delegate, which decides how null is written.
        chosen.write(out, value);
    }

    /**
     * Finds a compatible runtime type if it is more specific
     */
    private Type getRuntimeTypeIfMoreSpecific(Type declaredType, Object value) {
        // Only Object, type variables and plain classes are narrowed; parameterized and other
        // generic types keep their declared form so type arguments are not lost. Declared Number
        // holding an Integer gives Integer.class.
        if (value != null && (declaredType == Object.class
                || declaredType instanceof TypeVariable
                || declaredType instanceof Class)) {
            // A declared Number holding an Integer gives Integer.class.
            return value.getClass();
        }
        return declaredType;
    }

}
