/*
 * When the servlet context starts, calls ActivateObjectsService.initJob, then
 * ProgressInfoService.updateProgressInfosToFail, then AutoLoginService.setAutoLoginToOn, in that
 * order. Context shutdown does nothing here.
 */
package kr.calvilia.luffy.listeners;

import javax.inject.Named;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import kr.calvilia.luffy.services.ActivateObjectsService;
import kr.calvilia.luffy.services.AutoLoginService;
import kr.calvilia.luffy.services.ProgressInfoService;

@Named
public class PluginContextListener implements ServletContextListener {

	private final ActivateObjectsService activateObjectsService;

	private final ProgressInfoService progressInfoService;

	private final AutoLoginService autoLoginService;

	public PluginContextListener(ActivateObjectsService activateObjectsService,
			ProgressInfoService progressInfoService,
			AutoLoginService autoLoginService) {
		this.activateObjectsService = activateObjectsService;
		this.progressInfoService = progressInfoService;
		this.autoLoginService = autoLoginService;
	}

	public void contextInitialized(ServletContextEvent sce) {
		// The calls are not guarded, so an exception from one of them stops the later ones from
		// running.
		activateObjectsService.initJob();
		progressInfoService.updateProgressInfosToFail();
		autoLoginService.setAutoLoginToOn();
	}

	public void contextDestroyed(ServletContextEvent sce) {
	}
}
