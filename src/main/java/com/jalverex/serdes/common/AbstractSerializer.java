/*
 * Each serialize call resolves a registry global id for the destination's schema, has the subclass
 * write the payload, and records the id in the headers for AbstractDeserializer to read. In UPLOAD
 * mode, the schema is loaded from the configured location and then either registered or matched
 * against an existing version with identical content. In DOWNLOAD mode, the latest version of the
 * artifact named by the destination is looked up and its content fetched by global id. serialize
 * relies on configure having built the client and read the flags, and on a subclass having set the
 * schema parser.
 */
package com.jalverex.serdes.common;

import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.SerdeProperties.SchemaLookupDirection;
import com.jalverex.serdes.common.resolver.ParsedSchema;
import io.apicurio.registry.rest.client.models.CreateArtifact;
import io.apicurio.registry.rest.client.models.CreateVersion;
import io.apicurio.registry.rest.client.models.IfArtifactExists;
import io.apicurio.registry.rest.client.models.SearchedVersion;
import io.apicurio.registry.rest.client.models.VersionContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A Serializer that finds the schema of the destination's artifact in the registry and puts its global id
 * into the headers.
 *
 * @param <T> serialized type
 * @param <S> parsed schema type
 */
public abstract class AbstractSerializer<T, S> extends AbstractSerde<T, S> {
    private static final String CONTENT_TYPE = "application/json";

    private boolean upload;
    private boolean autoRegister;
    private String schemaLocation;

    /** Reads the properties; schemas are uploaded unless the lookup direction is DOWNLOAD. */
    public void configure(Map<String, ?> properties) {
        // This defaults map puts UPLOAD over the DOWNLOAD of getDefaults, so a serializer uploads
        // unless the user sets DOWNLOAD. The direction is read with Enum.valueOf on its string
        // form, which is case-sensitive, so "download" throws IllegalArgumentException.
        SerdeProperties config = new SerdeProperties(
                Map.of(SerdeProperties.SCHEMA_LOOKUP_DIRECTION, SchemaLookupDirection.UPLOAD), properties);
        configureRegistry(config);
        upload = config.getSchemaLookupDirection() == SchemaLookupDirection.UPLOAD;
        // The default is true from getDefaults. Any value whose string form is not "true"
        // (ignoring case) turns registration off and makes serialize use find.
        autoRegister = config.getBooleanNotNull(SerdeProperties.AUTO_REGISTER_ARTIFACTS);
        // This is null when not set. It is only read in UPLOAD mode.
        schemaLocation = config.getString(SerdeProperties.SCHEMA_LOCATION);
    }

    /** Serializes the object and puts the schema's global id into the headers. */
    public byte[] serialize(String destination, T object, Map<String, Object> headers) {
        ParsedSchema<S> schema;
        long globalId;
        if (upload) {
            schema = schemaParser.getSchemaFromLocation(schemaLocation);
            // register creates the artifact or version when needed. find only matches a version
            // whose content is byte-for-byte the uploaded schema, and throws otherwise.
            globalId = autoRegister ? register(destination, schema) : find(destination, schema);
        } else {
            // The destination is the artifact id in group "default", and the schema location is
            // never read on this path. An unknown artifact surfaces as the SerializationException
            // built by registry.
            globalId = registry(() -> client.groups().byGroupId(GROUP_ID).artifacts().byArtifactId(destination)
                    .versions().byVersionExpression("branch=latest").get().getGlobalId());
            schema = fetchSchema(globalId);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializePayload(schema, object, out);
        // The id is stored after the payload is written, so a failing serializePayload leaves the
        // headers untouched. The headers map must be mutable, and the value is a boxed Long that
        // the deserializer parses through toString.
        headers.put(SCHEMA_ID_HEADER, globalId);
        return out.toByteArray();
    }

    private long register(String destination, ParsedSchema<S> schema) {
        VersionContent content = new VersionContent();
        // The raw bytes are decoded as UTF-8, and the content type is always application/json
        // whatever artifactType returns.
        content.setContent(new String(schema.getRawSchema(), StandardCharsets.UTF_8));
        content.setContentType(CONTENT_TYPE);
        CreateVersion version = new CreateVersion();
        version.setContent(content);
        CreateArtifact artifact = new CreateArtifact();
        artifact.setArtifactId(destination);
        artifact.setArtifactType(schemaParser.artifactType());
        artifact.setFirstVersion(version);
        // FIND_OR_CREATE_VERSION returns the existing version when its content matches, or adds a
        // version to an existing artifact. Repeated calls with one schema therefore keep one
        // global id.
        return registry(() -> client.groups().byGroupId(GROUP_ID).artifacts().post(artifact,
                request -> request.queryParameters.ifExists = IfArtifactExists.FIND_OR_CREATE_VERSION)
                .getVersion().getGlobalId());
    }

    private long find(String destination, ParsedSchema<S> schema) {
        // This searches by content, limited to this group and artifact. When several versions
        // match, the first one returned is used.
        List<SearchedVersion> versions = registry(() -> client.search().versions().post(
                new ByteArrayInputStream(schema.getRawSchema()), CONTENT_TYPE, request -> {
                    request.queryParameters.groupId = GROUP_ID;
                    request.queryParameters.artifactId = destination;
                }).getVersions());
        if (versions.isEmpty()) {
            throw new SerializationException("No version of artifact " + destination + " has the schema");
        }
        return versions.get(0).getGlobalId();
    }

    /** Writes the object, serialized with the schema, to the stream. */
    protected abstract void serializePayload(ParsedSchema<S> schema, T object, OutputStream os);
}
