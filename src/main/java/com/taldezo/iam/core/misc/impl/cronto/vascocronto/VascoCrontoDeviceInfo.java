/*
 * Holds what is known about one Cronto device activation and converts it to and from a flat
 * MapifiedValues form. The stored values are the device id given at activation, the account id, a
 * numeric platform code and, once set, a secure-channel blob, an optional OTP blob and a sequence
 * number. mapify writes each present value under a fixed key and nests each blob as a sub-map with
 * Base64 data. demapify reads the same keys back through the private all-args constructor, so the
 * two methods must change together.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.core.misc.cronto.CrontoDeviceInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler.PlatformType;
import com.taldezo.iam.core.misc.util.vasco.VascoActivation2Challenge.VascoBlob;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.base.misc.util.Base64Util.encodeToString;
import static java.util.Optional.ofNullable;
import static lombok.AccessLevel.PRIVATE;

@AllArgsConstructor(access = PRIVATE)
@FieldDefaults(level = PRIVATE)
@Getter
@Setter
@EqualsAndHashCode
public final class VascoCrontoDeviceInfo implements CrontoDeviceInfo {
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String ACCOUNT_ID_KEY = "accountId";
    private static final String PLATFORM_KEY = "platform";
    private static final String SC_BLOB_KEY = "scBlob";
    private static final String OTP_BLOB_KEY = "otpBlob";
    private static final String SEQ_NUM_KEY = "seqNum";

    private static final String BLOP_DATA_KEY = "data";
    private static final String BLOB_APPL_KEY = "appl";
    private static final String BLOB_INDEX_KEY = "index";

    /**
     * The three final fields get no Lombok setter; only the blobs and the sequence number can be
     * assigned after construction.
     */
    final String deviceIdDuringActivation;
    final String accountId;

    final int platformCode;

    VascoBlob secureChannelBlob;
    /**
     * Starts empty rather than null, so mapify can map over it directly; secureChannelBlob and
     * sequenceNum may instead be null and are wrapped with ofNullable.
     */
    Optional<VascoBlob> otpBlob = Optional.empty();
    private Integer sequenceNum;

    /**
     * Constructor for a fresh activation: the blobs and the sequence number stay unset until they
     * are assigned through setters.
     */
    public VascoCrontoDeviceInfo(String deviceIdDuringActivation, String accountId, int platformCode) {
        this.deviceIdDuringActivation = deviceIdDuringActivation;
        this.accountId = accountId;
        this.platformCode = platformCode;
    }

    @Override
    public Optional<PlatformType> getPlatformType() {
        return VascoCrontoPlatformType.getPlatformTypeFromCode(platformCode);
    }

    @Override
    public VascoCrontoDeviceId getDeviceId() {
        // Without a sequence number the id is built from the account id alone; once one is set, it
        // is added to the id.
        if (sequenceNum == null) {
            return new VascoCrontoDeviceId(accountId);
        }

        return new VascoCrontoDeviceId(accountId, sequenceNum);
    }

    @Override
    public MapifiedValues mapify() {
        // A null blob and a null sequence number are left out of the map, so demapify finds those
        // keys missing and restores null or an empty Optional.
        return mapifiedValues()
                .put(DEVICE_ID_KEY, deviceIdDuringActivation)
                .put(ACCOUNT_ID_KEY, accountId)
                .put(PLATFORM_KEY, platformCode)
                .putIfPresent(SC_BLOB_KEY, ofNullable(secureChannelBlob).map(VascoCrontoDeviceInfo::mapifyBlob))
                .putIfPresent(OTP_BLOB_KEY, otpBlob.map(VascoCrontoDeviceInfo::mapifyBlob))
                .putIfPresent(SEQ_NUM_KEY, ofNullable(sequenceNum))
                .build();
    }

    private static MapifiedValues mapifyBlob(VascoBlob blob) {
        return mapifiedValues()
                .put(BLOP_DATA_KEY, encodeToString(blob.getDpData()))
                .put(BLOB_APPL_KEY, blob.getSerialAppl())
                .put(BLOB_INDEX_KEY, blob.getCryptoApplIndex())
                .build();
    }

    public static VascoCrontoDeviceInfo demapify(MapifiedValues values) {
        // Arguments follow field declaration order, which is the order Lombok gives the private
        // all-args constructor: device id, account id, platform code, secure-channel blob, OTP
        // blob, sequence number.
        return new VascoCrontoDeviceInfo(
                values.get(DEVICE_ID_KEY),
                values.get(ACCOUNT_ID_KEY),
                values.get(PLATFORM_KEY),
                values.demapifyOptional(SC_BLOB_KEY, VascoCrontoDeviceInfo::demapifyBlob).orElse(null),
                values.demapifyOptional(OTP_BLOB_KEY, VascoCrontoDeviceInfo::demapifyBlob),
                (Integer) values.getOptional(SEQ_NUM_KEY).orElse(null)
        );
    }

    private static VascoBlob demapifyBlob(MapifiedValues values) {
        return new VascoBlob(
                values.simpleValue(BLOP_DATA_KEY, Base64Util::decode),
                values.get(BLOB_APPL_KEY),
                values.get(BLOB_INDEX_KEY));
    }

}
