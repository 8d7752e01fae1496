package com.jalverex.serdes.common;

import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.resolver.ParsedSchema;

import java.util.Map;

/**
 * A Deserializer that fetches the schema whose global id the headers hold from the registry.
 *
 * @param <T> deserialized type
 * @param <S> parsed schema type
 */
public abstract class AbstractDeserializer<T, S> extends AbstractSerde<T, S> {

    /** The class to deserialize into, from {@value SerdeProperties#DESERIALIZED_TYPE}; null if not set. */
    protected Class<T> deserializedType;

    /** Reads the properties. */
    @SuppressWarnings("unchecked")
    public void configure(Map<String, ?> properties) {
        // Only the base defaults apply, since a deserializer has none of its own, so auto-close is
        // true unless set.
        SerdeProperties config = new SerdeProperties(Map.of(), properties);
        configureRegistry(config);
        deserializedType = (Class<T>) config.getDeserializedType();
    }

    /** Deserializes the data with the schema whose global id is in the headers. */
    public T deserialize(String destination, byte[] data, Map<String, Object> headers) {
        // The serializer puts a Long here. A String such as "7" works too, because only toString
        // is parsed; anything else fails in parseLong.
        Object globalId = headers.get(SCHEMA_ID_HEADER);
        if (globalId == null) {
            throw new SerializationException("No schema id in header " + SCHEMA_ID_HEADER);
        }
        return deserializePayload(fetchSchema(Long.parseLong(globalId.toString())), data, headers);
    }

    /** Deserializes the payload with the schema. */
    protected abstract T deserializePayload(ParsedSchema<S> schema, byte[] payload, Map<String, Object> headers);
}
