/*
 * Validates a JSON tree against a parsed schema and reports any failures as an exception object.
 */
package com.jalverex.serdes.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.ValidationMessage;
import com.jalverex.serdes.common.resolver.ParsedSchema;

import java.util.Set;

class JsonSchemaUtils {
    private JsonSchemaUtils() {
    }

    static JsonSchemaValidationException validateDataWithSchema(ParsedSchema<JsonSchema> schema,
                                                       JsonNode payload) {
        Set<ValidationMessage> validationMessages =
                schema.getSchema().validate(payload);
        // Returns the exception instead of throwing it, leaving callers to throw; null means no
        // violations.
        if (!validationMessages.isEmpty()) {
            return JsonSchemaValidationException.create(validationMessages);
        }
        return null;
    }
}
