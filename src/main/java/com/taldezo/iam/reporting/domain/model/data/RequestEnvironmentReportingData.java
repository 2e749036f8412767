/*
 * Immutable record of the request's channel, engine, user agent, and the authentee and representer
 * identifiers. It is created only through a builder that takes channel and engine first.
 */
package com.taldezo.iam.reporting.domain.model.data;

import com.taldezo.iam.reporting.api.domain.model.data.AuthenteeType;
import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.taldezo.iam.reporting.api.domain.model.data.Engine;

import lombok.Builder;
import lombok.Value;

/**
 * The data of the request that a reported event happened in: how it came in and who made it.
 */
@Value
@Builder(builderMethodName = "")
public class RequestEnvironmentReportingData {
    Channel channel;
    Engine engine;
    String userAgent;
    AuthenteeType authenteeType;
    String authenteeId;
    String authenteeProvidedId;
    String representerId;

    /**
     * The empty builderMethodName stops Lombok from generating the usual static builder(), so
     * callers start here with channel and engine; the other fields stay null unless a builder call
     * sets them.
     */
    public static RequestEnvironmentReportingDataBuilder builder(Channel channel, Engine engine) {
        return new RequestEnvironmentReportingDataBuilder().channel(channel).engine(engine);
    }
}
