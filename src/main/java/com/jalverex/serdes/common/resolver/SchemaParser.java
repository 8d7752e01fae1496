package com.jalverex.serdes.common.resolver;

import com.jalverex.serdes.common.resolver.data.Record;

import java.util.Map;

/**
 * Parses raw schemas of one artifact type.
 *
 * @param <S> parsed schema type
 * @param <T> type of the data the schema describes
 */
public interface SchemaParser<S, T> {

    /** @return the registry's artifact type of the schemas */
    String artifactType();

    /** Parses raw schema bytes, resolving references against the named raw schemas. */
    ParsedSchema<S> parse(byte[] rawSchema, Map<String, byte[]> references);

    /** Derives the schema from the data. */
    ParsedSchema<S> getSchemaFromData(Record<T> data);

    /**
     * AbstractSerde and AbstractSerializer call only artifactType, parse and
     * getSchemaFromLocation.
     */
    boolean supportsGetSchemaFromData();

    /** Loads and parses the schema at the location. */
    ParsedSchema<S> getSchemaFromLocation(String location);

    boolean supportsGetSchemaFromLocation();
}
