/*
 * Replacement for the maker's SAML service-provider library: one reason a SAML message failed
 * validation, with a model of named values that explain it (see ResultType). The model is never
 * null.
 */
package org.obredor.samllib.validation;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidationResult {

    private final ResultType type;
    private final Map<String, Object> model;

    public ValidationResult(ResultType type) {
        this(type, new LinkedHashMap<>());
    }

    public ValidationResult(ResultType type, Map<String, Object> model) {
        this.type = type;
        this.model = model == null ? new LinkedHashMap<>() : new LinkedHashMap<>(model);
    }

    public ResultType getType() {
        return type;
    }

    public Map<String, Object> getModel() {
        return model;
    }

    @Override
    public String toString() {
        return model.isEmpty() ? type.name() : type.name() + model;
    }
}
