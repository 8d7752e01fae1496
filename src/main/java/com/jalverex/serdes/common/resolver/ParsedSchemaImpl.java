package com.jalverex.serdes.common.resolver;

/**
 * Default {@link ParsedSchema}.
 *
 * @param <S> parsed schema type
 */
public class ParsedSchemaImpl<S> implements ParsedSchema<S> {
    /**
     * Both values are stored exactly as given, and the getters return these same instances, so the
     * raw byte array is shared with the caller.
     */
    private final S schema;
    private final byte[] rawSchema;

    public ParsedSchemaImpl(S schema, byte[] rawSchema, SchemaReference reference) {
        this.schema = schema;
        this.rawSchema = rawSchema;
    }

    @Override
    public S getSchema() {
        return schema;
    }

    @Override
    public byte[] getRawSchema() {
        return rawSchema;
    }
}
