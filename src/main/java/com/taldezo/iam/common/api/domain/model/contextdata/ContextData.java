package com.taldezo.iam.common.api.domain.model.contextdata;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Container for context data items.
 * <p>
 * This class can be used as model in the user interface.
 * <p>
 * Context data items can be serialized and deserialized to maintain state across several requests.
 */
public interface ContextData {
    /**
     * Retrieves the context data item with the given key.
     * 
     * @param key
     *            the name / key of the context data item
     * @return an instance of {@link ContextDataItem} containing a key and value, if a context data item with this key exists in the context data, else
     *         empty.
     */
    <T> Optional<ContextDataItem<T>> find(String key);

    /**
     * Returns the set of context data items.
     * 
     * @return the set of context data items.
     */
    Set<ContextDataItem<?>> getItems();

    /**
     *
     * @return Returns the number of items in this context.
     */
    int numberOfItems();

    /**
     *
     * @return Returns this context as a map from the key of each item to its value.
     */
    Map<String, Object> asKeyValueMap();

    /**
     * Filters the items of this context using the passed predicate.
     *
     * @param predicate
     *            the predicate to filter the items.
     * @return The filtered context.
     */
    ContextData filter(Predicate<ContextDataItem<?>> predicate);

    /**
     * Merge this context data with another one.
     *
     * @param contextData
     *            context data to be merged with this context data.
     * @return Returns the result of the merge of this context data with the context data passed.
     */
    ContextData mergeWith(ContextData contextData);

    /**
     * Adds the passed item to the items of the context.
     *
     * @param contextData
     *            item to be added to the context.
     * @return new ContextData with the passed item added to the items.
     */
    ContextData withItem(ContextDataItem<?> contextData);

    /**
     * Removes the item with provided key from the items of this context.
     *
     * @param key
     *            of the item to be removed.
     * @return the resulting context.
     */
    ContextData withoutItem(String key);

}
