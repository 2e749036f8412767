/*
 * Lists Futurae admin API resources and builds their request paths from a shared base path and
 * version, which FuturaeAdminApiHardwareTokenPath also uses. Each builder joins segments with
 * String.format and inserts ids as given, e.g. USERS.userPath("u1") gives
 * "/srv/admin/v1/users/u1".
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum FuturaeAdminApiPath {
    DEVICES("devices"),
    USERS("users"),
    ENROLLMENTS("enrollments");

    public static final String FUTURAE_ADMIN_API_VERSION = "v1";
    public static final String FUTURAE_ADMIN_API_BASE_PATH = "srv/admin";

    private final String subPath;

    /**
     * Despite its name, this uses the constant's own segment, so ENROLLMENTS.usersPath() gives
     * "/srv/admin/v1/enrollments".
     */
    public String usersPath() {
        return String.format("/%s/%s/%s", FUTURAE_ADMIN_API_BASE_PATH, FUTURAE_ADMIN_API_VERSION, subPath);
    }

    public String userPath(String futuraeUserId) {
        return String.format("/%s/%s/%s/%s", FUTURAE_ADMIN_API_BASE_PATH, FUTURAE_ADMIN_API_VERSION, subPath, futuraeUserId);
    }

    /**
     * Puts the fixed "users" segment and the user id before this constant's segment, e.g.
     * DEVICES.userSubPath("u1") gives "/srv/admin/v1/users/u1/devices".
     */
    public String userSubPath(String futuraeUserId) {
        return String.format("/%s/%s/users/%s/%s", FUTURAE_ADMIN_API_BASE_PATH, FUTURAE_ADMIN_API_VERSION, futuraeUserId, subPath);
    }

    /**
     * Adds any caller-supplied path after the resource segment, e.g. DEVICES.subPath("d1") gives
     * "/srv/admin/v1/devices/d1".
     */
    public String subPath(String path) {
        return String.format("/%s/%s/%s/%s", FUTURAE_ADMIN_API_BASE_PATH, FUTURAE_ADMIN_API_VERSION, subPath, path);
    }
}
