package kr.calvilia.luffy.entity;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;

/**
 * Stored system history row. Attributes hold a JSON array as text, which can run past 255
 * characters.
 */
public interface SysHistoryEntity extends Entity {

    public String getAction();
    public void setAction(String action);
    public String getActionDKey();
    public void setActionDKey(String actionDKey);
    @StringLength(StringLength.UNLIMITED)
    public String getAttributes();
    @StringLength(StringLength.UNLIMITED)
    public void setAttributes(String attributes);
    public Timestamp getCreatedAt();
    public void setCreatedAt(Timestamp createdAt);
    public String getCreatedBy();
    public void setCreatedBy(String createdBy);

    /**
     * The notification target logs whose getSysHistoryEntity points at this row.
     */
    @OneToMany(reverse = "getSysHistoryEntity")
    public NtfTrgLogEntity[] getNtfTrgLogsEntities();
}
