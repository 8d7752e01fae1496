/*
 * A registry is started, and a serializer uploads person.json in the default UPLOAD mode while the
 * deserializer needs only the registry URL. Both people go to "people" with identical schema
 * content, so they carry one global id that the deserializer reads back from the headers.
 * try-with-resources closes the deserializer, then the serializer, then the registry. Finally an
 * invalid person is rejected and the validation messages are printed.
 */
package com.jalverex.serdes.jsonschema.example;

import com.jalverex.serdes.common.SerdeProperties;
import com.jalverex.serdes.jsonschema.JsonSchemaDeserializer;
import com.jalverex.serdes.jsonschema.JsonSchemaSerializer;
import com.jalverex.serdes.jsonschema.JsonSchemaValidationException;
import com.jalverex.serdes.stubs.RegistryStub;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example: serializes objects with a JSON schema that it uploads to a registry, and deserializes them again.
 */
public class JsonSchemaExample {

    /** The example's model class, named by the schema's "javaType". */
    public record Person(String name, int age) {
    }

    public static void main(String[] args) throws Exception {
        try (RegistryStub registry = new RegistryStub();
             JsonSchemaSerializer<Person> serializer = new JsonSchemaSerializer<>();
             JsonSchemaDeserializer<Person> deserializer = new JsonSchemaDeserializer<>()) {
            serializer.configure(Map.of(SerdeProperties.REGISTRY_URL, registry.url(),
                    SerdeProperties.SCHEMA_LOCATION, "example/person.json"));
            deserializer.configure(Map.of(SerdeProperties.REGISTRY_URL, registry.url()));
            for (Person person : List.of(new Person("Ada", 36), new Person("Alan", 41))) {
                // Each message gets fresh headers because serialize writes the schema id into
                // them.
                Map<String, Object> headers = new HashMap<>();
                byte[] bytes = serializer.serialize("people", person, headers);
                System.out.println("Sent " + new String(bytes, StandardCharsets.UTF_8) + " with headers " + headers);
                System.out.println("Received " + deserializer.deserialize("people", bytes, headers));
            }
            try {
                // Only validation failures are caught here, so any other exception ends main.
                serializer.serialize("people", new Person("", -1), new HashMap<>());
            } catch (JsonSchemaValidationException e) {
                System.out.println("Rejected: " + e.getValidationMessages());
            }
        }
    }
}
