/*
 * Puts mail items onto the injected multi-queue task manager's queue named by MAIL, keeping no
 * other state.
 */
package kr.calvilia.luffy.services;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.Serializable;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class MailService implements Serializable{
	private static final long serialVersionUID = -4900079046927466738L;
	private static final String MAIL = "mail";
	@ComponentImport
	private final MultiQueueTaskManager taskManager;

	@Inject
	public MailService(MultiQueueTaskManager taskManager) {
		this.taskManager= taskManager;
	}

	/**
	 * mail queue에 적재 한다.
	 * @param mailQueueItem 메일 정보
	 */
	public void sendEmail(MailQueueItem mailQueueItem) {
		// addTask expects a Task, so the item is cast before being added to the "mail" queue.
		taskManager.addTask(MAIL, (Task) mailQueueItem);
	}
}
