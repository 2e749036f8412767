package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Optional;

/**
 * Abstract converter that does the mapping based on the attributes of a {@link Property}
 *
 * @param <T> the type of property that should be converted
 */
abstract class AbstractPropertyConverter<T extends Property> implements Converter {
    private static final String NAME_ATTR = "name";
    private static final String CONTEXT_ATTR = "context";
    private static final String ENVID_ATTR = "envid";
    private static final String VAR_ATTR = "var";

    @Override
    public final boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        return getPropertyClass().equals(type);
    }

    /**
     * Returns the type of property class that this property converter can convert
     */
    protected abstract Class<T> getPropertyClass();

    @Override
    public final void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        // The cast fails with a ClassCastException if XStream passes a type other than
        // getPropertyClass(). canConvert lets only that exact class through, so a subclass is
        // never routed here.
        final T property = getPropertyClass().cast(source);
        // The converter opens and closes its own node under tagName(), so the caller must not open
        // one for the property.
        writer.startNode(tagName());
        // The name is always written. The other three attributes are written only when present, so
        // unmarshal must treat them as optional.
        XStreamHelper.forcefullyWriteAttribute(writer, NAME_ATTR, property.getName());
        XStreamHelper.writeAttributeIfValueIsPresent(writer, ENVID_ATTR, property.getEnvId());
        XStreamHelper.writeAttributeIfValueIsPresent(writer, CONTEXT_ATTR, property.getContext());
        XStreamHelper.writeAttributeIfValueIsPresent(writer, VAR_ATTR, property.getVariable());

        // Runs while the node is still open. Attributes added here land on the same element, but
        // only if they come before any child node is started.
        marshalCustomAttributes(property, writer, context);
        writer.endNode();
    }

    /**
     * Method that should write all the custom attributes and inner nodes. Method is called
     * after the default attributes have been written and the current node is
     * still opened
     */
    protected abstract void marshalCustomAttributes(T property, HierarchicalStreamWriter writer, MarshallingContext context);

    /**
     * Creates a new instance of {@link T} with the specified default attributes
     */
    protected abstract T createNewProperty(String name, Optional<String> envid, Optional<String> context, Optional<String> variable);

    @Override
    public final Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        // Stops on a node whose name differs from tagName().
        XStreamHelper.ensureInNode(tagName(), reader);
        // The name is mandatory. The other attributes come back as empty Optionals when absent.
        String name = XStreamHelper.readMandatoryAttribute(reader, NAME_ATTR);
        Optional<String> envid = XStreamHelper.readOptionalAttribute(reader, ENVID_ATTR);
        Optional<String> context = XStreamHelper.readOptionalAttribute(reader, CONTEXT_ATTR);
        Optional<String> variable = XStreamHelper.readOptionalAttribute(reader, VAR_ATTR);

        // All attributes are read before unmarshalCustomAttributes moves down into child nodes.
        // After moving down, getAttribute would read the child's attributes instead.
        T property = createNewProperty(name, envid, context, variable);
        unmarshalCustomAttributes(property, reader, unmarshallingContext);
        return property;
    }

    /**
     * Returns the string of the tag associated with this property
     */
    protected abstract String tagName();

    /**
     * Method that should parse all the custom attributes and inner nodes. Method is called
     * after the default attributes have been parsed and the current node is
     * still opened
     */
    protected abstract void unmarshalCustomAttributes(T property, HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext);
}
