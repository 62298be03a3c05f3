/*
 * Gives model tests a Jackson mapper and classpath fixtures, either as a File or as UTF-8 text.
 */
package test.catalog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads the JSON fixtures under src/test/resources for the model tests.
 */
public abstract class BaseTest {

    /**
     * With false, JSON fields that the model lacks are skipped instead of failing the read.
     */
    protected ObjectMapper getObjectMapper(boolean failOnUnknownProperties) {
        return new ObjectMapper().configure(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties);
    }

    protected File getFile(String name) {
        // getResource gives null for a name not on the classpath, so a missing fixture fails here
        // with a NullPointerException.
        return new File(getClass().getClassLoader().getResource(name).getFile());
    }

    protected String readFile(String name) throws IOException {
        return new String(Files.readAllBytes(getFile(name).toPath()), StandardCharsets.UTF_8);
    }
}
