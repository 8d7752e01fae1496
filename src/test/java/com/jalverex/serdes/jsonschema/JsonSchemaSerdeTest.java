/*
 * These tests run the JSON schema serializer and deserializer end to end against one RegistryStub
 * started for the whole class. Every test uses its own destination names because registry state
 * carries over between tests. Serdes are built from config, which lays property pairs over the
 * registry URL and the person.json location.
 */
package com.jalverex.serdes.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.SerdeProperties.SchemaLookupDirection;
import com.jalverex.serdes.jsonschema.example.JsonSchemaExample.Person;
import com.jalverex.serdes.jsonschema.version.VersionInfo;
import com.jalverex.serdes.stubs.RegistryStub;
import com.networknt.schema.JsonSchema;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static com.jalverex.serdes.jsonschema.JsonSchemaProperties.*;
import static org.junit.jupiter.api.Assertions.*;

class JsonSchemaSerdeTest {
    private static final Person ADA = new Person("Ada", 36);
    private static RegistryStub registry;

    @BeforeAll
    static void startRegistry() throws Exception {
        registry = new RegistryStub();
    }

    @AfterAll
    static void stopRegistry() {
        registry.close();
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * pair may replace a base entry such as SCHEMA_LOCATION.
     */
    private static Map<String, Object> config(Object... properties) {
        Map<String, Object> config = new HashMap<>(Map.of(REGISTRY_URL, registry.url(),
                SCHEMA_LOCATION, "example/person.json"));
        for (int i = 0; i < properties.length; i += 2) {
            config.put((String) properties[i], properties[i + 1]);
        }
        return config;
    }

    private static JsonSchemaSerializer<Object> serializer(Object... properties) {
        JsonSchemaSerializer<Object> serializer = new JsonSchemaSerializer<>();
        serializer.configure(config(properties));
        return serializer;
    }

    private static JsonSchemaDeserializer<Object> deserializer(Object... properties) {
        JsonSchemaDeserializer<Object> deserializer = new JsonSchemaDeserializer<>();
        deserializer.configure(config(properties));
        return deserializer;
    }

    @Test
    void uploadedSchemaDeserializesIntoItsJavaType() {
        Map<String, Object> headers = new HashMap<>();
        assertEquals(ADA, deserializer().deserialize("upload", serializer().serialize("upload", ADA, headers), headers));
    }

    @Test
    void downloadTakesTheLatestVersionAndFailsForAnUnknownDestination() {
        // person.json becomes version 1 of "download" and object.json becomes version 2, so latest
        // holds the id of version 2. DOWNLOAD never reads missing.json and must yield that same
        // id.
        serializer().serialize("download", ADA, new HashMap<>());
        Map<String, Object> latest = new HashMap<>();
        serializer(SCHEMA_LOCATION, "example/object.json").serialize("download", ADA, latest);
        JsonSchemaSerializer<Object> downloading = serializer(SCHEMA_LOOKUP_DIRECTION, "DOWNLOAD",
                SCHEMA_LOCATION, "missing.json");
        Map<String, Object> headers = new HashMap<>();
        downloading.serialize("download", ADA, headers);
        assertEquals(latest, headers);
        // No artifact named "unknown" exists, so the lookup fails, and its message is expected to
        // name the destination.
        SerializationException e = assertThrows(SerializationException.class,
                () -> downloading.serialize("unknown", ADA, new HashMap<>()));
        assertTrue(e.getMessage().contains("unknown"), e.getMessage());
    }

    @Test
    void withoutAutoRegisterOnlyARegisteredSchemaIsFound() {
        JsonSchemaSerializer<Object> finding = serializer(AUTO_REGISTER_ARTIFACTS, "false");
        // Nothing is registered under "registered" yet, so the search finds no version. After
        // auto-registration stores the same content, the search returns that version's id.
        assertThrows(SerializationException.class, () -> finding.serialize("registered", ADA, new HashMap<>()));
        Map<String, Object> registered = new HashMap<>();
        serializer().serialize("registered", ADA, registered);
        Map<String, Object> found = new HashMap<>();
        finding.serialize("registered", ADA, found);
        assertEquals(registered, found);
    }

    @Test
    void validationRejectsInvalidDataOnBothSidesUnlessDisabled() {
        // Per the assertions, person.json rejects both fields, giving two messages on each side.
        Person invalid = new Person("", -1);
        JsonSchemaValidationException e = assertThrows(JsonSchemaValidationException.class,
                () -> serializer().serialize("invalid", invalid, new HashMap<>()));
        assertEquals(2, e.getValidationMessages().size());
        Map<String, Object> headers = new HashMap<>();
        // With validation off, the invalid bytes are written and the id is stored. The default
        // deserializer still validates them, while VALIDATE_SCHEMA given as a Boolean rather than
        // a string skips validation.
        byte[] bytes = serializer(VALIDATE_SCHEMA, "false").serialize("invalid", invalid, headers);
        e = assertThrows(JsonSchemaValidationException.class,
                () -> deserializer().deserialize("invalid", bytes, headers));
        assertEquals(2, e.getValidationMessages().size());
        assertEquals(-1, ((Person) deserializer(VALIDATE_SCHEMA, false).deserialize("invalid", bytes, headers)).age());
    }

    @Test
    void configuredTypeWinsAndWithoutJavaTypeAJsonNodeComesBack() {
        Map<String, Object> headers = new HashMap<>();
        byte[] bytes = serializer().serialize("types", ADA, headers);
        assertInstanceOf(HashMap.class,
                deserializer(DESERIALIZED_TYPE, "java.util.HashMap").deserialize("types", bytes, headers));
        // Registering object.json as a new version overwrites the id in headers. The same bytes
        // are then read with a schema that names no Java type, and empty headers fail for lack of
        // an id.
        serializer(SCHEMA_LOCATION, "example/object.json").serialize("types", ADA, headers);
        assertInstanceOf(JsonNode.class, deserializer().deserialize("types", bytes, headers));
        assertThrows(SerializationException.class, () -> deserializer().deserialize("types", bytes, Map.of()));
    }

    @Test
    void parserResolvesReferencesByIdAndByNameAndFailsForAMissingLocation() throws Exception {
        String main = """
                {"$id": "https://example.com/main.json", "properties": {
                  "a": {"$ref": "https://example.com/a.json"}, "b": {"$ref": "https://example.com/b.json"}}}""";
        // One reference is found by the $id inside it under an arbitrary key, and the other by its
        // key because it has no $id. Valid data gives 0 messages, and swapped types give one per
        // property.
        Map<String, byte[]> references = Map.of(
                "any-name", "{\"$id\": \"https://example.com/a.json\", \"type\": \"string\"}".getBytes(),
                "https://example.com/b.json", "{\"type\": \"integer\"}".getBytes());
        JsonSchema schema = new JsonSchemaParser<>().parse(main.getBytes(), references).getSchema();
        ObjectMapper mapper = new ObjectMapper();
        assertEquals(0, schema.validate(mapper.readTree("{\"a\": \"x\", \"b\": 1}")).size());
        assertEquals(2, schema.validate(mapper.readTree("{\"a\": 1, \"b\": \"x\"}")).size());
        assertThrows(SerializationException.class, () -> new JsonSchemaParser<>().getSchemaFromLocation("missing.json"));
    }

    @Test
    void propertiesHoldTheDefaultsUnderTheUsersValues() {
        // getDefaults here comes from JsonSchemaProperties and adds TYPE_PROPERTY and
        // VALIDATE_SCHEMA to the common defaults.
        assertEquals(Map.of(SCHEMA_LOOKUP_DIRECTION, SchemaLookupDirection.DOWNLOAD, AUTO_CLOSE, true,
                AUTO_REGISTER_ARTIFACTS, true, TYPE_PROPERTY, "javaType", VALIDATE_SCHEMA, true), getDefaults());
        JsonSchemaProperties config = new JsonSchemaProperties(Map.of(VALIDATE_SCHEMA, "false", TYPE_PROPERTY, "type"));
        assertFalse(config.getValidateSchema());
        assertEquals("type", config.getTypeProperty());
    }

    @Test
    void versionInfoComesFromTheBuild() {
        VersionInfo info = VersionInfo.getInfo();
        // The version must start with three dot-separated numbers, the revision must be a full
        // 40-digit lowercase hex commit hash, and the module must be this one.
        assertTrue(info.getVersion().matches("\\d+\\.\\d+\\.\\d+.*"));
        assertTrue(info.getRevision().matches("[0-9a-f]{40}"));
        assertEquals("serdes-jsonschema", info.getModule());
    }
}
