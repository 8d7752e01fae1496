/*
 * Turns JSON payload bytes into objects, optionally checking them against a JSON Schema first.
 * After configure has read the validate and type-property settings and installed a parser that
 * shares this mapper, deserializePayload validates the payload. It then takes the target class
 * from the inherited deserializedType, or from a class name stored in the schema. Finally it reads
 * the payload as that class, or as a plain JsonNode tree when no class is found.
 */
package com.jalverex.serdes.jsonschema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.AbstractDeserializer;
import com.jalverex.serdes.common.resolver.ParsedSchema;

import java.io.IOException;
import java.util.Map;

/**
 * A Deserializer for converting JSON schema byte arrays to Objects
 *
 * @param <T> deserialized type
 */
public class JsonSchemaDeserializer<T> extends AbstractDeserializer<T, JsonSchema> {
    protected final ObjectMapper objectMapper = new ObjectMapper();
    private String typeProperty;
    private boolean validateSchema;

    public JsonSchemaDeserializer() {
        // Unknown JSON fields are ignored instead of failing the read, so payloads may carry
        // fields the target class lacks.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public void configure(Map<String, ?> properties) {
        super.configure(properties);
        // Gives the parser this same mapper so that schema parsing and payload reading share one
        // configuration.
        setSchemaParser(new JsonSchemaParser<>(objectMapper));
        JsonSchemaProperties config = new JsonSchemaProperties(properties);
        this.typeProperty = config.getTypeProperty();
        this.validateSchema = config.getValidateSchema();
    }

    @Override
    protected T deserializePayload(ParsedSchema<JsonSchema> schema,
                                                  byte[] payload,
                                                  Map<String, Object> headers) {
        try (JsonParser parser = this.objectMapper.getFactory().createParser(payload)) {
            if (validateSchema) {
                // Validation parses the payload into its own tree, separate from the streaming
                // parser used for the final read.
                final JsonSchemaValidationException validationException =
                        JsonSchemaUtils.validateDataWithSchema(schema, objectMapper.readTree(payload));
                if (validationException != null) {
                    throw validationException;
                }
            }

            Class<T> messageType = this.deserializedType;
            // With no preset type, the schema's own node names the class; with the default type
            // property, a schema containing "javaType": "org.acme.Order" loads that class.
            if (messageType == null) {
                if (schema.getSchema() == null) {
                    throw new SerializationException("Invalid schema");
                }
                JsonNode jsonSchema = schema.getSchema().getSchemaNode();
                JsonNode javaTypeNode = jsonSchema.get(this.typeProperty);
                // A missing, null or non-text value leaves messageType null.
                if (javaTypeNode != null && !javaTypeNode.isNull()) {
                    String javaType = javaTypeNode.textValue();
                    if (javaType != null) {
                        messageType = loadClass(javaType);
                    }
                }
            }

            if (messageType == null) {
                // When no class is found the raw tree is returned, and the unchecked cast means T
                // must accept a JsonNode.
                return (T) this.objectMapper.readTree(parser);
            } else {
                return this.objectMapper.readValue(parser, messageType);
            }
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            throw new SerializationException("Failed to deserialize object", e);
        }
    }

    private static <T> Class<T> loadClass(String javaType) {
        try {
            return (Class<T>) Class.forName(javaType);
        } catch (ClassNotFoundException e) {
            // This becomes a SerializationException through the catch in deserializePayload.
            throw new IllegalStateException("Unable to load class: " + javaType);
        }
    }
}
