/*
 * Adds a ChatBackgroundBean to DownloadEvent through the only constructor; unlike
 * DownloadChatBackgroundEvent it carries no target type or id.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ChatBackgroundBean;

public class DownloadCommonChatBackgroundEvent extends DownloadEvent {

    public ChatBackgroundBean chatBackgroundBean;

    public DownloadCommonChatBackgroundEvent(ChatBackgroundBean chatBackgroundBean){
        this.chatBackgroundBean = chatBackgroundBean;
    }

}
