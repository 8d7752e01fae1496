package com.jalverex.serdes.jsonschema;

import com.jalverex.serdes.common.SerdeProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * General configuration properties for any Solace JSON Schema Serdes
 */
public class JsonSchemaProperties extends SerdeProperties {

    public final static String VALIDATE_SCHEMA = "solace.jsonschema.validate-schema";
    public final static String TYPE_PROPERTY = "solace.jsonschema.type-property";
    /**
     * This is one shared static map, filled once and passed to every instance as its defaults.
     */
    private final static HashMap<String, Object> DEFAULT_MAP = new HashMap<>();

    static {
        // Validation runs in both serializer and deserializer unless it is turned off.
        DEFAULT_MAP.put(VALIDATE_SCHEMA, true);
        // The deserializer looks up this key in the schema's root node to pick the target class.
        DEFAULT_MAP.put(TYPE_PROPERTY, "javaType");
    }

    /**
     * <p>
     * Obtain the property defaults for all standard Solace Json Schema properties.
     * <p>
     * <table>
     *  <tr><th>Property</th><th>Description</th><th>Default</th></tr>
     *   <tr><td>{@value SerdeProperties#SCHEMA_LOOKUP_DIRECTION}</td><td>This property
     *   determines if schemas are looked to be uploaded to or downloaded from the configured
     *   registry. All producer serdes will default to uploading schemas and consumer serdes
     *   will default to downloading schemas</td><td>
     *   {@link SchemaLookupDirection#DOWNLOAD}
     *   </td></tr>
     *   <tr><td>{@value SerdeProperties#AUTO_CLOSE}</td><td>This property
     *   determines if the serde should close a schema registry client that was automatically created</td><td>
     *   true
     *   </td></tr>
     *   <tr><td>{@value SerdeProperties#AUTO_REGISTER_ARTIFACTS}</td><td>This property
     *   determines if the serde should enable auto schema registration with the schema registry</td><td>
     *   true
     *   </td></tr>
     *   <tr><td>{@value JsonSchemaProperties#TYPE_PROPERTY}</td><td>This property
     *   determines the name of the property in the Json Schema used to find the target Json model
     *   class during deserialization</td><td>
     *   "javaType"
     *   </td></tr>
     *   <tr><td>{@value JsonSchemaProperties#VALIDATE_SCHEMA}</td><td>This property
     *   controls if the data is validated against its schema during
     *   serialization and deserialization.</td><td>
     *   true
     *   </td></tr>
     * </table>
     * @return a map containing all the property names and default values
     */
    public static Map<String, Object> getDefaults() {
        // The base defaults are copied first and the JSON ones laid over them, so on a shared key
        // the JSON value wins.
        Map<String, Object> defaultMap = SerdeProperties.getDefaults();
        defaultMap.putAll(DEFAULT_MAP);
        return defaultMap;
    }

    public JsonSchemaProperties() {
        super(DEFAULT_MAP);
    }


    public JsonSchemaProperties(Map<String, ?> map) {
        // Values in the given map are read on top of the JSON defaults.
        super(DEFAULT_MAP, map);
    }

    /**
     * Retrieves value of {@value #VALIDATE_SCHEMA}
     *
     * @return true if validation of data should be done during serialization and deserialization. False, otherwise
     */
    public boolean getValidateSchema() {
        return getBooleanNotNull(VALIDATE_SCHEMA);
    }

    /**
     * Retrieves value of {@value #TYPE_PROPERTY}
     *
     * @return name of a property in the Json Schema used to find the target Json model
     * class during deserialization
     */
    public String getTypeProperty() {
        return getString(TYPE_PROPERTY);
    }

}
