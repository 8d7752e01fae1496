/*
 * A serialization error that also carries the individual schema validation messages, which create
 * gathers from a validation result.
 */
package com.jalverex.serdes.jsonschema;

import com.networknt.schema.ValidationMessage;
import com.jalverex.serdes.SerializationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Runtime Exception wrapper used to wrap validation errors in the jsonschema serdes.
 */
public class JsonSchemaValidationException extends SerializationException
{
    static JsonSchemaValidationException create(Set<ValidationMessage> validationMessages) {
        List<String> errorStrings = new ArrayList<>();
        for (ValidationMessage validationMessage : validationMessages) {
            errorStrings.add(validationMessage.getMessage());
        }
        // Messages follow the set's iteration order, so for messages a and b the text is "Failed
        // to validate schema: a, b".
        String mainMessage = "Failed to validate schema: " + String.join(", ", errorStrings);
        return new JsonSchemaValidationException(mainMessage, errorStrings);
    }

    /**
     * Stays empty for every constructor except the one taking a message list.
     */
    private final List<String> validationMessages = new ArrayList<>();

    public JsonSchemaValidationException(String message, List<String> validationMessages) {
        super(message);
        // Copies the list, so later changes to the caller's list are not seen.
        this.validationMessages.addAll(validationMessages);
    }

    public JsonSchemaValidationException()
    {
    }

    public JsonSchemaValidationException(String message)
    {
        super(message);
    }

    public JsonSchemaValidationException(Throwable cause)
    {
        super(cause);
    }

    public JsonSchemaValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public List<String> getValidationMessages() {
        // Returns a copy, so callers cannot change the stored messages.
        return new ArrayList<>(validationMessages);
    }
}
