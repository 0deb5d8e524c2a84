package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身：苍穹平台有权组织结果 kd.bos.permission.api.HasPermOrgResult（是否全部组织有权、有权组织 ID 列表）。
 */
public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs != null ? hasPermOrgs : new ArrayList<>();
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
