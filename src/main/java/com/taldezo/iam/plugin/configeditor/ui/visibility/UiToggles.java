package com.taldezo.iam.plugin.configeditor.ui.visibility;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.util.FontAwesomeExtended;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.VerticalSplitPanel;

import java.io.Serializable;

/**
 * This class is responsible for hiding or showing UI components, such as the vertical tree splitting panel, the upper Header,  
 * the tabsheet and the tree.
 */
public final class UiToggles extends HorizontalLayout {
   
   /**
    * Each button's data holds its own shown/hidden state, so the buttons are the only record of
    * what is visible.
    */
   private final Button headerToggle;
   private final Button tabsheetToggle;
   private final Button treeToggle;

   public UiToggles() {
      this.setWidth("100%");
      this.addStyleName("ui-toggles");
      
      headerToggle = addHeaderToggle();
      tabsheetToggle = addTabsheetToggle();
      treeToggle = addTreeToggle();
      
      // The order is tree, tabsheet, header from the left. The tree toggle's expand ratio of 1
      // takes the spare width and pushes the other two to the right edge.
      this.addComponents(new Component[]{treeToggle, tabsheetToggle, headerToggle});
      setComponentAlignment(headerToggle, Alignment.MIDDLE_RIGHT);
      setComponentAlignment(tabsheetToggle, Alignment.MIDDLE_RIGHT);      
      setExpandRatio(treeToggle, 1.0f);
   }
   
   
   public boolean isPluginTreeVisible() {
      return treeToggle.getData() != null;
   }
   
   private boolean isViewTabSheetVisible() {
      return tabsheetToggle.getData() != null;
   }

   public void toggleTree() {
      // Goes through the click listener, so the stored state and the split change together.
      treeToggle.click();
   }

   public void toggleTabsheet() {
      tabsheetToggle.click();
   }

   public void toggleHeader() {
      headerToggle.click();
   }

   /**
    * A visible tabsheet only gets its minimum height enforced. A hidden one is shown through the
    * toggle, which also sets the position and updates the state.
    */
   public void resetTabsheetPosition() {
      if (isViewTabSheetVisible()) {
         setInitialTabsheetPosition();
      } else {
         toggleTabsheet();
      }
   }
   
   
   private Button buildToggleButton(String description, FontIcon icon, String id) {
      Button toggle = new Button();
      toggle.setDescription(description);
      toggle.setIcon(icon);
      toggle.setId(id);
      toggle.addStyleNames("ui-toggle", id, "borderless");
      // Every toggle starts in the shown state, so the layout must also start with tree, tabsheet
      // and header visible.
      toggle.setData("show");
      return toggle;
   }

   /**
    * Adds a button to the toggle panel responsible for activating and deactivating the plugin tree.
    * @return  the button that was added
    */
   private Button addTreeToggle() {
      Button toggle = buildToggleButton("Show/Hide Plugin Tree (ALT + CTRL + A)",
            FontAwesome.BARS, "tree-toggle");
      
      toggle.addClickListener((Button.ClickListener & Serializable) event -> {
         // The data attribute remembers whether the tree is shown (non-null) or hidden (null).
         if (toggle.getData() != null) {
            // Locking the collapsed split keeps the user from dragging the hidden tree back open
            // while the state says hidden.
            horizontalSplit().setSplitPosition(0, Unit.PIXELS);
            horizontalSplit().setLocked(true);
            toggle.setData(null);
         } else {
            // Reopens at a fixed 275 pixels, whatever width the tree had before it was hidden.
            horizontalSplit().setSplitPosition(275, Unit.PIXELS);
            horizontalSplit().setLocked(false);
            toggle.setData("show");
         }
      });
      return toggle;
   }
   
   
   /**
    * Adds a button to the toggle panel responsible for activating and deactivating the tabsheet.
    * @return  the button that was added.
    */
   private Button addTabsheetToggle() {
      Button toggle = buildToggleButton("Show/Hide Tabsheet (ALT + CTRL + S)",
            FontAwesomeExtended.WINDOW_MAXIMIZE, "tabsheet-toggle");
      
      toggle.addClickListener((Button.ClickListener & Serializable) event -> {
         // The data attribute remembers whether the tabsheet is shown (non-null) or hidden (null).
         if (toggle.getData() != null) {
            // With reverse set to true the position counts from the far edge, so 0 collapses the
            // tabsheet side.
            verticalSplit().setSplitPosition(0, Unit.PIXELS, true);
            verticalSplit().setLocked(true);
            toggle.setData(null);
         } else {
            // Unlocks first, so the restored position can be changed by the user again.
            verticalSplit().setLocked(false);
            setInitialTabsheetPosition();
            toggle.setData("show");
         }
      });

      return toggle;
   }
   
   
   /**
    * Adds a button to the toggle panel responsible for showing and hiding the header.
    * @return  the button that was added.
    */
   private Button addHeaderToggle() {
      Button toggle = buildToggleButton("Show/Hide Header (ALT + CTRL + D)",
            FontAwesomeExtended.WINDOW_MAXIMIZE, "header-toggle");

      toggle.addClickListener((Button.ClickListener & Serializable) event -> {
         // The data attribute remembers whether the header is shown (non-null) or hidden (null).
         if (toggle.getData() != null) {
            getApplication().getHeaderUI().setVisible(false);
            toggle.setData(null);
         } else {
            getApplication().getHeaderUI().setVisible(true);
            toggle.setData("show");
         }
      });

      return toggle;
   }

   
   /*
    * Moves the tabsheet split to at least 300 pixels, keeping a larger position set by the user.
    */
   private void setInitialTabsheetPosition() {
      // For example, 120 becomes 300, while 450 stays as the user left it.
      float splitPosition = verticalSplit().getSplitPosition();
      if (splitPosition < 300) {
         verticalSplit().setSplitPosition(300, Unit.PIXELS, true);
      }   
   }

   private HorizontalSplitPanel horizontalSplit() {
      return getApplication().getHorizontalSplit();
   }
   
   private VerticalSplitPanel verticalSplit() {
      return getApplication().getVerticalSplit();
   }

   /**
    * Only valid once attached to a ConfigEditorApplication UI. Before that, getUI() gives null,
    * and any other UI type fails the cast.
    */
   private ConfigEditorApplication getApplication() {
      return (ConfigEditorApplication) getUI();
   }
   
}
