/*
 * Builds the XStream instance for the multi-command format. Its root "commands" element maps to
 * Commands, whose "command" children form that object's command list. Below that level the mapping
 * is the same as in the V1 provider: user_info, attribute keyed by id, tokenlist with a type
 * attribute, and token. The V1 AttributeConverter is reused, so attribute elements are parsed the
 * same way in both formats.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.v2;

import com.taldezo.iam.plugin.framework.infrastructure.xstream.XStreamHelper;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.Attribute;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.Command;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.Commands;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.TokenList;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.UserInformation;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XMLInfo;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.v1.XMLFileDigesterProviderV1;
import com.thoughtworks.xstream.XStream;

public class XMLFileDigesterProviderV2 {

    /**
     * Creates and configures a digester used to extract and convert xml information from a command xml file.
     *
     * @return the configured digester
     */
    public XStream createDigester() {

        // create a default configuration
        XStream xstream = XStreamHelper.createXStream(new Class[]{Attribute.class,
                Command.class,
                Commands.class,
                TokenList.class,
                UserInformation.class,
                XMLInfo.class});

        // version 2 specific
        xstream.alias("commands", Commands.class);
        // Implicit collection: the command elements sit directly under commands with no wrapping
        // element, and each one is appended to the commands field in document order.
        xstream.addImplicitCollection(Commands.class, "commands", Command.class);

        xstream.alias("command", Command.class);
        // Maps the id XML attribute onto Command's id field; the V2 importer relies on this value
        // to reject duplicate commands.
        xstream.aliasAttribute(Command.class, "id", "id");

        // Repeated user_info elements become the command's users list, whose size the V2 importer
        // sums to size its statistics.
        xstream.addImplicitCollection(Command.class, "users", UserInformation.class);

        xstream.alias("user_info", UserInformation.class);
        xstream.addImplicitMap(UserInformation.class, "attributes", Attribute.class, "id");

        xstream.addImplicitCollection(UserInformation.class, "tokenLists", TokenList.class);

        xstream.alias("attribute", Attribute.class);
        // Reusing the V1 converter keeps the xsi:nil and id handling identical in both formats.
        xstream.registerConverter(new XMLFileDigesterProviderV1.AttributeConverter());

        xstream.alias("tokenlist", TokenList.class);
        xstream.aliasAttribute(TokenList.class, "type", "type");
        xstream.addImplicitCollection(TokenList.class, "tokens", XMLInfo.class);

        xstream.alias("token", XMLInfo.class);
        xstream.addImplicitMap(XMLInfo.class, "attributes", Attribute.class, "id");

        return xstream;
    }
}
