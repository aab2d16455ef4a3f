/*
 * Serializable snapshot of a user-group row: its name, creation and update times, an in-use flag
 * and an int priority. The static convert reads each GroupListEntity column through its getter and
 * sets it on a fresh GroupList, so callers can work with the group after the row is out of reach.
 */
package kr.calvilia.luffy.entity;

import java.io.Serializable;
import java.util.Date;

// === Group List ===
public class GroupList implements Serializable {
    private static final long serialVersionUID = 1L;
    private String userGroupName;
    private Date createdAt;
    private Date updatedAt;
    /**
     * When a GroupList is built without convert, the primitive fields start as false and 0 and the
     * other fields as null.
     */
    private boolean inUse;
    private int priority;

    /**
     * Copies all five columns one by one; a null entity throws NullPointerException on the first
     * getter call.
     */
    public static GroupList convert(GroupListEntity entity) {
        GroupList glModel = new GroupList();
        glModel.setUserGroupName(entity.getUserGroupName());
        glModel.setCreatedAt(entity.getCreatedAt());
        glModel.setUpdatedAt(entity.getUpdatedAt());
        glModel.setInUse(entity.getInUse());
        glModel.setPriority(entity.getPriority());
        return glModel;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public void setUserGroupName(String userGroupName) {
        this.userGroupName = userGroupName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean getInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

}
