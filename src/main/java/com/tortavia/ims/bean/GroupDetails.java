package com.tortavia.ims.bean;

/**
 * One membership row of group_contacts: the group, a member number, its status (A, U or D), its
 * admin flag, its sync flag and who created it. callerName is only set for members pulled from the
 * server.
 */
public class GroupDetails {
    private String groupId;
    private String groupCallerId;
    private String status;
    private String isAdmin;
    private String isSync;
    private String createdBy;
    private String callerName;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupCallerId() {
        return groupCallerId;
    }

    public void setGroupCallerId(String groupCallerId) {
        this.groupCallerId = groupCallerId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getIsSync() {
        return isSync;
    }

    public void setIsSync(String isSync) {
        this.isSync = isSync;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }
}
