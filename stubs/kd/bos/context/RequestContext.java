/*
 * Stand-in for the host platform: who is calling, one context for this JVM.
 */
package kd.bos.context;

/**
 * The current request's user and address.
 */
public class RequestContext {

    /**
     * One instance serves every caller here, unlike the platform, where each request's thread has
     * its own context.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private String userType;
    private String loginIP;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /**
     * "3" is a supplier user.
     */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
