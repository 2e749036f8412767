/*
 * Serves as the TinyRadius-backed factory behind InternalRadiusServerContext: it creates attribute
 * wrappers, decodes incoming datagrams into packets and starts access accept, challenge or reject
 * responses. The objects it returns are this package's wrapper classes, and the packet methods
 * cast their argument back to TinyRadiusServerPacket, so only such packets, like those returned by
 * parse, can be passed in. The two named-value functions convert between attribute value names and
 * numbers through AttributeValueUtil.NAMED_VALUE_MAPS, keyed by attribute type.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context.InternalRadiusServerContext;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttributeCreationInfo;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerException;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerPacket;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.NameValueResolved;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

/**
 * Creates the attributes of the Radius variant
 */
public final class TinyRadiusServerInternalContext implements InternalRadiusServerContext {

    public TinyRadiusServerInternalContext() {
    }

    @Override
    public void initialize() {
        // Passes on to the initializer, which loads the default dictionary and rethrows any
        // failure to the caller.
        TinyRadiusServerInitializer.initialize();
    }

    @Override
    public IamRadiusServerAttribute createFortinetGroupnameAttribute(String value) {
        // 12356: Fortinet vendor id
        VendorSpecificAttribute attribute = new VendorSpecificAttribute(12356);
        // The container holds a single sub-attribute of type 1 built from the string value, and
        // that sub-attribute carries the same vendor id as its container.
        RadiusAttribute child = new RadiusAttribute(1, AttributeValueUtil.bytesFromStringOrHex(value));
        child.setVendorId(12356);
        attribute.addSubAttribute(child);
        return new TinyRadiusServerAttribute("Fortinet-Group-Name", attribute);
    }

    @Override
    public IamRadiusServerAttribute createReplyMessageAttribute(String value) {
        RadiusAttribute attribute = new RadiusAttribute(18, AttributeValueUtil.bytesFromStringOrHex(value));
        return new TinyRadiusServerAttribute("Reply-Message", attribute);
    }

    @Override
    public IamRadiusServerAttribute createSsoAttribute(String name, String ssoValue) {
        // Only the names Class and Filter-Id are mapped, to types 25 and 11. Names are compared
        // case-sensitively, and any other name throws IllegalStateException.
        if("Class".equals(name)) {
            RadiusAttribute attribute = new RadiusAttribute(25, AttributeValueUtil.bytesFromStringOrHex(ssoValue));
            return new TinyRadiusServerAttribute("Class", attribute);
        } else if("Filter-Id".equals(name)) {
            RadiusAttribute attribute = new RadiusAttribute(11, AttributeValueUtil.bytesFromStringOrHex(ssoValue));
            return new TinyRadiusServerAttribute("Filter-Id", attribute);
        }
        throw new IllegalStateException("Unexpected sso attribute: " + name);
    }

    @Override
    public IamRadiusServerAttribute createRadiusAttribute(IamRadiusServerAttributeCreationInfo info) {
        // The attribute gets only a type here; its data is meant to be set later through
        // value(Object) on the returned wrapper.
        RadiusAttribute attribute = new RadiusAttribute();
        attribute.setAttributeType(info.type());
        return new TinyRadiusServerAttribute(info.name(), attribute);
    }

    @Override
    public IamRadiusServerPacket parse(DatagramPacket packet, String sharedSecret, Charset charsetForPassword, boolean enforceMessageAuthenticator) throws IamRadiusServerException {
        // Both the library's RadiusException and IOException are wrapped in
        // IamRadiusServerException, so callers handle a single exception type.
        try (ByteArrayInputStream in = new ByteArrayInputStream(packet.getData())) {
            return new TinyRadiusServerPacket(TinyRadiusPacketDecoder.decodeRequestPacket(in, sharedSecret, charsetForPassword, enforceMessageAuthenticator));
        } catch (RadiusException | IOException e) {
            throw new IamRadiusServerException(e);
        }
    }

    @Override
    public IamRadiusServerAttribute createProxyStateAttribute(byte[] value) {
        // The given bytes become the attribute data directly, without the string conversion the
        // other factories apply.
        RadiusAttribute attribute = new RadiusAttribute(33, value);
        return new TinyRadiusServerAttribute("Proxy-State", attribute);
    }

    @Override
    public IamRadiusServerResponse initAccessAcceptResponse(String username) {
        return new TinyRadiusServerAccessAcceptResponse(username);
    }

    @Override
    public IamRadiusServerResponse initAccessChallengeResponse(byte[] stateBytes) {
        return new TinyRadiusServerAccessChallengeResponse(stateBytes);
    }

    @Override
    public IamRadiusServerResponse initAccessRejectResponse() {
        return new TinyRadiusServerAccessRejectResponse();
    }


    @Override
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public boolean isAccessRequest(IamRadiusServerPacket packet) {
        // A packet from another IamRadiusServerPacket implementation fails with ClassCastException
        // rather than returning false.
        return ((TinyRadiusServerPacket)packet).packet().getPacketType() == RadiusPacket.ACCESS_REQUEST;
    }

    @Override
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public IamRadiusServerAccessRequest toAccessRequest(IamRadiusServerPacket packet) {
        // A packet that is not an access request is rejected with IllegalStateException before the
        // request wrapper is built around it.
        Preconditions.checkState(isAccessRequest(packet), "Expected an AccessRequest!");
        return new TinyRadiusServerAccessRequest(((TinyRadiusServerPacket)packet).packet());
    }

    @Override
    public Function<String, NameValueResolved> toNamedValue(IamRadiusServerAttributeCreationInfo info) {
        // The map is looked up each time the returned function is applied. So a missing map for
        // the attribute type surfaces as IllegalStateException on first use, not when the function
        // is created, and an unknown name gives a resolved result holding an empty Optional.
        return name -> {
            Map<String, Long> namedValueMap = Optional.ofNullable(AttributeValueUtil.NAMED_VALUE_MAPS.get(info.type())).orElseThrow(() -> new IllegalStateException("no named value map found for '" + info.name() + "'"));

            return NameValueResolved.resolved(Optional.ofNullable(namedValueMap.get(name)));
        };
    }

    @Override
    public Function<Long, String> toNameFromValue(IamRadiusServerAttributeCreationInfo info) {
        return value -> {
            Map<String, Long> namedValueMap = Optional.ofNullable(AttributeValueUtil.NAMED_VALUE_MAPS.get(info.type())).orElseThrow(() -> new IllegalStateException("no named value map found for '" + info.name() + "'"));
            // Scans the entries for the first number equal to the given Long. If two names share a
            // number, the result follows the map's iteration order, and no match throws
            // IllegalStateException quoting the value.
            return namedValueMap.entrySet()
                                .stream()
                                .filter(e -> e.getValue().equals(value))
                                .findFirst()
                                .map(Map.Entry::getKey)
                                .orElseThrow(() -> new IllegalStateException("Could not find name for value " + LogUtil.quote(value) + " of attribute " + info.name()));
        };
    }
}
