/*
 * Shows the task scheduler service page: the generic service header, a table with the scheduler's
 * check interval, and one panel per task schedule, each held in a map under its task name. init
 * builds the layouts and must run before update, which uses allTasksLayout and
 * intervalMillisTable. On each update, the view matches its panels against the presenter's current
 * schedules with a mark-and-sweep pass. Existing tasks are refreshed, new ones are added, and
 * those the presenter no longer returns are removed from both the layout and the map.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.servicecontainer.app.application.configuration.TaskSchedule;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.TaskSchedulerServicePresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.TranslatedKeyValueTable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

public class TaskSchedulerView extends GenericServiceView {

   private final TaskSchedulerServicePresenter taskSchedulerServicePresenter;

   /**
    * Keyed by task name, which is how update matches panels to the presenter's current schedules.
    */
   private final Map<String, TaskRepresentation> taskRepresentations = new HashMap<>();

   private VerticalLayout allTasksLayout;

   private TranslatedKeyValueTable<String, Long> intervalMillisTable;

   public TaskSchedulerView(TaskSchedulerServicePresenter newTaskSchedulerServicePresenter) {
      super(newTaskSchedulerServicePresenter);

      taskSchedulerServicePresenter = newTaskSchedulerServicePresenter;
   }

   @Override
   public void init() {
      VerticalLayout layout = new VerticalLayout();
      layout.setSpacing(false);
      layout.setMargin(false);
      layout.addComponent(super.getLayout());

      VerticalLayout detailLayout = new VerticalLayout();
      detailLayout.setSpacing(false);
      detailLayout.setMargin(new MarginInfo(true, false, true, false));
      layout.addComponent(detailLayout);

      allTasksLayout = new VerticalLayout();
      allTasksLayout.setSpacing(false);
      allTasksLayout.setMargin(new MarginInfo(false, true, false, true));
      detailLayout.addComponent(allTasksLayout);

      intervalMillisTable = TranslatedKeyValueTable.buildTable();
      allTasksLayout.addComponent(intervalMillisTable);
      intervalMillisTable.setStyleName("sc-detailed-table");
      intervalMillisTable.addKeyValuePair("taskschedulerservice.check-interval-millis", taskSchedulerServicePresenter.getCheckIntervalMillis());


      for (TaskSchedule taskSchedule : taskSchedulerServicePresenter.getTaskSchedules()) {
         createNewTaskRepresentationAndAddToLayout(taskSchedule);
      }

      setCompositionRoot(layout);
   }

   /**
    * Keeps the map and the layout in step: each representation is registered under its task name
    * and its layout is appended below the existing panels.
    */
   private void createNewTaskRepresentationAndAddToLayout(TaskSchedule taskSchedule) {
      TaskRepresentation taskRepresentation = new TaskRepresentation(taskSchedulerServicePresenter, taskSchedule);
      taskRepresentations.put(taskSchedule.getTaskName(), taskRepresentation);
      allTasksLayout.addComponent(taskRepresentation.getLayout());
   }

   private void updateIntervalMillisTable() {
      intervalMillisTable.update("taskschedulerservice.check-interval-millis", Long.toString(taskSchedulerServicePresenter.getCheckIntervalMillis()));
   }

   @Override
   public void update(ServiceContainerUI serviceContainerUI) {
      super.update(serviceContainerUI);
      // Changes are made only while the UI is attached. They run inside access(), which applies
      // them under the UI's session lock, because update may be called outside a request thread.
      if (serviceContainerUI.isAttached()) {
         serviceContainerUI.access(() -> {
            updateIntervalMillisTable();

            // Every panel is first marked for removal. The loop below clears the mark for each
            // task the presenter still returns, so whatever stays marked has disappeared.
            for (TaskRepresentation taskRepresentation : taskRepresentations.values()) {
               taskRepresentation.setShouldBeRemoved(true);
            }

            for (TaskSchedule taskSchedule : taskSchedulerServicePresenter.getTaskSchedules()) {
               TaskRepresentation taskRepresentation = taskRepresentations.get(taskSchedule.getTaskName());
               if (taskRepresentation != null) {
                  taskRepresentation.updateUI();
                  taskRepresentation.setShouldBeRemoved(false);
               } else {
                  createNewTaskRepresentationAndAddToLayout(taskSchedule);
               }
            }
            // Layouts are removed before the map entries, because the stream needs the
            // representations to reach their layouts.
            taskRepresentations.values().stream().filter(TaskRepresentation::shouldBeRemoved).forEach(task -> allTasksLayout.removeComponent(task.getLayout()));
            taskRepresentations.entrySet().removeIf(e -> e.getValue().shouldBeRemoved());
         });
      }
   }

}
