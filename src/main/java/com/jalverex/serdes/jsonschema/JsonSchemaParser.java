/*
 * Builds draft 7 JSON Schema objects from raw bytes, with optional referenced schemas preloaded.
 * parse first runs resolveReferences to map each reference's $id, or its given name, to its text.
 * It then hands that map to the factory's schema loaders so the main schema's references can be
 * looked up from it. getSchemaFromLocation reads a class-path resource and passes it to parse with
 * no references, and building schemas from data is not supported.
 */
package com.jalverex.serdes.jsonschema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.resolver.ArtifactType;
import com.jalverex.serdes.common.resolver.ParsedSchema;
import com.jalverex.serdes.common.resolver.ParsedSchemaImpl;
import com.jalverex.serdes.common.resolver.SchemaParser;
import com.jalverex.serdes.common.resolver.SchemaReference;
import com.jalverex.serdes.common.resolver.data.Record;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Class for parsing raw schema bytes to a {@link JsonSchema} */
public class JsonSchemaParser<T> implements SchemaParser<JsonSchema, T> {

    /**
     * Used only to read reference schemas into trees for their $id, and may be shared with a
     * serde.
     */
    protected final ObjectMapper objectMapper;

    private static final String JSON_SCHEMA_ID = "$id";
    /**
     * Built once and attached to every parsed result.
     */
    private static final SchemaReference EMPTY_SCHEMA_REFERENCE =
            SchemaReference.builder().build();

    public JsonSchemaParser() {
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Package-private, so the serdes in this package can pass in their own mapper.
     */
    JsonSchemaParser(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public ParsedSchema<JsonSchema> parse(byte[] rawSchema, Map<String, byte[]> references) {
        // Stays empty when references is null or empty, so the factory then gets no preloaded
        // schemas.
        Map<String, String> resolvedReferenceSchemas = new HashMap<>();
        if (references != null && !references.isEmpty()) {
            resolveReferences(references, resolvedReferenceSchemas);
        }

        // A new factory is built on each call and bound to this call's reference map.
        JsonSchemaFactory schemaFactory = JsonSchemaFactory.getInstance(
                SpecVersion.VersionFlag.V7,
                builder -> builder
                        .schemaLoaders(schemaLoaders ->
                                schemaLoaders.schemas(resolvedReferenceSchemas)
                        )
        );
        String mainSchemaContent = new String(rawSchema, StandardCharsets.UTF_8);
        // Parsing failures here come from the schema library and are not wrapped.
        JsonSchema schema = schemaFactory.getSchema(mainSchemaContent);
        // The original bytes are kept alongside the compiled schema.
        return new ParsedSchemaImpl<>(schema, rawSchema, EMPTY_SCHEMA_REFERENCE);
    }

    /**
     * Extract content from given references and place them in the {@code outputReferenceSchemas}.
     * <p>
     * If a schema contains the <pre>$id</pre> attribute, it will be used as the reference name, otherwise
     * the name mapped to the schema in the {@code inputReferences} map is used.
     *
     * @param inputReferences        references we have as byte array
     * @param outputReferenceSchemas reference names mapped to their String contents
     */
    void resolveReferences(Map<String, byte[]> inputReferences,
                           Map<String, String> outputReferenceSchemas) {
        // Keys that resolve to the same id overwrite each other, so the last one in the map's
        // iteration order wins.
        inputReferences.forEach((referenceName, schemaBytes) -> {
            try {
                String schemaContent = new String(schemaBytes, StandardCharsets.UTF_8);
                JsonNode schemaNode = objectMapper.readTree(schemaContent);

                String schemaId = null;
                if (schemaNode.has(JSON_SCHEMA_ID)) {
                    // asText(null) turns a JSON null $id into null so the fallback below applies.
                    schemaId = schemaNode.get(JSON_SCHEMA_ID).asText(null);
                }
                // For example, key "address" with "$id": "urn:addr" is stored as "urn:addr", while
                // with "$id": "  " it is stored as "address".
                if (schemaId == null || schemaId.trim().isEmpty()) {
                    schemaId = referenceName;
                }

                outputReferenceSchemas.put(schemaId, schemaContent);
            } catch (JsonProcessingException e) {
                // Unreadable JSON aborts the whole resolution, and entries already put stay in the
                // output map.
                throw new SerializationException("Failed to parse reference schema: " + referenceName, e);
            }
        });
    }

    @Override
    public ParsedSchema<JsonSchema> getSchemaFromData(Record<T> data) {
        throw new UnsupportedOperationException("JsonSchemaParser does not support getting schema from data");
    }

    @Override
    public boolean supportsGetSchemaFromData() {
        return false;
    }

    @Override
    public ParsedSchema<JsonSchema> getSchemaFromLocation(String location) {
        if (location == null) {
            throw new IllegalArgumentException("Schema location cannot be null");
        }

        // Resolves through the current thread's context class loader, so location is a class-path
        // resource path.
        try (InputStream stream = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(location)) {
            if (stream == null) {
                // A missing resource is reported as a SerializationException instead of a null
                // result.
                throw new SerializationException("Could not find resource at " + location);
            }
            byte[] rawSchema = stream.readAllBytes();
            return parse(rawSchema, Collections.emptyMap());
        } catch (IOException e) {
            // Read and close failures are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean supportsGetSchemaFromLocation() {
        return true;
    }

    @Override
    public String artifactType() {
        return ArtifactType.JSON.getValue();
    }
}
