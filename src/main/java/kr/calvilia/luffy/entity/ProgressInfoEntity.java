/*
 * Active Objects table tracking jobs: type, creator key and name, status as a string, an int
 * total, and creation and completion Dates; @Preload loads every column when a row is fetched.
 */
package kr.calvilia.luffy.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ProgressInfoEntity extends Entity {
    String getJobType();

    void setJobType(String jobType);

    String getCreatorKey();

    void setCreatorKey(String creatorKey);

    String getCreator();

    void setCreator(String creator);

    String getJobStatus();

    void setJobStatus(String jobStatus);

    int getTotal();

    void setTotal(int total);

    Date getCreatedAt();

    void setCreatedAt(Date createdAt);

    Date getCompletedAt();

    void setCompletedAt(Date completedAt);
}
