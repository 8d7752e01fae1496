/*
 * Exposes this component's version, revision and module strings through an interface whose static
 * factory builds an immutable implementation, which fills all three values once, in its
 * constructor, from a single lookup keyed on its own class.
 */
package com.jalverex.serdes.jsonschema.version;

import com.jalverex.serdes.registry.version.internal.VersionInfoUtil;

/**
 * Utility class to get version information about this component.
 */
public interface VersionInfo {

    /**
     * Creates a new instance with the current version information.
     */
    static VersionInfo getInfo() {
        // Each call runs a fresh lookup rather than reusing an earlier instance.
        return new VersionInfoImpl();
    }

    public String getVersion();

    public String getRevision();

    public String getModule();

    static class VersionInfoImpl implements VersionInfo {
        private final String version;
        private final String revision;
        private final String module;

        VersionInfoImpl() {
            // The result is read by position, so it must hold at least three elements or
            // construction throws ArrayIndexOutOfBoundsException.
            String[] versionInfo = VersionInfoUtil.lookupVersionInfo(VersionInfoImpl.class);
            this.version = versionInfo[0];
            this.revision = versionInfo[1];
            this.module = versionInfo[2];
        }

        public String getVersion() {
            return this.version;
        }

        public String getRevision() {
            return this.revision;
        }

        public String getModule() {
            return this.module;
        }

        @Override
        public String toString() {
            return "VersionInfo[version=" + version + ", revision=" + revision + ", module=" + module + "]";
        }
    }
}
