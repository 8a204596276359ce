/*
 * Calls two external endpoints through a JSON-converter protocol built for a fixed host, and
 * returns the converted bean directly. No session key, envelope or errCode check is involved.
 * Every failure becomes the filter's default HttpException.
 */
package callara.client.android.library.store.remote;

import callara.client.android.library.account.Account;
import callara.client.android.library.exception.HttpExceptionFilter;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetSinaFriendsBean;
import callara.client.android.library.http.bean.InviteSinaFriendBean;
import callara.client.android.library.http.protocol.SinaHttpProtocol;
import callara.client.android.utils.ClientException;

public class HttpSinaStore {
    private Account mAccount;

    public HttpSinaStore(Account account) {
        this.mAccount = account;
    }

    /**
     * The access token, uid, page and count go straight to SinaHttpProtocol. Whatever bean the
     * converter produces is returned as is.
     */
    public GetSinaFriendsBean getBilateral(String sinaAccessToken, String sinaUid, int page, int count) throws ClientException {
        try {
            return HttpProtocolFactory.getInstance().
                    newJsonConverterProtocol("https://api.weibo.com", SinaHttpProtocol.class).
                    getBilateral(sinaAccessToken,sinaUid,page,count);
        } catch (Exception ex) {
            // Even an HttpException thrown by the call is replaced here, unlike in the other
            // stores. Callers only ever see the default exception.
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }

    /**
     * Uses a different fixed host from getBilateral and sends the caller's data string without
     * touching it.
     */
    public InviteSinaFriendBean inviteFriend(String sinaAccessToken, String sinaUid, String data) throws ClientException {
        try {
            return HttpProtocolFactory.getInstance().
                    newJsonConverterProtocol("https://m.api.weibo.com", SinaHttpProtocol.class).
                    inviteFriend(sinaAccessToken,sinaUid,data);
        } catch (Exception ex) {
            throw HttpExceptionFilter.getInstance().getDefaultHttpException();
        }
    }
}
