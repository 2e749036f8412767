/*
 * Subtype of PasswordHash with no added methods, used as the inner hash type in
 * PasswordHashConfiguration.
 */
package com.taldezo.iam.core.misc.util.password.hash;

public interface RawPasswordHash extends PasswordHash{
}
