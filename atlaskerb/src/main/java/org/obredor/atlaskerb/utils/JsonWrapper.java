/*
 * The plug-in's one configured Jackson mapper: unknown properties are ignored when reading, so a
 * stored file written by a newer version still loads.
 */
package org.obredor.atlaskerb.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import org.springframework.stereotype.Component;

@Component
public class JsonWrapper {

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public String buildJsonString(Object value) throws JsonProcessingException {
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }

    public ObjectReader objectReader() {
        return mapper.reader();
    }
}
