package com.jalverex.serdes.common;

import com.jalverex.serdes.SerializationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * General configuration properties for any Solace Serdes. A value may be given typed or as a string.
 */
public class SerdeProperties {

    public final static String SCHEMA_LOOKUP_DIRECTION = "solace.serdes.schema-lookup-direction";
    public final static String AUTO_CLOSE = "solace.serdes.auto-close";
    public final static String AUTO_REGISTER_ARTIFACTS = "solace.serdes.auto-register-artifacts";
    /** Base URL of the schema registry, such as {@code http://localhost:8080}. */
    public final static String REGISTRY_URL = "solace.serdes.registry-url";
    /** Classpath resource of the schema that a serializer uploads. */
    public final static String SCHEMA_LOCATION = "solace.serdes.schema-location";
    /** Class, or class name, that a deserializer deserializes into. */
    public final static String DESERIALIZED_TYPE = "solace.serdes.deserialized-type";

    /** Whether schemas are uploaded to or downloaded from the registry. */
    public enum SchemaLookupDirection {
        UPLOAD, DOWNLOAD
    }

    /**
     * Filled with the base defaults before the constructor runs, so the constructor's layers go on
     * top.
     */
    private final Map<String, Object> properties = getDefaults();

    /** @return a new map of the standard Solace Serdes properties and their defaults */
    public static Map<String, Object> getDefaults() {
        Map<String, Object> defaultMap = new HashMap<>();
        defaultMap.put(SCHEMA_LOOKUP_DIRECTION, SchemaLookupDirection.DOWNLOAD);
        defaultMap.put(AUTO_CLOSE, true);
        defaultMap.put(AUTO_REGISTER_ARTIFACTS, true);
        return defaultMap;
    }

    public SerdeProperties(Map<String, Object> defaults) {
        this(defaults, Map.of());
    }

    /** The user's map over the given defaults over {@link #getDefaults()}. */
    public SerdeProperties(Map<String, Object> defaults, Map<String, ?> map) {
        // The order sets precedence: user values over the given defaults over the base ones. A key
        // mapped to null replaces its default with null.
        properties.putAll(defaults);
        properties.putAll(map);
    }

    /** @return the property as a boolean, false when not set */
    public boolean getBooleanNotNull(String key) {
        // A Boolean and a string both work through toString. Anything but "true", ignoring case,
        // gives false, as does a missing key.
        return Boolean.parseBoolean(getString(key));
    }

    /** @return the property as a string, null when not set */
    public String getString(String key) {
        return Objects.toString(properties.get(key), null);
    }

    /** @return the value of {@value #SCHEMA_LOOKUP_DIRECTION} */
    public SchemaLookupDirection getSchemaLookupDirection() {
        // Typed and string values both resolve by name, so "DOWNLOAD" works but "download" throws
        // IllegalArgumentException.
        return SchemaLookupDirection.valueOf(getString(SCHEMA_LOOKUP_DIRECTION));
    }

    /** @return the class of {@value #DESERIALIZED_TYPE}, null when not set */
    public Class<?> getDeserializedType() {
        Object type = properties.get(DESERIALIZED_TYPE);
        if (type == null || type instanceof Class) {
            return (Class<?>) type;
        }
        try {
            // A class name is loaded through this class's loader and initialized; a Class value
            // skips loading.
            return Class.forName(type.toString());
        } catch (ClassNotFoundException e) {
            throw new SerializationException("Unable to load class: " + type, e);
        }
    }
}
