package com.jalverex.serdes.registry.version.internal;

import com.jalverex.serdes.SerializationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the version information that the build writes beside a class.
 */
public final class VersionInfoUtil {

    private VersionInfoUtil() {
    }

    /** @return version, revision (git commit) and module from version.properties beside the class */
    public static String[] lookupVersionInfo(Class<?> clazz) {
        Properties properties = new Properties();
        // The name is relative, so the file is looked up in the class's own package.
        try (InputStream stream = clazz.getResourceAsStream("version.properties")) {
            if (stream == null) {
                // This is thrown inside the try but is not an IOException, so it passes the catch
                // unchanged.
                throw new SerializationException("No version.properties beside " + clazz.getName());
            }
            properties.load(stream);
        } catch (IOException e) {
            throw new SerializationException("Failed to read version.properties", e);
        }
        // Keys missing from the file give null entries rather than an error.
        return new String[] {properties.getProperty("version"), properties.getProperty("revision"),
                properties.getProperty("module")};
    }
}
