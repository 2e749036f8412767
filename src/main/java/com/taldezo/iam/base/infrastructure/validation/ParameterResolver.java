/*
 * Turns a constraint annotation into named error parameters; its one abstract method lets lambdas
 * implement it, and NO_PARAMETER_RESOLVER returns an empty immutable map.
 */
package com.taldezo.iam.base.infrastructure.validation;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Map;

public interface ParameterResolver {

    ParameterResolver NO_PARAMETER_RESOLVER = new ParameterResolver() {

        @Override
        public Map<String, Object> getParameters(Annotation dataModelAnnotation) {

            return Collections.emptyMap();
        }

    };

    Map<String, Object> getParameters(Annotation dataModelAnnotation);

}
