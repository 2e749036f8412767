/*
 * Value holding a task name and deriving HTML ids from it: daily_sync job gives dailySyncJob, and
 * the start/stop id startStopDailySyncJob.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import org.apache.commons.text.CaseUtils;
import org.apache.commons.text.WordUtils;

@lombok.Value
@lombok.AllArgsConstructor(access = lombok.AccessLevel.PRIVATE)
final class TaskNameUI {

	String name;

	static TaskNameUI taskNameUI(String name){
		return new TaskNameUI(name);
	}

	String taskHtmlId(){
		return CaseUtils.toCamelCase(name, false, '_', ' ', '-');
	}

	String startStopTaskHtmlId(){
		return "startStop" + WordUtils.capitalize(taskHtmlId());
	}
}
