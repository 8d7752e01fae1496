/*
 * Converts objects to JSON bytes. Each object is first turned into a tree and, when validation is
 * enabled, that tree is checked against the parsed schema before it is written to the stream.
 */
package com.jalverex.serdes.jsonschema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.AbstractSerializer;
import com.jalverex.serdes.common.resolver.ParsedSchema;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A Serializer for converting Objects to JSON schema byte arrays
 *
 * @param <T> serialized type
 */
public class JsonSchemaSerializer<T> extends AbstractSerializer<T, JsonSchema> {

    protected final ObjectMapper objectMapper;
    /**
     * True until configure reads the validate-schema setting, unlike the deserializer's flag,
     * which stays false until configured.
     */
    private boolean validateSchema = true;

    public JsonSchemaSerializer() {
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public void configure(Map<String, ?> properties) {
        super.configure(properties);
        // Shares this mapper with the parser, as the deserializer does.
        setSchemaParser(new JsonSchemaParser<>(objectMapper));
        JsonSchemaProperties config = new JsonSchemaProperties(properties);
        this.validateSchema = config.getValidateSchema();
    }

    @Override
    protected void serializePayload(ParsedSchema<JsonSchema> parsedSchema, T object, OutputStream os) {
        try {
            // Conversion failures from Jackson surface as IllegalArgumentException and are wrapped
            // below.
            JsonNode jsonNode = objectMapper.valueToTree(object);
            if (validateSchema) {
                final JsonSchemaValidationException validationException =
                        JsonSchemaUtils.validateDataWithSchema(parsedSchema, jsonNode);
                if (validationException != null) {
                    // Validation errors are thrown as their own exception type, carrying each
                    // message.
                    throw validationException;
                }
            }

            // Writes the same tree that was validated, so the output matches what passed the
            // check.
            objectMapper.writeValue(os, jsonNode);
        } catch (IOException | IllegalArgumentException e) {
            throw new SerializationException("Failed to serialize object", e);
        }
    }
}
