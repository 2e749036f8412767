/*
 * Turns a FlowVisualizationModel into a pretty-printed JSON graph with nodeData and linkData
 * arrays. It first gives every step in the whole nested tree an integer key, held in step2Id, so
 * that goto and dynamic-step-activation links can point at steps that appear later or deeper. It
 * then walks the steps in order, linking each one's exits to the next one's entry. The
 * NodesToConnect values passed back up let every branch of a selection flow into the following
 * step, and the top-level exits link to End. The id counter and step2Id are instance state shared
 * by all methods, so one instance numbers one graph.
 */
package com.taldezo.iam.plugin.configeditor.ui.flowviz;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * A stateful serializer class for {@link FlowVisualizationModel}. Converts the model
 * into the JSON format expected by the flow visualization UI.
 */
public final class FlowVisualizationModelSerializer {
    /**
     * incrementAndGet hands out 1 first, which leaves key 0 free for the Start node.
     */
    private final AtomicInteger idGenerator = new AtomicInteger();
    private final FlowVisualizationModel model;

    // Need to use identity instead of hashCode/equals to distinguish different steps
    // that might have the same properties.
    private final Map<FlowVisualizationModel.Step, NodeId> step2Id = new IdentityHashMap<>();

    public FlowVisualizationModelSerializer(FlowVisualizationModel model) {
        this.model = model;
    }

    /**
     * Produces the whole graph: Start with key 0, then the step nodes and their links, then an End
     * node keyed after every other node. Each exit of the flow is linked to End.
     */
    public String convertToJson() {
        ObjectMapper mapper = new ObjectMapper();
        final ObjectNode root = mapper.createObjectNode();
        root.put("title", this.model.title());
        root.put("environment", environmentIdentifier());
        root.put("context", contextIdentifier());
        // Class name of the graph model that the UI reads this JSON as.
        root.put("class", "go.GraphLinksModel");

        final ArrayNode nodeDataArray = root.putArray("nodeData");
        final ArrayNode linkDataArray = root.putArray("linkData");

        List<FlowVisualizationModel.Step> steps = this.model.flow().steps();

        // Start node
        NodeId startNodeId = new NodeId(0);
        // Start is keyed 0 directly rather than through createId, so no step can collide with it.
        var startNode = createNode(startNodeId, "Start", "start", mapper);
        nodeDataArray.add(startNode);

        final NodesToConnect nodesToConnect;
        // With no steps, Start is both entry and only exit, so the graph is just Start linked to
        // End.
        if (steps.isEmpty()) {
            nodesToConnect = new NodesToConnect(startNodeId, List.of(startNodeId));
        } else {
            nodesToConnect = createStepNodes(steps, mapper, nodeDataArray, linkDataArray);

            // Link start node with the first of the step nodes
            linkDataArray.add(createSimpleLink(startNodeId, nodesToConnect.in, mapper));
        }

        // End node and links
        NodeId endNodeId = createId();
        // End is created after all step and option nodes, so it gets the highest key. With three
        // plain steps keyed 1 to 3, End is 4.
        var endNode = createNode(endNodeId, "End", "end", mapper);
        nodeDataArray.add(endNode);
        // A flow whose last step is a selection with two options has two exits, so End receives
        // two links.
        nodesToConnect.out.stream()
                .map(id -> createSimpleLink(id, endNodeId, mapper))
                .forEach(linkDataArray::add);

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root);
        } catch (JsonProcessingException e) {
            // Wraps Jackson's checked exception so callers only see the domain FailureException.
            throw new FailureException(e);
        }
    }

    private String environmentIdentifier() {
        // An environment without an identifier is reported as "common".
        return this.model.environment().getIdentifier().orElse("common");
    }

    private String contextIdentifier() {
        // The default context is written as "default" instead of its own identifier.
        return this.model.context().isDefaultContext() ? "default" : this.model.context().getIdentifier();
    }

    /**
     * Assigns keys in pre-order, with a selection's option steps numbered before the steps that
     * follow it. For example, steps A, Sel(option [B]), C give A=1, Sel=2, B=3, C=4. Option and
     * fallback nodes get their keys later, during node creation.
     */
    private void extractStepNodeIds(List<FlowVisualizationModel.Step> steps) {
        for (FlowVisualizationModel.Step step: steps) {
            // createStepNodes calls this again for every nested flow, so steps already keyed from
            // the top-level pass keep their key.
            if (!this.step2Id.containsKey(step)) {
                this.step2Id.put(step, createId());
            }

            if (step instanceof FlowVisualizationModel.SelectionStep selectionStep) {
                for (FlowVisualizationModel.SelectionOption option: selectionStep.getOptions()) {
                    extractStepNodeIds(option.getFlow().steps());
                }

                if (selectionStep.getFallback().isPresent()) {
                    extractStepNodeIds(selectionStep.getFallback().orElseThrow().steps());
                }
            }
        }
    }

    /**
     * Expects a non-empty list; both callers check for emptiness first. It returns the first
     * step's entry and the last step's exits.
     */
    private NodesToConnect createStepNodes(List<FlowVisualizationModel.Step> steps, ObjectMapper mapper,
                                           ArrayNode nodeDataArray, ArrayNode linkDataArray) {
        // First, collect/create all node ids viz. node keys in the json model.
        extractStepNodeIds(steps);

        // Second, create valid nodes with links.
        NodesToConnect nodesToConnect = null;
        NodesToConnect first = null;
        NodesToConnect prev = null;

        for (FlowVisualizationModel.Step step: steps) {
            if (step instanceof FlowVisualizationModel.SelectionStep) {
                nodesToConnect = createSelectionNode((FlowVisualizationModel.SelectionStep) step,
                        mapper, nodeDataArray, linkDataArray);
            } else {
                nodesToConnect = createStepNode(step, mapper, nodeDataArray);
            }

            // Keeps the first step's result so its entry becomes the entry of the whole list.
            if (first == null) {
                first = nodesToConnect;
            }
            // Links every exit of the previous step to this step's entry. After a selection with
            // two options, that gives two links into this step.
            if (prev != null) {
                NodeId in = nodesToConnect.in;
                prev.out.stream()
                        .map(id -> createSimpleLink(id, in, mapper))
                        .forEach(linkDataArray::add);
            }

            prev = nodesToConnect;
        }

        // Third, create valid links according to the declared goto/DSA targets.
        if (first != null && nodesToConnect.out() != null) {
            // Runs after this list's nodes exist. Targets are looked up by stepId among every
            // keyed step, so a target may sit in another branch or an outer flow. An unknown
            // target makes nodeId throw.
            for (FlowVisualizationModel.Step step: steps) {
                step.getGotoTargets().stream()
                        .map(target -> createGotoLink(step2Id.get(step), nodeId(target), mapper))
                        .forEach(linkDataArray::add);
                step.getDynamicStepActivations().stream()
                        .map(activation -> createDsaLink(step2Id.get(step), nodeId(activation), mapper))
                        .forEach(linkDataArray::add);
            }

            return new NodesToConnect(first.in, nodesToConnect.out);
        }

        // Only reached when the list is empty.
        throw new FailureException("Failed to create step nodes.");
    }

    /**
     * Optional attributes (stepId, conditions, non-empty tags) are written only when present, and
     * requiresActivation only when true, while interactive is always written. The node is both its
     * own entry and its sole exit.
     */
    private NodesToConnect createStepNode(FlowVisualizationModel.Step step,
                                          ObjectMapper mapper,
                                          ArrayNode nodeDataArray) {
        NodeId id = step2Id.get(step);
        var node = createNode(id, step.getStepName(),
                step instanceof FlowVisualizationModel.SelectionStep ? "selection" : "step",
                mapper);
        step.getStepId().ifPresent(stepId -> node.put("stepId", stepId));
        step.getPreCondition().ifPresent(condition -> node.put("preCondition", condition));
        step.getSkipCondition().ifPresent(condition -> node.put("skipCondition", condition));
        if (!step.getTagsOnSuccess().isEmpty()) {
            final ArrayNode arrayNode = node.putArray("tagsOnSuccess");
            step.getTagsOnSuccess().forEach(arrayNode::add);
        }
        node.put("interactive", step.isInteractive());
        if (step.isRequiresActivation()) {
            node.put("requiresActivation", true);
        }
        nodeDataArray.add(node);
        return new NodesToConnect(id, List.of(id));
    }

    /**
     * outIds gathers the exits of every option branch in order, then of the fallback, and these
     * become the selection's exits for the next step to link from.
     */
    private NodesToConnect createSelectionNode(FlowVisualizationModel.SelectionStep selectionStep,
                                               ObjectMapper mapper,
                                               ArrayNode nodeDataArray, ArrayNode linkDataArray) {
        var selectionNode = createStepNode(selectionStep, mapper, nodeDataArray);

        List<NodeId> outIds = new ArrayList<>();
        for (FlowVisualizationModel.SelectionOption option: selectionStep.getOptions()) {
            createSelectionOptionFlow(option, selectionNode, mapper, outIds, nodeDataArray, linkDataArray);
        }
        if (selectionStep.getFallback().isPresent()) {
            createSelectionFallbackFlow(selectionStep, selectionNode, mapper, outIds, nodeDataArray, linkDataArray);
        }

        return new NodesToConnect(selectionNode.in, outIds);
    }

    private void createSelectionOptionFlow(FlowVisualizationModel.SelectionOption option,
                                           NodesToConnect selectionNode,
                                           ObjectMapper mapper,
                                           List<NodeId> outIds,
                                           ArrayNode nodeDataArray,
                                           ArrayNode linkDataArray) {
        // Option nodes are not steps, so their keys come straight from the counter rather than
        // from step2Id.
        NodeId optionId = createId();
        var optionNode = createNode(optionId, option.getName(), "selectionOption", mapper);
        option.getCondition().ifPresent(condition -> optionNode.put("condition", condition));
        nodeDataArray.add(optionNode);

        linkDataArray.add(createSimpleLink(selectionNode.in, optionId, mapper));

        createSubflow(optionId, option.getFlow(), mapper, nodeDataArray, linkDataArray, outIds);
    }

    /**
     * Drawn like an option, with category selectionOption and the fixed title "Fallback", but it
     * never carries a condition.
     */
    private void createSelectionFallbackFlow(FlowVisualizationModel.SelectionStep selectionStep,
                                             NodesToConnect selectionNode,
                                             ObjectMapper mapper,
                                             List<NodeId> outIds,
                                             ArrayNode nodeDataArray,
                                             ArrayNode linkDataArray) {
        NodeId fallbackId = createId();
        var node = createNode(fallbackId, "Fallback", "selectionOption", mapper);
        nodeDataArray.add(node);
        linkDataArray.add(createSimpleLink(selectionNode.in, fallbackId, mapper));

        createSubflow(fallbackId, selectionStep.getFallback().orElseThrow(),
                mapper, nodeDataArray, linkDataArray, outIds);
    }

    /**
     * The option node links to the subflow's first step, and the subflow's exits become exits of
     * the whole selection. With an empty subflow the option node itself is an exit.
     */
    private void createSubflow(NodeId optionId,
                               FlowVisualizationModel.Flow flow,
                               ObjectMapper mapper,
                               ArrayNode nodeDataArray,
                               ArrayNode linkDataArray,
                               List<NodeId> outIds) {
        if (flow.steps().isEmpty()) {
            outIds.add(optionId);
            return;
        }
        // Recurses into the branch's steps, which may themselves contain selections, and adds all
        // of the branch's exits to the selection's exits.
        NodesToConnect nodesToConnect = createStepNodes(flow.steps(), mapper, nodeDataArray, linkDataArray);
        outIds.addAll(nodesToConnect.out);
        linkDataArray.add(createSimpleLink(optionId, nodesToConnect.in, mapper));
    }

    /**
     * A link without a category, used for ordinary sequence edges.
     */
    private static ObjectNode createSimpleLink(NodeId from, NodeId to, ObjectMapper mapper) {
        return createLink(from, to, mapper, Map.of());
    }

    private static ObjectNode createGotoLink(NodeId from, NodeId to, ObjectMapper mapper) {
        return createLink(from, to, mapper, Map.of("category", "goto"));
    }

    private static ObjectNode createDsaLink(NodeId from, NodeId to, ObjectMapper mapper) {
        return createLink(from, to, mapper, Map.of("category", "dsa"));
    }

    /**
     * Each meta entry becomes an extra text field on the link, for example category "goto" or
     * "dsa".
     */
    private static ObjectNode createLink(NodeId from, NodeId to, ObjectMapper mapper, Map<String, String> meta) {
        final ObjectNode link = mapper.createObjectNode();
        link.put("from", from.value());
        link.put("to", to.value());
        link.setAll(meta.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, e -> new TextNode(e.getValue()))
        ));
        return link;
    }

    private static ObjectNode createNode(NodeId key, String title, String category, ObjectMapper mapper) {
        return createNode(key, title, category, mapper, Map.of());
    }

    /**
     * Each meta entry becomes an extra text field on the node beside key, title and category.
     */
    private static ObjectNode createNode(NodeId key, String title, String category,
                                         ObjectMapper mapper, Map<String, String> meta) {
        final ObjectNode node = mapper.createObjectNode();
        node.put("key", key.value());
        node.put("title", title);
        node.put("category", category);
        node.setAll(meta.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, e -> new TextNode(e.getValue()))
        ));
        return node;
    }

    /**
     * Scans every keyed step for the given stepId. If several steps share that stepId, the first
     * one met in the map's iteration order wins. No match throws a FailureException listing the
     * known ids.
     */
    private NodeId nodeId(String stepId) {
        return step2Id.entrySet().stream()
            .filter(e -> e.getKey().getStepId().map(id -> id.equals(stepId)).orElse(false))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElseThrow(() -> new FailureException("Unknown Step ID: " + stepId
                    + " - available Step IDs: " + availableStepIdsAsString()));
    }

    /**
     * Lists only steps that declare a stepId, joined with ", ".
     */
    private String availableStepIdsAsString() {
        return step2Id.keySet().stream()
            .map(FlowVisualizationModel.Step::getStepId)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.joining(", "));
    }

    /**
     * in is the node that receives a link from the preceding step; out holds the nodes whose links
     * go on to the following step.
     */
    private record NodesToConnect(NodeId in, List<NodeId> out) { }

    private NodeId createId() {
        return new NodeId(idGenerator.incrementAndGet());
    }

    private record NodeId(int value) { }
}
