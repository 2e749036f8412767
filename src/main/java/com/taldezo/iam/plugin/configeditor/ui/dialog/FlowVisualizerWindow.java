/*
 * Builds a full-screen modal window that shows a flow graph drawn in the browser by client-side
 * JavaScript functions, next to a side panel of step properties. The constructor serializes the
 * model to JSON and calls visualizeFlow with the orientation stored for the model's id in the
 * session's FlowVisualizationCache, or horizontal when none is stored. The download and zoom
 * buttons only run a named client function. The two orientation buttons also write the chosen
 * orientation back to the cache under the same id, so the next window for that model opens with
 * it. The info panel holds labels with fixed element ids and a "-" placeholder value, and nothing
 * in this class changes them after construction.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.configeditor.session.ConfigEditorSessionAccessor;
import com.taldezo.iam.plugin.configeditor.session.FlowVisualizationCache;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationModel;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationModelSerializer;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationState;
import com.taldezo.iam.plugin.configeditor.util.FontAwesomeExtended;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.vaadin.server.Page;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

public class FlowVisualizerWindow extends Window {

    /**
     * Kept so the orientation listeners can key the session state by model.id() after
     * construction.
     */
    private final FlowVisualizationModel model;

    public FlowVisualizerWindow(final FlowVisualizationModel model) {
        this.model = model;
        setWidth(100, Unit.PERCENTAGE);
        setHeight(100, Unit.PERCENTAGE);
        // An environment without an identifier shows as "common", and the default context shows as
        // "default", e.g. "Login (environment: common - context: default)".
        setCaption("%s (environment: %s - context: %s)"
                .formatted(model.title(), environmentIdentifier(model), contextIdentifier(model)));
        setResizable(false);
        setModal(true);
        setClosable(true);
        setDraggable(false);
        setContent(buildLayout());
        setId("flowVisualizerWindow");
        addStyleName("flow-visualizer-window");

        // Runs through Page.getCurrent(), so the window must be built while a Vaadin request is
        // being handled. The JSON goes in unquoted as an object literal and the orientation in
        // single quotes, e.g. visualizeFlow({...}, 'HORIZONTAL').
        final FlowVisualizationModelSerializer serializer = new FlowVisualizationModelSerializer(model);
        executeJavaScript("visualizeFlow(%s, '%s')".formatted(serializer.convertToJson(), getFlowOrientation(model)));
    }

    /**
     * The flow area is placed with its right edge 28em in from the right, which matches the 28em
     * width infoLayout gives the info panel pinned at right: 0.
     */
    private Component buildLayout() {
        final AbsoluteLayout layout = new AbsoluteLayout();
        layout.addStyleName("flow-visualizer");
        layout.setSizeFull();

        final AbsoluteLayout flowLayout = flowLayout();
        final VerticalLayout infoLayout = infoLayout();
        layout.addComponent(flowLayout, "right: 28em;");
        layout.addComponent(infoLayout, "right: 0;");
        return layout;
    }

    private AbsoluteLayout flowLayout() {
        final AbsoluteLayout flowLayout = new AbsoluteLayout();
        flowLayout.setSizeFull();

        final VerticalLayout graphContainer = new VerticalLayout();
        graphContainer.setId("flowVisualizerLayout");
        graphContainer.setMargin(false);
        graphContainer.setSizeFull();
        // The control bar floats 3em from the bottom-right corner of the graph area, and z-index
        // 1000 keeps it above the graph container added after it.
        flowLayout.addComponent(controlLayout(), "right: 3em; bottom: 3em; " + "z-index:1000;");
        flowLayout.addComponent(graphContainer);
        return flowLayout;
    }

    /**
     * The buttons sit side by side on a 33em bar: SVG 0–6em, PNG 6–12em, a gap, vertical 15–18em,
     * horizontal 18–21em, a gap, then zoom out, fit and in at 24, 27 and 30em, so the last one
     * ends exactly at the bar's 33em width.
     */
    private AbsoluteLayout controlLayout() {
        final AbsoluteLayout controlLayout = new AbsoluteLayout();
        controlLayout.addStyleName("flow-visualizer-control");
        controlLayout.setWidth(33, Unit.EM);
        controlLayout.setHeight(3, Unit.EM);
        final Button svgDownloadButton = controlButton(FontAwesomeExtended.DOWNLOAD, "createSvgBlob()", 6);
        svgDownloadButton.setCaption("SVG");
        final Button pngDownloadButton = controlButton(FontAwesomeExtended.DOWNLOAD, "createPngBlob()", 6);
        pngDownloadButton.setCaption("PNG");
        final Button swapOrientationVerticalButton = controlSwitchButtons(GuiResources.ICON_FLOW_VISUALIZER_ORIENTATION_VERTICAL,
                verticalOrientationClickListener(), 3, "Vertical");
        final Button swapOrientationHorizontalButton = controlSwitchButtons(GuiResources.ICON_FLOW_VISUALIZER_ORIENTATION_HORIZONTAL,
                horizontalOrientationClickListener(), 3, "Horizontal");
        final Button zoomOutButton = controlButton(FontAwesomeExtended.MINUS, "zoomOut()", 3);
        final Button zoomToFitButton = controlButton(FontAwesomeExtended.EXPAND, "zoomToFit()", 3);
        final Button zoomInButton = controlButton(FontAwesomeExtended.PLUS, "zoomIn()", 3);


        controlLayout.addComponent(svgDownloadButton, "left: 0em;");
        controlLayout.addComponent(pngDownloadButton, "left: 6em;");

        controlLayout.addComponent(swapOrientationVerticalButton, "left: 15em;");
        controlLayout.addComponent(swapOrientationHorizontalButton, "left: 18em;");

        controlLayout.addComponent(zoomOutButton, "left: 24em;");
        controlLayout.addComponent(zoomToFitButton, "left: 27em;");
        controlLayout.addComponent(zoomInButton, "left: 30em;");
        return controlLayout;
    }

    /**
     * Unlike controlButton, this takes a server-side listener and a theme icon. The id suffix
     * gives element ids such as FlowVisualizerControlButtonVertical.
     */
    private static Button controlSwitchButtons(final ThemeResource icon, final Button.ClickListener clickListener,
            final float width, final String id) {
        final Button button = new Button(icon, clickListener);
        button.addStyleName("flow-visualizer-control-button-selection-option");
        button.setId("FlowVisualizerControlButton" + id);
        button.setWidth(width, Unit.EM);
        button.setHeight(3, Unit.EM);
        return button;
    }

    /**
     * The click only runs the given client function, and no server state changes. The intersection
     * cast makes the lambda Serializable along with the component.
     */
    private static Button controlButton(final FontAwesomeExtended icon, final String callback, final float width) {
        final Button button = new Button(icon, (Button.ClickListener & Serializable) event -> executeJavaScript(callback));
        button.addStyleName("flow-visualizer-control-button");
        button.setWidth(width, Unit.EM);
        button.setHeight(3, Unit.EM);
        return button;
    }

    /**
     * Its 28em width is the same offset buildLayout leaves free on the right of the flow area.
     */
    private static VerticalLayout infoLayout() {
        final VerticalLayout infoLayout = new VerticalLayout();
        infoLayout.setId("flowVisualizerInfo");
        infoLayout.addStyleName("flow-visualizer-info");
        infoLayout.setSpacing(false);
        infoLayout.setMargin(false);
        infoLayout.setWidth(28, Unit.EM);
        infoLayout.setHeightFull();
        infoLayout.addComponents(stepPropertyLayout());
        return infoLayout;
    }

    private static VerticalLayout stepPropertyLayout() {
        final VerticalLayout stepPropertyLayout = new VerticalLayout();
        stepPropertyLayout.setId("flowVisualizerStepInfoLayout");
        stepPropertyLayout.addStyleName("flow-visualizer-step-properties");
        stepPropertyLayout.setMargin(false);
        stepPropertyLayout.setSpacing(false);
        // Each entry passes a container id, a visible title and the id of the value label.
        stepPropertyLayout.addComponents(InfoProperty.infoProperty("propertyInfoSelectedElement", "Selected Element", "propertyValueSelectedElement"),
                InfoProperty.infoProperty("propertyInfoStepId", "Step ID", "propertyValueStepId"),
                InfoProperty.infoProperty("propertyInfoPreCondition", "Pre Condition", "propertyValuePreCondition"),
                InfoProperty.infoProperty("propertyInfoSkipCondition", "Skip Condition", "propertyValueSkipCondition"),
                InfoProperty.infoProperty("propertyInfoTagsOnSuccess", "Tags On Success", "propertyValueTagsOnSuccess"),
                InfoProperty.infoProperty("propertyInfoOptionCondition", "Condition", "propertyValueOptionCondition"));
        return stepPropertyLayout;
    }

    /**
     * Switches the client rendering first, then records the choice so getFlowOrientation returns
     * it when this model id is next opened in the same session.
     */
    private Button.ClickListener horizontalOrientationClickListener() {
        return (Button.ClickListener & Serializable) e -> {
            executeJavaScript("setHorizontalOrientation()");
            updateFlowOrientationState(FlowVisualizationState.FlowOrientation.HORIZONTAL);
        };
    }

    private Button.ClickListener verticalOrientationClickListener() {
        return (Button.ClickListener & Serializable) e -> {
            executeJavaScript("setVerticalOrientation()");
            updateFlowOrientationState(FlowVisualizationState.FlowOrientation.VERTICAL);
        };
    }

    /**
     * If the cache has no entry for this model id, the graph starts horizontal.
     */
    private static FlowVisualizationState.FlowOrientation getFlowOrientation(final FlowVisualizationModel model) {
        return state().get(model.id()).map(FlowVisualizationState::getOrientation)
                .orElse(FlowVisualizationState.FlowOrientation.HORIZONTAL);
    }

    private void updateFlowOrientationState(final FlowVisualizationState.FlowOrientation orientation) {
        state().setOrientation(model.id(), orientation);
    }

    /**
     * Resolved anew from the session accessor on each call instead of being held in a field.
     */
    private static FlowVisualizationCache state() {
        return ConfigEditorSessionAccessor.resolve(FlowVisualizationCache.class);
    }

    private static String environmentIdentifier(FlowVisualizationModel model) {
        return model.environment().getIdentifier().orElse("common");
    }

    private static String contextIdentifier(FlowVisualizationModel model) {
        return model.context().isDefaultContext() ? "default" : model.context().getIdentifier();
    }

    /**
     * Static so the static controlButton listeners can use it. It runs on whichever page is
     * current for the calling thread.
     */
    private static void executeJavaScript(final String script) {
        Page.getCurrent().getJavaScript().execute(script);
    }

    /**
     * One title/value pair in the info panel. The factory always supplies "-" as the value, so the
     * label also always gets the no-value style.
     */
    static final class InfoProperty extends VerticalLayout {

        /**
         * The tile parameter is passed through as the title.
         */
        public static InfoProperty infoProperty(final String propertyId, final String tile, final String valueId) {
            return new InfoProperty(propertyId, tile, valueId, "-");
        }

        private InfoProperty(final String propertyId, final String title, final String valueId, final String value) {
            setId(propertyId);
            addStyleName("flow-visualizer-property");
            setMargin(false);
            setSpacing(false);

            final Label titleLabel = new Label(title);
            titleLabel.addStyleName("flow-visualizer-info-label");
            final Label valueLabel = new Label(value);
            valueLabel.setId(valueId);
            valueLabel.addStyleName("flow-visualizer-info-value");
            valueLabel.addStyleName("flow-visualizer-info-no-value");
            addComponents(titleLabel, valueLabel);
        }
    }
}
