package com.jalverex.serdes.common;

import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.resolver.ParsedSchema;
import com.jalverex.serdes.common.resolver.SchemaParser;
import io.apicurio.registry.rest.client.RegistryClient;
import io.apicurio.registry.rest.client.models.ProblemDetails;
import io.kiota.http.vertx.VertXRequestAdapter;
import io.vertx.core.Vertx;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What serializers and deserializers share: the schema registry client, the schema parser and closing.
 *
 * @param <T> type of the data
 * @param <S> parsed schema type
 */
public abstract class AbstractSerde<T, S> implements AutoCloseable {

    /** Header under which the serializer puts the registry's global id of the schema. */
    public static final String SCHEMA_ID_HEADER = "solace.serdes.schema-id";
    /**
     * Every artifact is created and looked up in this one group, and the destination is the
     * artifact id.
     */
    protected static final String GROUP_ID = "default";

    protected RegistryClient client;
    protected SchemaParser<S, T> schemaParser;
    private Vertx vertx;
    private boolean autoClose;

    /** Creates the registry client. */
    protected void configureRegistry(SerdeProperties config) {
        vertx = Vertx.vertx();
        VertXRequestAdapter adapter = new VertXRequestAdapter(vertx);
        adapter.setBaseUrl(config.getString(SerdeProperties.REGISTRY_URL) + "/apis/registry/v3");
        client = new RegistryClient(adapter);
        // This defaults to true. With false, close leaves the Vert.x instance running.
        autoClose = config.getBooleanNotNull(SerdeProperties.AUTO_CLOSE);
    }

    protected void setSchemaParser(SchemaParser<S, T> schemaParser) {
        this.schemaParser = schemaParser;
    }

    /** Runs a registry call, throwing SerializationException when it fails. */
    protected <R> R registry(Callable<R> call) {
        try {
            return call.call();
        } catch (Exception e) {
            // Registry error responses arrive as ProblemDetails, whose detail carries the server's
            // reason; other failures keep their own message.
            String detail = e instanceof ProblemDetails ? ((ProblemDetails) e).getDetail() : e.getMessage();
            throw new SerializationException("Schema registry call failed: " + detail, e);
        }
    }

    /** Downloads and parses the schema with the global id. */
    protected ParsedSchema<S> fetchSchema(long globalId) {
        byte[] content = registry(() -> client.ids().globalIds().byGlobalId(globalId).get().readAllBytes());
        // No references are passed, so the parser gets only this one schema.
        return schemaParser.parse(content, Map.of());
    }

    /** Closes the registry client when {@value SerdeProperties#AUTO_CLOSE} is true. */
    @Override
    public void close() {
        // Before configure this is false, so closing an unconfigured serde does nothing.
        if (autoClose) {
            vertx.close();
        }
    }
}
