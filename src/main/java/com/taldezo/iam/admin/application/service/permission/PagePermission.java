/*
 * Empty interface with no methods, serving only as a type marker.
 */
package com.taldezo.iam.admin.application.service.permission;

public interface PagePermission {
}
