/*
 * Records which authentication factors took part in an authentication and whether each one
 * succeeded, held as an immutable list of factor usages. The static factories build the usages
 * from a factor detail, a factor or ready-made usages, and the private constructor keeps them the
 * only way in. Infos from separate steps are merged with plus, which returns a new instance and
 * leaves both inputs unchanged.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorUsage;
import com.taldezo.iam.core.domain.model.authentication.factor.AuthenticationFactorUsageImpl;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Represents which authentication factors were involved in an authentication process, and whether each of them
 * succeeded or failed.
 */
@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AuthenticationFactorInfo {

    /**
     * The flag picks which usage is built: false yields a one-element list holding the failed
     * usage for detailArg, and true the succeeded one.
     */
    public static AuthenticationFactorInfo factorInfoFromDetail(AuthenticationFactorDetail detailArg,
                                                                boolean usedSuccessfullyArg) {

        return new AuthenticationFactorInfo(List
                .of(usedSuccessfullyArg
                        ? AuthenticationFactorUsageImpl.succeededFactorUsage(detailArg)
                        : AuthenticationFactorUsageImpl.failedFactorUsage(detailArg)));
    }

    public static AuthenticationFactorInfo successfulFactorInfoFromDetail(AuthenticationFactorDetail detailArg) {

        return new AuthenticationFactorInfo(List.of(AuthenticationFactorUsageImpl.succeededFactorUsage(detailArg)));
    }

    public static AuthenticationFactorInfo failedFactorInfoFromDetail(AuthenticationFactorDetail detailArg) {

        return new AuthenticationFactorInfo(List.of(AuthenticationFactorUsageImpl.failedFactorUsage(detailArg)));
    }

    /**
     * Same choice as factorInfoFromDetail, but the usage is built from a factor rather than from a
     * factor detail.
     */
    public static AuthenticationFactorInfo factorInfo(AuthenticationFactor factorArg,
                                                      boolean usedSuccessfullyArg) {
        return new AuthenticationFactorInfo(List.of(
                usedSuccessfullyArg ? AuthenticationFactorUsageImpl.succeededFactorUsage(factorArg)
                        : AuthenticationFactorUsageImpl.failedFactorUsage(factorArg)));
    }

    public static AuthenticationFactorInfo successfulFactorInfo(AuthenticationFactor factorArg) {
        return new AuthenticationFactorInfo(List.of(AuthenticationFactorUsageImpl.succeededFactorUsage(factorArg)));
    }

    public static AuthenticationFactorInfo failedFactorInfo(AuthenticationFactor factorArg) {
        return new AuthenticationFactorInfo(List.of(AuthenticationFactorUsageImpl.failedFactorUsage(factorArg)));
    }

    /**
     * List.of copies the varargs into an unmodifiable list and throws NullPointerException for a
     * null array or null element. Calling it with no arguments gives an info equal to emptyFactor.
     */
    public static AuthenticationFactorInfo factorInfo(AuthenticationFactorUsage... usageArg) {
        return new AuthenticationFactorInfo(List.of(usageArg));
    }

    public static AuthenticationFactorInfo emptyFactor() {
        return new AuthenticationFactorInfo(List.of());
    }

    public void forEach(Consumer<AuthenticationFactorUsage> itemConsumer) {
        this.usages.forEach(itemConsumer);
    }

    /**
     * The usages of this info come first, then those of otherInfoArg: A.plus(B) with one usage
     * each yields [A's, B's]. Duplicates are kept.
     */
    public AuthenticationFactorInfo plus(AuthenticationFactorInfo otherInfoArg) {
        return new AuthenticationFactorInfo(Stream.concat(usages.stream(), otherInfoArg.usages.stream())
                .collect(Collectors.toList()));
    }

    @Override
    public String toString() {
        // An empty info prints as an empty string.
        return usages.stream().map(AuthenticationFactorUsage::toString).collect(Collectors.joining(", "));
    }

    private List<AuthenticationFactorUsage> usages;
}
