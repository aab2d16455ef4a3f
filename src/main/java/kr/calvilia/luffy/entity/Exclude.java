/*
 * Serializable value object pairing an int target type with a target string, filled from a stored
 * row by ExcludeEntity.convert.
 */
package kr.calvilia.luffy.entity;

import java.io.Serializable;

// === EXCLUDE TARGET ===
public class Exclude implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The type code is not checked here, so any int is kept.
     */
    private int excludeTargetType;
    private String excludeTarget;

    public int getExcludeTargetType() {
        return excludeTargetType;
    }

    public void setExcludeTargetType(int excludeTargetType) {
        this.excludeTargetType = excludeTargetType;
    }

    public String getExcludeTarget() {
        return excludeTarget;
    }

    public void setExcludeTarget(String excludeTarget) {
        this.excludeTarget = excludeTarget;
    }
}
