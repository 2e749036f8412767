/*
 * Immutable value with a single licensed flag; Lombok @Value generates the constructor, getter,
 * equals and hashCode.
 */
package com.taldezo.iam.common.application.configuration.meta;

import lombok.Value;

@Value
public class ApplicationsLicensedData {

  boolean licensed;
}
