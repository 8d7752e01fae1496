package com.jalverex.serdes.common.resolver;

/**
 * Artifact types of the schema registry.
 */
public enum ArtifactType {
    /**
     * The value is the name the registry uses for the artifact type.
     */
    JSON("JSON");

    private final String value;

    ArtifactType(String value) {
        this.value = value;
    }

    /** @return the registry's name of the type */
    public String getValue() {
        return value;
    }
}
