/*
 * Wraps one shared Jackson ObjectMapper for writing objects as text, reading them from text and
 * reading them from an already parsed tree. All three conversions use the same field-only
 * visibility.
 */
package com.adobe.aem.guides.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.osgi.service.component.annotations.Component;

/**
 * JSON conversion of the publishing DTOs. The DTOs are read and written through their fields,
 * since most of them have setters only.
 */
@Component(service = JsonUtils.class)
public class JsonUtils {

    /**
     * Visibility is first NONE for all accessors and then ANY for fields, so getters, setters and
     * creators are ignored and every field, private ones included, is read and written. Unknown
     * JSON keys are skipped instead of failing.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public String getJson(Object object) throws JsonProcessingException {
        return mapper.writeValueAsString(object);
    }

    public <T> T getObjectFromJsonString(String json, Class<T> type) throws JsonProcessingException {
        return mapper.readValue(json, type);
    }

    /**
     * Converts an already parsed node, such as one element of a larger response, without
     * serializing it back to text.
     */
    public <T> T getObjectFromJson(JsonNode json, Class<T> type) throws JsonProcessingException {
        return mapper.treeToValue(json, type);
    }
}
