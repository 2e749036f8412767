/*
 * Builds admin API paths for hardware tokens, using the base path and version constants from
 * FuturaeAdminApiPath. With the current constants, HWTOKENS.hwtokensPath() gives
 * "/srv/admin/v1/hwtokens".
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiPath.FUTURAE_ADMIN_API_BASE_PATH;
import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiPath.FUTURAE_ADMIN_API_VERSION;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum FuturaeAdminApiHardwareTokenPath {
    HWTOKENS("hwtokens");

    private final String subPath;

    public String hwtokensPath() {
        return String.format("/%s/%s/%s", FUTURAE_ADMIN_API_BASE_PATH, FUTURAE_ADMIN_API_VERSION, subPath);
    }

    /**
     * Adds the token id as one more segment, e.g. "t1" gives "/srv/admin/v1/hwtokens/t1";
     * String.format inserts the id as given.
     */
    public String hwtokenPath(String hardwareTokenId) {
        return String.format("/%s/%s/%s/%s", FUTURAE_ADMIN_API_BASE_PATH, FUTURAE_ADMIN_API_VERSION, subPath, hardwareTokenId);
    }

    /**
     * Adds the token id and then an action segment, e.g. ("t1", "x") gives
     * "/srv/admin/v1/hwtokens/t1/x".
     */
    public String hwtokenPath(String hardwareTokenId, String action) {
        return String.format("/%s/%s/%s/%s/%s", FUTURAE_ADMIN_API_BASE_PATH, FUTURAE_ADMIN_API_VERSION, subPath, hardwareTokenId, action);
    }
}
