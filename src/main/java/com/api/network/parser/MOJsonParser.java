/*
 * Turns JSON from a stream or file into instances of the class given at construction, either as
 * one object or as a list of them. Each method takes the parser factory from the shared mapper in
 * JsonParserHelper, opens a parser on the source and lets that same mapper bind the content. Every
 * exception is logged and swallowed, so callers get null on failure and must check for it.
 */
package com.api.network.parser;

import com.api.utils.JsonParserHelper;
import com.api.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.type.TypeFactory;

public class MOJsonParser<T extends Object> {

    private static final String TAG = MOJsonParser.class.getSimpleName();

    /**
     * The runtime class token is needed because T is erased, and Jackson must be told the target
     * type explicitly.
     */
    private final Class<T> typeParameterClass;

    public MOJsonParser(Class<T> typeParameterClass) {
        this.typeParameterClass = typeParameterClass;
    }

    public T parseJson(InputStream mStream) {
        T entity = null;
        try {
            JsonFactory f = JsonParserHelper.getObjectMapper().getJsonFactory();
            JsonParser jp = f.createJsonParser(mStream);
            // Null also comes back when the JSON is the literal null, not only on failure.
            entity = JsonParserHelper.getObjectMapper().readValue(jp, typeParameterClass);
            jp.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                // The caller's stream is closed even after a successful parse, so it cannot be
                // read again afterwards.
                mStream.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return entity;
    }

    public List<T> parseJsonList(InputStream mStream) {
        List<T> entity = null;
        try {
            JsonFactory f = JsonParserHelper.getObjectMapper().getJsonFactory();
            JsonParser jp = f.createJsonParser(mStream);
            // constructCollectionType builds List<T>, so each element binds to typeParameterClass
            // and not to a generic map.
            entity = JsonParserHelper.getObjectMapper().readValue(
                    jp,
                    TypeFactory.defaultInstance().constructCollectionType(List.class, typeParameterClass));
            jp.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                // Same ownership rule as in parseJson: the stream passed in is always closed here.
                mStream.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return entity;
    }

    /**
     * Like the stream overloads, the file is closed in a finally block, also when readValue throws.
     */
    public List<T> parseJsonList(File file) {
        List<T> entity = null;
        JsonParser jp = null;
        try {
            JsonFactory f = JsonParserHelper.getObjectMapper().getJsonFactory();
            jp = f.createJsonParser(file);
            entity = JsonParserHelper.getObjectMapper().readValue(
                    jp,
                    TypeFactory.defaultInstance().constructCollectionType(List.class, typeParameterClass));
            jp.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                // jp stays null when createJsonParser itself threw, and then there is nothing to
                // close.
                if (jp != null)
                    jp.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return entity;
    }
}
