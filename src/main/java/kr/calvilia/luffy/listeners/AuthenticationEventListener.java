/*
 * Listens for Confluence login events. When the stored license has auto login switched on, it adds
 * a user who belongs to any configured source group to the license's target group and records the
 * addition in the user history. afterPropertiesSet and destroy register and unregister the bean
 * with the event publisher, so logins are seen only between those calls. reactivateLoginUser is a
 * separate entry point: it reactivates a deactivated source-group member while running as the
 * configured admin user, then restores the previous thread user.
 */
package kr.calvilia.luffy.listeners;

import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.runtime.GroupNotFoundException;
import com.atlassian.crowd.exception.runtime.OperationFailedException;
import com.atlassian.crowd.exception.runtime.UserNotFoundException;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;

import javax.inject.Inject;
import javax.inject.Named;

import kr.calvilia.luffy.entity.GroupListEntity;
import kr.calvilia.luffy.entity.LicenseEntity;
import kr.calvilia.luffy.entity.UserHistoryType;
import kr.calvilia.luffy.services.ActivateObjectsService;
import kr.calvilia.luffy.services.AutoLoginService;
import kr.calvilia.luffy.services.UserHistoryService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Named
public class AuthenticationEventListener implements InitializingBean, DisposableBean {	
	private static final Logger log = LoggerFactory.getLogger(AuthenticationEventListener.class);
	private final ActivateObjectsService activateObjectsService;

    @ConfluenceImport
    private final EventPublisher eventPublisher;

	@ComponentImport
	private final TransactionTemplate template;

    @ComponentImport
	private final CrowdService		crowdService;

	@ComponentImport
	private final GroupManager groupManager;

    @ComponentImport
    private final UserAccessor userAcc;

	private final UserHistoryService userHistoryService;

	private final AutoLoginService autoLoginService;

	@Inject
	public AuthenticationEventListener(
            EventPublisher eventPublisher,
            ActivateObjectsService activateObjectsService,
            TransactionTemplate template,
            CrowdService crowdService,
			GroupManager groupManager,
			UserAccessor userAcc,
			UserHistoryService userHistoryService,
			AutoLoginService autoLoginService) {
        this.eventPublisher = eventPublisher;
        this.activateObjectsService = activateObjectsService;
        this.template = template;
        this.crowdService = crowdService;
		this.groupManager = groupManager;
		this.userAcc = userAcc;
		this.userHistoryService = userHistoryService;
		this.autoLoginService = autoLoginService;
	}
	
	/**
    * On login, adds a user of a source group to the target group when auto login is enabled
    * @param event
    */
	@EventListener
	public void loginEventListener(LoginEvent event) {
		log.debug("===== loginEventListener start ===== {} ", event.getLoginSource());
		// Every step sits inside nested try blocks, so no Exception from a lookup, a missing
		// license or a failed group change leaves this method and interrupts the login; each one
		// is only logged.
		try {
			ConfluenceUser user = null;
			boolean isSource = false;
			User cUser = null;
						
			// With an empty username, both user variables stay null and are passed as null to the
			// membership checks below.
			if(!StringUtils.isEmpty(event.getUsername())) {
				log.debug("===== loginEventListener username ===== : {} ", event.getUsername());
				cUser = crowdService.getUser(event.getUsername());
                user = userAcc.getUserByName(event.getUsername());
			}

			// The license and the group list are each read in their own transaction through the
			// template. A null license makes the next line throw, and the outer catch logs it.
			LicenseEntity licenseEntity = template.execute(activateObjectsService::getLicense);
			if(!licenseEntity.getIsAutoLogin()) {
				return;
			}

			boolean isAdmin = crowdService.isUserMemberOfGroup(cUser, crowdService.getGroup("confluence-administrators"));
			log.debug("loginEventListener adminCheck : {} : {}", isAdmin, event.getUsername());

			GroupListEntity[] groupListEntities = template.execute(activateObjectsService::getGroupList);
			
			try {
				// A user already in the target group is skipped, so a repeated login writes no
				// further history row.
				boolean isTarget = crowdService.isUserMemberOfGroup(cUser, crowdService.getGroup(licenseEntity.getTargetGroup()));

				if(!isTarget) {
					// Scans the source groups in stored order and stops at the first one the user
					// belongs to. With an empty list, isSource stays false and nothing is added.
					for(GroupListEntity groupListEntity : groupListEntities) {
						String sourceGroup = groupListEntity.getUserGroupName();
                        isSource = crowdService.isUserMemberOfGroup(cUser, crowdService.getGroup(sourceGroup));

						if(isSource)
							break;
					}
				
					if(isSource) {
						try {
							// The membership is added through GroupManager with the Confluence
							// user, while the checks above used the Crowd user. The history row is
							// written only if addMembership returns without throwing, and it names
							// SYSTEM as the actor.
							groupManager.addMembership(groupManager.getGroup(licenseEntity.getTargetGroup()), user);
							userHistoryService.insertUserHistory(cUser.getName(), UserHistoryType.AUTO_ADD.getValue(), "SYSTEM");
						} catch (GroupNotFoundException | UserNotFoundException | OperationFailedException | IllegalArgumentException
								| OperationNotPermittedException | EntityException e) {					
							log.error("AuthenticationEventListener crowdService.addUserToGroup Exception", e);
						}
					}
				}
			} catch (Exception e) {
				log.error("AuthenticationEventListener flex add group Exception", e);
			}
		} catch (Exception e) {
			log.error("AuthenticationEventListener : ", e);
		}
		
	}
	/**
	 * 사용자 reactivate 처리
	 * @param confluenceUser
	 */
	public boolean reactivateLoginUser(ConfluenceUser confluenceUser) {
		log.debug("===== loginEventListener reactivateLoginUser ===== : {} ", confluenceUser.getName());
		// Here the group list is read without the transaction template. These lookups sit outside
		// the try, so their exceptions reach the caller.
		GroupListEntity[] groupListEntities = activateObjectsService.getGroupList();
		boolean isSource = false;

		for(GroupListEntity groupListEntity : groupListEntities) {
			String sourceGroup = groupListEntity.getUserGroupName();
			// The Crowd user is looked up again on each pass. The loop ends at the first source
			// group that contains the user.
			User crowdUser = crowdService.getUser(confluenceUser.getName());
            isSource = crowdService.isUserMemberOfGroup(crowdUser, crowdService.getGroup(sourceGroup));

			if(isSource)
				break;
		}
		
		// Saved before the try so the finally block can restore it on every path, including the
		// false return for an active user or a user in no source group.
		ConfluenceUser threadUser = AuthenticatedUserThreadLocal.get();
		try {
			if(userAcc.isDeactivated(confluenceUser) && isSource) {
				String adminUsername = activateObjectsService.getAdminUser();
				ConfluenceUser adminAppUser = userAcc.getUserByName(adminUsername);
                // The admin named by getAdminUser is the current thread user for the reactivation;
                // the user set before is put back afterwards, whether it succeeds or not.
                AuthenticatedUserThreadLocal.set(adminAppUser);
                userAcc.reactivateUser(confluenceUser);

				return true;
			}
		} catch (Exception e) {
			log.error("AuthenticationEventListener Auto Login reactivateLoginUser ::::::::::: ", e);
			return false;
		} finally {
			AuthenticatedUserThreadLocal.set(threadUser);
		}

		// Reached when the user is not deactivated or belongs to no source group.
		return false;
	}

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration lets the event publisher deliver LoginEvent to the @EventListener method.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
