/*
 * Builds an XStream instance that reads one command XML document into the importer's model
 * objects. The root "command" element becomes a Command with its "id" attribute, and its repeated
 * "user_info" children become its users. Each user holds "attribute" elements keyed by their id
 * and "tokenlist" elements, which hold "token" elements with keyed attributes of their own. The
 * nested converter builds Attribute objects from the element itself and supports reading only.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.v1;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.framework.infrastructure.xstream.XStreamHelper;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.Attribute;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.Command;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.TokenList;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.UserInformation;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XMLInfo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Optional;

public final class XMLFileDigesterProviderV1 {

    /**
     * Creates and configures a digester used to extract and convert xml information from a command xml file.
     *
     * @return the configured digester
     */
    public XStream createDigester() {
        // create a default configuration
        XStream xstream = XStreamHelper.createXStream(new Class[]{
                Attribute.class,
                Command.class,
                TokenList.class,
                UserInformation.class,
                XMLInfo.class});

        xstream.alias("command", Command.class);
        xstream.aliasAttribute(Command.class, "id", "id");
        // Implicit collection: the user_info elements sit directly under command with no wrapping
        // element, and each one is appended to the users field.
        xstream.addImplicitCollection(Command.class, "users", UserInformation.class);

        xstream.alias("user_info", UserInformation.class);
        // Implicit map keyed by the Attribute's id field, so an attribute element with id "mail"
        // is stored in the attributes map under the key "mail".
        xstream.addImplicitMap(UserInformation.class, "attributes", Attribute.class, "id");
        xstream.addImplicitCollection(UserInformation.class, "tokenLists", TokenList.class);

        xstream.alias("attribute", Attribute.class);
        // Without this converter XStream would build Attribute by reflection and could not combine
        // the id attribute, the text content and the xsi:nil flag into one object.
        xstream.registerConverter(new AttributeConverter());

        xstream.alias("tokenlist", TokenList.class);
        xstream.aliasAttribute(TokenList.class, "type", "type");
        xstream.addImplicitCollection(TokenList.class, "tokens", XMLInfo.class);

        xstream.alias("token", XMLInfo.class);
        xstream.addImplicitMap(XMLInfo.class, "attributes", Attribute.class, "id");

        return xstream;
    }

    /**
     * Is used to convert the xml attribute into a Java object.
     */
    public static final class AttributeConverter implements Converter {

        @Override
        public boolean canConvert(Class type) {
            // Exact class match, so subclasses of Attribute are not handled by this converter.
            return type.equals(Attribute.class);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            // Writing objects back to XML is not supported, and any marshal call fails with this
            // exception.
            throw new FailureException("marshalling is not needed");
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // A missing xsi:nil gives false; otherwise Boolean.parseBoolean is used, so only
            // "true" in any letter case gives true, and xsi:nil="1" gives false.
            final boolean nil = Optional.ofNullable(reader.getAttribute("xsi:nil"))
                    .map(Boolean::parseBoolean)
                    .orElse(false);

            // The id is null when the element has no id attribute; getValue returns the element's
            // text content.
            return new Attribute(reader.getAttribute("id"), reader.getValue(), nil);
        }
    }
}
