/*
 * Empty configuration type; ResponseAdder logic is bound to it through LogicForConfig.
 */
package com.taldezo.iam.authentication.api.application.configuration.idpropagation;

public interface ResponseAdderConfig {
}
