package com.jalverex.serdes.common.resolver;

/**
 * A parsed schema with the raw bytes it was parsed from.
 *
 * @param <S> parsed schema type
 */
public interface ParsedSchema<S> {

    S getSchema();

    /**
     * The serializer uploads these exact bytes and searches the registry by them.
     */
    byte[] getRawSchema();
}
