package kr.calvilia.luffy.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Body of /groups/move/group: the members of every source group are added to the destination.
 */
public class MoveGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<String> sourceGroup;
    private String destiGroup;

    public List<String> getSourceGroup() { return sourceGroup; }
    public void setSourceGroup(List<String> sourceGroup) { this.sourceGroup = sourceGroup; }
    public String getDestiGroup() { return destiGroup; }
    public void setDestiGroup(String destiGroup) { this.destiGroup = destiGroup; }
}
