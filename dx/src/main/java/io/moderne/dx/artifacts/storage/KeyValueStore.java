/*
 * Keys and values are turned into JSON strings with one shared mapper before reaching the MVStore
 * map, so a lookup matches only when a key serializes to exactly the same JSON text. put and
 * compute commit the store after each change, and close releases it.
 */
package io.moderne.dx.artifacts.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.openrewrite.internal.lang.Nullable;

/**
 * A simple key-value store based on MVStore and Jackson serialization.
 * Writes are not done in a transaction.
 *
 * @param <KEY>   The key data type
 * @param <VALUE> The value data type
 */
@SuppressWarnings({"DataFlowIssue", "unused"})
class KeyValueStore<KEY, VALUE> {

    // Parameter-name and java.time support let records and Instant values round-trip, and unknown
    // properties are ignored so stored JSON with extra fields still reads.
    private final static ObjectMapper objectMapper = new JsonMapper()
            .registerModule(new ParameterNamesModule())
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final MVMap<String, String> map;
    private final Class<KEY> keyClass;
    private final Class<VALUE> valueClass;

    // The file is named after the store plus .db and the map inside it uses the same name, so
    // "latest-lst" opens latest-lst.db.
    public KeyValueStore(Path storeDirectory, String name, Class<KEY> keyClass, Class<VALUE> valueClass) {
        // a null file name opens an in-memory store
        this.map = MVStore
                .open(storeDirectory == null ? null : storeDirectory.resolve(name + ".db").toString())
                .openMap(name);
        this.keyClass = keyClass;
        this.valueClass = valueClass;
    }

    @Nullable
    public VALUE get(KEY key) {
        return getOrDefault(key, null);
    }

    // A missing entry returns the caller's default without deserializing; otherwise the stored
    // JSON is decoded.
    public VALUE getOrDefault(KEY key, VALUE defaultValue) {
        String serializedKey = serializeKey(key);
        String serializedValue = this.map.get(serializedKey);

        if (serializedValue == null) {
            return defaultValue;
        } else {
            return deserializeValue(serializedValue);
        }
    }

    // Returns the decoded previous value, or null when the key was new.
    public VALUE put(KEY key, VALUE value) {
        String serializedKey = serializeKey(key);
        String previous = this.map.put(serializedKey, serializeValue(value));
        this.map.store.commit();
        if (previous == null) {
            return null;
        }
        return deserializeValue(previous);
    }

    // The callback receives the caller's original key and the decoded current value, or null when
    // absent; its result is serialized back before the commit.
    public void compute(KEY key, BiFunction<? super KEY, ? super VALUE, ? extends VALUE> function) {
        String serializedKey = serializeKey(key);
        this.map.compute(serializedKey, (k, v) -> {
            try {
                return serializeValue(function.apply(key, v == null ? null : deserializeValue(v)));
            } catch (Exception exception) {
                // Checked exceptions from the callback or from JSON handling are rethrown
                // unchecked.
                throw new RuntimeException(exception);
            }
        });
        this.map.store.commit();
        this.get(key);
    }

    // Values are decoded one at a time as the stream is consumed.
    public Stream<VALUE> values() {
        return this.map.values().stream().map(this::deserializeValue);
    }

    @Nullable
    private VALUE deserializeValue(String valueString) {
        if (valueString == null) {
            return null;
        }
        try {
            return objectMapper.readValue(valueString, valueClass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private String serializeValue(VALUE value) {
        if (value == null) {
            //noinspection ReturnOfNull
            return null;
        }
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private KEY deserializeKey(String keyString) {
        if (keyString == null) {
            return null;
        }
        try {
            return objectMapper.readValue(keyString, keyClass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private String serializeKey(KEY key) {
        if (key == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(key);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("NonAtomicOperationOnVolatileField")
    void close() {
        // Called as the bean destroy method declared in MVStoreConfig.
        this.map.store.close(1000);
    }
}
