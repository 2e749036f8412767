/*
 * Defines an unchecked exception with no fields, message or constructors of its own.
 */
package com.taldezo.iam.flow.domain.service;

public final class FlowNotAllowedException extends RuntimeException {

}
