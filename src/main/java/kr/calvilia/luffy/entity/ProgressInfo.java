/*
 * Turns a stored reduction progress row into a serialisable model that the REST layer can return,
 * and adds a percentage field the row itself lacks. convert is the one factory and builds a fresh
 * model on each call, so changing the model's fields never touches the stored row.
 */
package kr.calvilia.luffy.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Progress of one forced reduction. The stored row has no percentage: a COMPLETE row converts to
 * 100, any other to 0, and a live value may override it while the job runs.
 */
public class ProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String jobType;
    private String creatorKey;
    private String creator;
    private String jobStatus;
    private int total;
    private Date createdAt;
    private Date completedAt;
    /**
     * A double, so a partial figure such as 37.5 fits, although convert itself only writes 100 or
     * 0.
     */
    private double progressedPercentage;

    /**
     * Copies each column one to one and then derives the percentage. The status check is an exact,
     * case-sensitive match with the constant first, so a status of "complete" or null gives 0
     * without throwing. For example, "COMPLETE" gives 100.0 and "RUNNING" gives 0.0. The entity
     * must not be null.
     */
    public static ProgressInfo convert(ProgressInfoEntity entity) {
        ProgressInfo model = new ProgressInfo();
        model.setID(entity.getID());
        model.setJobType(entity.getJobType());
        model.setCreatorKey(entity.getCreatorKey());
        model.setCreator(entity.getCreator());
        model.setJobStatus(entity.getJobStatus());
        model.setTotal(entity.getTotal());
        model.setCreatedAt(entity.getCreatedAt());
        model.setCompletedAt(entity.getCompletedAt());
        model.setProgressedPercentage("COMPLETE".equals(entity.getJobStatus()) ? 100 : 0);
        return model;
    }

    public int getID() { return id; }
    public void setID(int id) { this.id = id; }
    public String getJobType() { return jobType; }
    public void setJobType(String jobType) { this.jobType = jobType; }
    public String getCreatorKey() { return creatorKey; }
    public void setCreatorKey(String creatorKey) { this.creatorKey = creatorKey; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getJobStatus() { return jobStatus; }
    public void setJobStatus(String jobStatus) { this.jobStatus = jobStatus; }
    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    public Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
    public Date getCompletedAt() { return completedAt; }
    public void setCompletedAt(Date completedAt) { this.completedAt = completedAt; }
    public double getProgressedPercentage() { return progressedPercentage; }
    public void setProgressedPercentage(double progressedPercentage) { this.progressedPercentage = progressedPercentage; }
}
