/*
 * Stacks a 24-pixel icon above an HTML caption in a vertical layout and forwards clicks anywhere
 * on the layout to the supplied listener. The constructor stores two images, and enable and
 * disable switch both the enabled state and which stored image the icon shows. setIconImage
 * changes only the displayed image, so a later enable or disable call replaces it with a stored
 * one.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.vaadin.event.LayoutEvents;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

/**
 * A component showing an icon with a text caption. This component provides a {@link LayoutEvents.LayoutClickListener}.
 */
public class IconWithLabel extends VerticalLayout {

  private final Embedded icon;

  /**
   * Shown again by enable(); setIconImage does not change this field.
   */
  private final Resource iconImage;

  /**
   * Shown by disable() in place of the normal image.
   */
  private final Resource disabledIconImage;

  private final Label caption;

  public IconWithLabel(Resource iconImage, Resource disabledIconImage, String xhtmlCaption, String description,
                       LayoutEvents.LayoutClickListener layoutClickListener) {

    icon = new Embedded(null, iconImage);
    this.iconImage = iconImage;
    this.disabledIconImage = disabledIconImage;
    icon.setDescription(description, ContentMode.HTML);
    icon.addStyleName("with-hand");
    icon.setWidth(24.0f, Unit.PIXELS);
    icon.setHeight(24.0f, Unit.PIXELS);
    addComponent(icon);
    setComponentAlignment(icon, Alignment.TOP_CENTER);
    caption = new Label(xhtmlCaption);
    caption.setContentMode(ContentMode.HTML);
    addComponent(caption);
    setComponentAlignment(caption, Alignment.BOTTOM_CENTER);
    addLayoutClickListener(layoutClickListener);
    addStyleName("icon-with-label");
    setSpacing(false);
    setMargin(false);
  }

  public void setIconImage(Resource iconImage) {
    icon.setSource(iconImage);
  }

  public Resource getIconImage() {
    // Returns the image currently displayed, which after disable() or setIconImage can differ from
    // the stored iconImage.
    return icon.getSource();
  }

  public void setIconDescription(String description) {
    icon.setDescription(description, ContentMode.HTML);
  }

  @Override
  public void setVisible(boolean visible) {
    // Icon, caption and the layout itself are all updated so that they always share one visibility
    // state.
    icon.setVisible(visible);
    caption.setVisible(visible);
    super.setVisible(visible);
  }

  public void enable() {
    setEnabled(true);
    icon.setSource(iconImage);
  }

  public void disable() {
    setEnabled(false);
    icon.setSource(disabledIconImage);
  }
}
