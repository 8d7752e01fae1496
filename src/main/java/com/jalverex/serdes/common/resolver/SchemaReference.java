package com.jalverex.serdes.common.resolver;

/**
 * A reference from a schema to another schema in the registry.
 */
public class SchemaReference {

    public static Builder builder() {
        return new Builder();
    }

    /** Builds a {@link SchemaReference}. */
    public static class Builder {

        /**
         * This always returns a new reference, and the builder keeps no state between calls.
         */
        public SchemaReference build() {
            return new SchemaReference();
        }
    }
}
