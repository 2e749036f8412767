/*
 * Builds the expandable Vaadin panel for one scheduled task and keeps it in step with the
 * presenter. The constructor builds a fixed header (expand button, clickable title, latest-run
 * date and state, start/stop button) and a body grid of progress bar, information table and
 * last-executions table. The body is built up front but only added to the layout while expanded;
 * one shared listener toggles it from the button or the title. The package-private methods let the
 * owning view push progress, run state, table contents and header status into these components
 * after construction.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.TaskSchedulerServicePresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.Css;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.GuiResources;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ServiceContainerVaadinTranslator;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.TranslatedKeyValueTable;
import com.vaadin.event.LayoutEvents;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.ui.ProgressBar;

import java.io.Serializable;

public class TaskRepresentationUI {

   private static final String PLUGIN_DESCRIPTION_ITEM_ID = "taskschedulerservice.plugin-description";

   private static final String EXECUTION_INTERVAL_ITEM_ID = "taskschedulerservice.execution-interval";

   private static final String FIRST_EXECUTION_ITEM_ID = "taskschedulerservice.execution-first-time";

   private static final String NEXT_EXECUTION_ITEM_ID = "taskschedulerservice.execution-next";

   private static final String LATEST_EXECUTION_ITEM_ID = "taskschedulerservice.execution-latest";

   private final TaskSchedulerServicePresenter taskSchedulerServicePresenter;

   private final TaskSchedule taskSchedule;

   private final TaskNameUI taskName;

   private final VerticalLayout taskView;

   private final GridLayout taskBody;

   private Button startStopButton;

   private TranslatedKeyValueTable<String, String> infoTable;

   private TranslatedKeyValueTable<String, String> lastExecutionsTable;

   private final Label latestExecutionDateInHeader = new Label();

   private final Label latestExecutionStateInHeader = new Label();

   private ProgressBar progressBar;

   private Label progressPercentageLabel;

   private Button expandTaskButton;

   /**
    * Created in the field initializer so it already exists when the constructor calls buildHeader.
    * The expand button and the title container share this one instance, so both toggle the same
    * expanded flag.
    */
   private final TaskExpandClickListener expandTaskClickListener = new TaskExpandClickListener();

   public TaskRepresentationUI(TaskSchedulerServicePresenter taskSchedulerServicePresenter, TaskSchedule taskSchedule) {
      this.taskSchedulerServicePresenter = taskSchedulerServicePresenter;
      this.taskSchedule = taskSchedule;

      // Must run before buildHeader, because buildStartStopTaskButton reads taskName for the
      // button's HTML id.
      this.taskName = TaskNameUI.taskNameUI(taskSchedule.getTaskName());

      this.taskView = new VerticalLayout();
      taskView.setSpacing(false);
      taskView.setMargin(false);
      taskView.addComponent(buildHeader());
      taskView.setId(taskName.taskHtmlId());
      // The body is built but not added to taskView, so a new panel starts collapsed;
      // TaskExpandClickListener adds and removes it.
      this.taskBody = buildBody();
   }

   /**
    * The three build calls must run first because they assign the fields placed in the grid below.
    */
   private GridLayout buildBody() {
      buildInformationTable();
      buildLastExecutionTable();
      buildProgressLayout();

      Label infoText = new Label(ServiceContainerVaadinTranslator.translate("taskschedulerservice.information"));
      infoText.addStyleName(Css.SC_SMALL_MARGIN_BOTTOM.toString());
      Label lastExecutionsText = new Label(ServiceContainerVaadinTranslator.translate("taskschedulerservice.last-executions"));
      lastExecutionsText.addStyleName(Css.SC_SMALL_MARGIN_BOTTOM.toString());

      // A 2-column, 3-row grid filled in row order: row 0 holds the progress bar and percentage,
      // row 1 the two captions, row 2 the two tables. setLastExecutionVisible depends on this
      // placement to find the last-executions caption at column 1, row 1.
      GridLayout body = new GridLayout(2, 3);
      body.addComponent(progressBar);
      body.addComponent(progressPercentageLabel);
      body.addComponent(infoText);
      body.addComponent(lastExecutionsText);
      body.addComponent(infoTable);
      body.addComponent(lastExecutionsTable);
      body.setComponentAlignment(progressBar, Alignment.MIDDLE_LEFT);
      body.addStyleName(Css.SC_TASK_BODY.toString());
      return body;
   }

   private void buildProgressLayout() {
      progressBar = new ProgressBar();
      // Hidden until updateProgress is called.
      progressBar.setVisible(false);
      progressBar.setWidth("400px");

      progressPercentageLabel = new Label();
   }

   private void buildLastExecutionTable() {
      lastExecutionsTable = TranslatedKeyValueTable.buildTable();
      lastExecutionsTable.setWidth("400px");
      lastExecutionsTable.setColumnCollapsingAllowed(false);
   }

   private void buildInformationTable() {
      infoTable = TranslatedKeyValueTable.buildTable();
      infoTable.setWidth("400px");
      infoTable.setStyleName("sc-task-infotable");
      infoTable.addKeyValuePair(PLUGIN_DESCRIPTION_ITEM_ID, taskSchedulerServicePresenter.getPluginDescription(taskSchedule));
      infoTable.addKeyValuePair(EXECUTION_INTERVAL_ITEM_ID, taskSchedulerServicePresenter.getExecutionInterval(taskSchedule));
      infoTable.addKeyValuePair(FIRST_EXECUTION_ITEM_ID, taskSchedulerServicePresenter.getFirstExecutionTime(taskSchedule));
      infoTable.addKeyValuePair(NEXT_EXECUTION_ITEM_ID, taskSchedulerServicePresenter.getNextExecutionTime(taskSchedule));
      infoTable.addKeyValuePair(LATEST_EXECUTION_ITEM_ID, taskSchedulerServicePresenter.getLatestExecutionTime(taskSchedule));
   }

   /**
    * The header has a fixed 900px width. The title container gets expand ratio 1, so it takes
    * whatever width the buttons and latest-execution labels leave over. That makes the whole title
    * area clickable for toggling the body.
    */
   private HorizontalLayout buildHeader() {
      HorizontalLayout taskViewHeader = new HorizontalLayout();
      taskViewHeader.setSpacing(false);
      taskViewHeader.addStyleName(Css.SC_TASK.toString());
      taskViewHeader.setWidth("900px");
      taskViewHeader.setHeight("50px");

      expandTaskButton = buildExpandTaskButton();
      taskViewHeader.addComponent(expandTaskButton);

      Label title = new Label(taskSchedule.getTaskName());
      title.addStyleName("sc-task-title");
      CssLayout clickableContainer = new CssLayout(title);
      clickableContainer.setWidth("100%");
      clickableContainer.addStyleName("task-clickable");
      clickableContainer.addLayoutClickListener(expandTaskClickListener);
      taskViewHeader.addComponent(clickableContainer);

      HorizontalLayout latestExecutionHeader = new HorizontalLayout();
      latestExecutionHeader.setMargin(new MarginInfo(false, true, false, true));
      latestExecutionDateInHeader.setHeight("40px");
      // HTML mode means the text passed to setLatestExecutionItemForHeader is rendered as markup,
      // not escaped.
      latestExecutionDateInHeader.setContentMode(ContentMode.HTML);
      latestExecutionHeader.addComponent(latestExecutionDateInHeader);
      latestExecutionHeader.addComponent(latestExecutionStateInHeader);
      taskViewHeader.addComponent(latestExecutionHeader);
      taskViewHeader.setExpandRatio(clickableContainer, 1f);

      startStopButton = buildStartStopTaskButton();
      taskViewHeader.addComponent(startStopButton);

      return taskViewHeader;
   }

   private Button buildStartStopTaskButton() {
      Button button = new Button();
      // The intersection cast makes the lambda Serializable, so the listener can be stored with
      // the serializable Vaadin component. Each click only forwards this task's schedule to the
      // presenter. The icon and enabled state are changed separately through setStatusRunning,
      // setStatusIdle and setServiceRunnable.
      button.addClickListener((Button.ClickListener & Serializable) event -> taskSchedulerServicePresenter.startStopTask(taskSchedule));
      button.setWidth("40px");
      button.addStyleName("borderless");
      button.setId(taskName.startStopTaskHtmlId());
      return button;
   }

   private Button buildExpandTaskButton() {
      Button button = new Button(GuiResources.ICON_TASK_EXPAND);
      button.setWidth("40px");
      button.addStyleName("borderless");
      button.addClickListener(expandTaskClickListener);
      return button;
   }

   /**
    * Re-reads the same five values the information table was built with, using the same item ids,
    * so each row is updated in place.
    */
   void updateInfoTable() {
      infoTable.update(PLUGIN_DESCRIPTION_ITEM_ID, taskSchedulerServicePresenter.getPluginDescription(taskSchedule));
      infoTable.update(EXECUTION_INTERVAL_ITEM_ID, taskSchedulerServicePresenter.getExecutionInterval(taskSchedule));
      infoTable.update(FIRST_EXECUTION_ITEM_ID, taskSchedulerServicePresenter.getFirstExecutionTime(taskSchedule));
      infoTable.update(NEXT_EXECUTION_ITEM_ID, taskSchedulerServicePresenter.getNextExecutionTime(taskSchedule));
      infoTable.update(LATEST_EXECUTION_ITEM_ID, taskSchedulerServicePresenter.getLatestExecutionTime(taskSchedule));
   }

   /**
    * The percentage is divided by the double 100.0, not an integer 100, so 45 gives 0.45f instead
    * of truncating to 0. The label shows "45%". The value is not clamped, so input outside 0–100
    * is passed straight to the bar.
    */
   void updateProgress(int progressPercentage) {
      float progress = (float) (progressPercentage / 100.0);
      progressBar.setValue(progress);
      progressBar.setVisible(true);
      progressPercentageLabel.setValue(progressPercentage + "%");
   }

   /**
    * Hides the bar and resets its value to full and the label to empty. The grid cell stays in
    * place, only without content.
    */
   void disableProgress() {
      progressBar.setVisible(false);
      progressBar.setValue(1.0F);
      progressPercentageLabel.setValue("");
   }

   /**
    * While a task runs, the button shows the stop icon and tooltip, so the next click is presented
    * as stopping it. setStatusIdle reverses this.
    */
   void setStatusRunning() {
      startStopButton.setIcon(GuiResources.ICON_SERVICE_STOP);
      startStopButton.setDescription(ServiceContainerVaadinTranslator.translate("taskschedulerservice.stop-task"));
   }

   void setStatusIdle() {
      startStopButton.setIcon(GuiResources.ICON_SERVICE_START);
      startStopButton.setDescription(ServiceContainerVaadinTranslator.translate("taskschedulerservice.start-task"));
   }

   void setServiceRunnable(boolean runnable) {
      startStopButton.setEnabled(runnable);
   }

   /**
    * True only while the body is in the layout tree of an attached UI. Because the body is added
    * only on expand, a collapsed panel reports false.
    */
   boolean isTaskBodyAttached() {
      return taskBody.isAttached();
   }

   boolean isInfoTableAttached() {
      return infoTable.isAttached();
   }

   boolean isLastExecutionTableAttached() {
      return lastExecutionsTable.isAttached();
   }

   boolean isStartStopButAttached() {
      return startStopButton.isAttached();
   }

   /**
    * Counts every item in the last-executions table, even when setLastExecutionVisible has hidden
    * it.
    */
   int getNumberOfVisibleExecutionEntires() {
      return lastExecutionsTable.getItemIds().size();
   }

   void addLatestExecutionItem(String key, String value) {
      lastExecutionsTable.addKeyValuePair(key, value);
   }

   /**
    * The key becomes the displayed date, and the value decides the state. Only an exact match with
    * "taskschedulerservice.ok" counts as success; any other value, including null, shows the
    * failed icon, style and tooltip. Both tooltips are built on every call, and the one matching
    * the state is used.
    */
   void setLatestExecutionItemForHeader(String key, String value) {
      latestExecutionDateInHeader.setValue(key);
      boolean isTaskSuccessful = "taskschedulerservice.ok".equals(value);
      latestExecutionStateInHeader.setIcon(isTaskSuccessful ? GuiResources.ICON_TASK_SUCCESS : GuiResources.ICON_TASK_FAILED);
      latestExecutionStateInHeader.setStyleName(isTaskSuccessful ? "sc-task-header-success" : "sc-task-header-failed");
      String successTooltip = ServiceContainerVaadinTranslator.translate(LATEST_EXECUTION_ITEM_ID) + " " +
                              ServiceContainerVaadinTranslator.translate("taskschedulerservice.ok");
      String failedTooltip = ServiceContainerVaadinTranslator.translate(LATEST_EXECUTION_ITEM_ID) + " " +
                             ServiceContainerVaadinTranslator.translate("taskschedulerservice.not-ok");
      latestExecutionStateInHeader.setDescription(isTaskSuccessful ? successTooltip : failedTooltip);
   }

   void clearLatestExecutionTable() {
      lastExecutionsTable.removeAllItems();
   }

   /**
    * Hides or shows the last-executions table together with its caption. The caption is looked up
    * by grid position, and the null check covers an empty cell.
    */
   void setLastExecutionVisible(boolean isVisible) {
      lastExecutionsTable.setVisible(isVisible);

      Component lastExecutionsLabel = taskBody.getComponent(1, 1);
      if (lastExecutionsLabel != null) {
         lastExecutionsLabel.setVisible(isVisible);
      }
   }

   VerticalLayout getLayout() {
      return taskView;
   }

   /**
    * Tracks expansion in its own flag, which starts false to match the collapsed body set up by
    * the constructor.
    */
   private final class TaskExpandClickListener implements Button.ClickListener, LayoutEvents.LayoutClickListener {

      private final TaskRepresentationUI ui;

      private boolean expanded;

      TaskExpandClickListener() {
         ui = TaskRepresentationUI.this;
      }

      @Override
      public void buttonClick(Button.ClickEvent event) {
         click();
      }

      @Override
      public void layoutClick(LayoutEvents.LayoutClickEvent event) {
         click();
      }

      /**
       * Each click from either source flips the state, so a button click followed by a title click
       * returns the panel to its first state.
       */
      private void click() {
         if (expanded) {
            compress();
         } else {
            expand();
         }
      }

      /**
       * Appends the body below the header and switches the icon to the collapse symbol.
       */
      private void expand() {
         TaskRepresentationUI.this.taskView.addComponent(ui.taskBody);
         ui.expandTaskButton.setIcon(GuiResources.ICON_TASK_COMPRESS);
         expanded = true;
      }

      private void compress() {
         ui.taskView.removeComponent(ui.taskBody);
         ui.expandTaskButton.setIcon(GuiResources.ICON_TASK_EXPAND);
         expanded = false;
      }

   }

}
