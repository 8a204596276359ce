/*
 * Extends DownloadEvent with a target type, a target id and a ChatBackgroundBean, all fixed by the
 * single constructor.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ChatBackgroundBean;

public class DownloadChatBackgroundEvent extends DownloadEvent {

    public int targetType;
    public long targetId;
    public ChatBackgroundBean chatBackgroundBean;

    /**
     * Only the three fields declared here are assigned; inherited DownloadEvent state is left as
     * its no-argument constructor sets it.
     */
    public DownloadChatBackgroundEvent(int targetType, long targetId,
                                       ChatBackgroundBean chatBackgroundBean){
        this.targetType = targetType;
        this.targetId = targetId;
        this.chatBackgroundBean = chatBackgroundBean;
    }

}
