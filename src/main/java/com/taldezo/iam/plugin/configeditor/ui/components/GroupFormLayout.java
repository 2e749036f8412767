package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.configeditor.session.PropertyGroupsCache;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Layout for form groups.
 *
 */
public class GroupFormLayout extends CustomComponent {

    /** The root layout for the custom component **/
    private VerticalLayout mainLayout;

    /** The layout handling the groups **/
    private VerticalLayout groupLayout;

    /** The foldable groups of properties that are in config model **/
    private final Map<String, FoldBox> propertyGroups = new HashMap<>();

    /**
     * Constructor.
     *
     * @param suitableForContexts whether the form layout uses the context style
     */
    public GroupFormLayout(boolean suitableForContexts) {
        initializeLayoutComposition(suitableForContexts);
        mainLayout.setSizeFull();
    }

    /**
     * Create a group based of the property id
     *
     * @param pc
     *            the configuration
     * @param propertyId
     *            the property id
     * @param groupIdentifier
     *            the group identifier of the group to be created
     * @param component
     *            the property component
     */
    public void createClosedGroupWithComponent(MutablePluginConfiguration pc, Object propertyId, String groupIdentifier, Component component) {
        FoldBox foldBox = new FoldBox(pc, propertyId, component, groupIdentifier, propertyGroups.size());
        addFoldBoxToLayout(groupIdentifier, foldBox);
    }

    /**
     * Returns the layout position for a box that addFoldBoxToLayout has already put into the map
     * but not yet into groupLayout. Example: boxes with orders 0 and 2 are shown and one with
     * order 1 arrives; the sorted list is [0, 1, 2], so it goes to index 1.
     */
    private int getInsertionIndex(FoldBox foldBox) {

        List<FoldBox> sortedFoldBoxes = new ArrayList<>(propertyGroups.values());

        // groups without an explicit order are appended at the end
        if (foldBox.getOrderId() == Integer.MAX_VALUE) {
            // The new box is already counted in the map, so size minus one equals the number of
            // boxes already in groupLayout, which is the end position.
            return (sortedFoldBoxes.size() - 1);
        }

        // HashMap values come in no defined order; sorting by order id turns the list position
        // into the layout position.
        sortFoldBoxes(sortedFoldBoxes);
        return sortedFoldBoxes.indexOf(foldBox);
    }

    private void sortFoldBoxes(List<FoldBox> sortableFoldBoxes) {
        sortableFoldBoxes.sort(new FoldBoxesSorter());
    }

    private void initializeLayoutComposition(boolean suitableForContexts) {
        mainLayout = new VerticalLayout();
        mainLayout.setSpacing(false);
        mainLayout.setMargin(false);

        groupLayout = new VerticalLayout();
        groupLayout.setSpacing(false);
        groupLayout.setMargin(false);
        mainLayout.addComponent(groupLayout);

        mainLayout.addStyleName(suitableForContexts ? "group-form-context" : "group-form");

        setCompositionRoot(mainLayout);
    }

    /**
     * Check if the form layout contains the group identifier
     *
     * @param groupIdentifier
     *            the group identifier of the group to be checked
     * @return true if the form layout has the group identifier, false otherwise
     */
    public boolean hasGroup(String groupIdentifier) {
        return propertyGroups.containsKey(groupIdentifier);
    }

    /**
     * Remove empty groups from the form layout
     */
    public void removeEmptyGroups() {
        // Removing through the iterator avoids a ConcurrentModificationException. The map entry
        // and the layout component are removed together so both stay in step.
        Iterator<Map.Entry<String, FoldBox>> iterator = propertyGroups.entrySet().iterator();
        while (iterator.hasNext()) {
            FoldBox foldBox = iterator.next().getValue();
            if (foldBox.isEmpty()) {
                iterator.remove();
                groupLayout.removeComponent(foldBox);
            }
        }
    }

    /**
     * Add a property to the specified group
     *
     * @param propertyId
     *            the property id of the component to be added
     * @param groupIdentifier
     *            the group identifier of the group to add the component to
     * @param component
     *            the component to be added
     */
    public void addComponentToGroup(Object propertyId, String groupIdentifier, Component component) {
        // The group must already exist. For an unknown identifier get returns null and this call
        // throws a NullPointerException.
        propertyGroups.get(groupIdentifier).addComponentToFoldBox(propertyId, component);
    }


    /**
     * Returns the live map, so changes made by callers also change which groups this layout knows
     * about.
     */
    public Map<String, FoldBox> getPropertyGroups() {
        return propertyGroups;
    }

    /**
     * Create all the groups
     *
     * @param pc
     *            the configuration
     * @param groups
     *            the groups annotation containing the sequence of groups
     */
    public void createEmptyGroups(MutablePluginConfiguration pc, Groups groups) {
        String[] groupSequence = groups.groupSequence();
        // Set.of throws IllegalArgumentException if openGroups names a group twice.
        Set<String> openGroups = Set.of(groups.openGroups());

        // Sequence groups are created first, closed, with order ids 0..n-1, so opening them below
        // only toggles existing boxes.
        createClosedGroupsBasedOnSequence(pc, groupSequence);

        // Open groups missing from the sequence come after it. distinct drops groups that appear
        // in both lists.
        List<String> groupIds = Stream.concat(Stream.of(groupSequence), openGroups.stream())
                .distinct()
                .collect(Collectors.toList());

        for (String groupId : groupIds) {
            String foldboxId = FoldBox.identifierOf(pc, groupId);

            // A state stored in the session cache wins, and openGroups decides only when the cache
            // has none. A group listed only in openGroups is never created if the cache holds it
            // as closed.
            if (PropertyGroupsCache.get().isOpen(foldboxId).orElse(openGroups.contains(groupId))) {
                setGroupOpen(pc, groupId);
            }
        }
    }

    /**
     * Open the specified group
     *
     * @param pc
     *            the configuration
     * @param groupIdentifier
     *            the group identifier of the group to be opened
     */
    public void setGroupOpen(MutablePluginConfiguration pc, String groupIdentifier) {
        // Unknown groups are created open at order propertyGroups.size(), after all existing ones.
        // With three sequence groups the new box gets order 3.
        if (propertyGroups.containsKey(groupIdentifier)) {
            propertyGroups.get(groupIdentifier).setFoldBoxOpen();
        } else {
            createEmptyFoldBox(pc, groupIdentifier, propertyGroups.size(), true);
        }
    }

    private void createClosedGroupsBasedOnSequence(MutablePluginConfiguration pc, String[] groupSequence) {
        for (int i = 0; i < groupSequence.length; i++) {
            String groupIdentifier = groupSequence[i];
            createEmptyFoldBox(pc, groupIdentifier, i, false);
        }
    }

    private void createEmptyFoldBox(MutablePluginConfiguration pc, String groupIdentifier, int order, boolean isOpen) {
        FoldBox foldBox = new FoldBox(pc, groupIdentifier, order, isOpen);
        addFoldBoxToLayout(groupIdentifier, foldBox);
    }

    private void addFoldBoxToLayout(String groupIdentifier, FoldBox foldBox) {
        // The put must come first: getInsertionIndex looks the box up among the map's values, and
        // without it indexOf would return -1.
        propertyGroups.put(groupIdentifier, foldBox);

        // Add group in order according to group sequence
        int insertIndex = getInsertionIndex(foldBox);
        groupLayout.addComponent(foldBox, insertIndex);
    }

    /**
     * Becomes false again if removeEmptyGroups removes every group.
     */
    public boolean isGroupsInitiated() {
        return !propertyGroups.isEmpty();
    }

    /**
     * Sorts fold boxes by their order id
     *
     */
    private static final class FoldBoxesSorter implements Comparator<FoldBox> {

        @Override
        public int compare(FoldBox o1, FoldBox o2) {
            // The subtraction cannot overflow while order ids are non-negative; 0 -
            // Integer.MAX_VALUE is -2147483647.
            return o1.getOrderId() - o2.getOrderId();
        }
    }
}
