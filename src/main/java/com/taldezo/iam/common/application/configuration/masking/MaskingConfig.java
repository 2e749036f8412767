/*
 * Empty marker interface; StringMaskingConfig implements it to mark itself as a masking
 * configuration.
 */
package com.taldezo.iam.common.application.configuration.masking;

public interface MaskingConfig {}
