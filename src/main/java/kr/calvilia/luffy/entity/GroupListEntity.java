/*
 * Active Objects table of user groups, one row per group with its name, Date timestamps, in-use
 * flag and priority; GroupList.convert turns a row into a detached copy.
 */
package kr.calvilia.luffy.entity;

import java.util.Date;

import net.java.ao.Entity;

public interface GroupListEntity extends Entity {

    public String getUserGroupName();

    public void setUserGroupName(String userGroupName);

    public Date getCreatedAt();

    public void setCreatedAt(Date createdAt);

    public Date getUpdatedAt();

    public void setUpdatedAt(Date updatedAt);

    public boolean getInUse();

    public void setInUse(boolean inUse);

    public int getPriority();

    public void setPriority(int priority);
}
