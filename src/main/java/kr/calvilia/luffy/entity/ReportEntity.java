/*
 * Active Objects table of dated counts, one Date and one int per row, with @Preload loading both
 * at once.
 */
package kr.calvilia.luffy.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ReportEntity extends Entity {

    public Date getCheckDate();

    public void setCheckDate(Date checkDate);

    public int getCount();

    public void setCount(int count);





}
