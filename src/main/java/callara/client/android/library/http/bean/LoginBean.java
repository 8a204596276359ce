/*
 * Login reply held as plain public members: user, the hosts bean, session id, coin count, sysTime
 * and several flags and codes, with no logic.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.HostsBean;
import callara.client.android.library.bean.UserBean;

public class LoginBean {
    public UserBean user;
    public HostsBean urls;
    public String sessionId;
    public long coin;
    public String disabled;
    public String inviteCode;
    public int privacy;
    public long sysTime;
    public String jumpPage;
    public int updateUserInfo;
}
