package de.vw.exam.server.bcf.modelling.admin.repair.movedomains;

/**
 * @generated NOT
 * @statefree
 * */
public class LatestInfo {

    private long domainId;

    private long lastestPickerId;

    private long publishedPickerId;

    private int branchId;

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public long getLastestPickerId() {
        return lastestPickerId;
    }

    public void setLastestPickerId(long lastestPickerId) {
        this.lastestPickerId = lastestPickerId;
    }

    public long getPublishedPickerId() {
        return publishedPickerId;
    }

    public void setPublishedPickerId(long publishedPickerId) {
        this.publishedPickerId = publishedPickerId;
    }

    public int getBranchId() {
        return branchId;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    /**
     * @generated NOT
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "LatestInfo(domain=" + domainId + ",branch=" + branchId
                + ",latest=" + lastestPickerId + ",published="
                + publishedPickerId + ")";
    }

}
