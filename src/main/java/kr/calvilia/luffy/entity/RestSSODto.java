package kr.calvilia.luffy.entity;

import java.io.Serializable;

/**
 * Body of /license/assign-reactivate: the user to assign, whether to reactivate that user first,
 * and the administrator who does the reactivation.
 */
public class RestSSODto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String userId;
    private boolean reactivate;
    private String adminId;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public boolean getReactivate() { return reactivate; }
    public void setReactivate(boolean reactivate) { this.reactivate = reactivate; }
    public String getAdminId() { return adminId; }
    public void setAdminId(String adminId) { this.adminId = adminId; }
}
