/*
 * Active Objects table of exclusion targets; @Preload makes fetched rows load all columns at once,
 * and the static convert copies a row into a detached Exclude.
 */
package kr.calvilia.luffy.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface ExcludeEntity extends Entity {
    /**
     * Copies both columns into a new Exclude; a null entity throws NullPointerException.
     */
    public static Exclude convert(ExcludeEntity entity) {
        Exclude model = new Exclude();
        model.setExcludeTarget(entity.getExcludeTarget());
        model.setExcludeTargetType(entity.getExcludeTargetType());
        return model;
    }

    public int getExcludeTargetType();

    public void setExcludeTargetType(int excludeTargetType);

    public String getExcludeTarget();

    public void setExcludeTarget(String excludeTarget);
}
