/*
 * Active Objects table whose rows hold an active-user count and term as strings and a Boolean flag
 * that may be null; Entity adds the int ID.
 */
package kr.calvilia.luffy.entity;

import net.java.ao.Entity;

public interface ActiveEntity extends Entity {

    public String getActiveUserCnt();
    public void setActiveUserCnt(String activeUserCnt);
    public String getActiveUserTerm();
    public void setActiveUserTerm(String activeUserTerm);
    public Boolean getActiveTerm();
    public void setActiveTerm(Boolean activeTerm);
}
