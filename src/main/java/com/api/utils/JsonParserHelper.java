package com.api.utils;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The one Jackson mapper the parsers share; fields the models do not know are skipped.
 */
public final class JsonParserHelper {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(
            DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonParserHelper() {

    }

    /**
     * Every caller gets this one instance, so reconfiguring it changes parsing for all parsers.
     */
    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }
}
