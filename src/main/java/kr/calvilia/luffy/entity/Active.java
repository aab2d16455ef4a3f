/*
 * Plain holder for an active-user count and term, both kept as strings, plus a Boolean flag that
 * can be null, with the same accessor names as ActiveEntity's columns.
 */
package kr.calvilia.luffy.entity;

public class Active {


    String activeUserCnt;
    String activeUserTerm;

    public String getActiveUserCnt() { return activeUserCnt; }
    public void setActiveUserCnt(String activeUserCnt) { this.activeUserCnt = activeUserCnt; }
    public String getActiveUserTerm() { return activeUserTerm; }
    public void setActiveUserTerm(String activeUserTerm) { this.activeUserTerm = activeUserTerm; }

    Boolean activeTerm;

    public Boolean getActiveTerm() { return  activeTerm; }

    public void setActiveTerm(Boolean activeTerm) { this.activeTerm = activeTerm; }
}
