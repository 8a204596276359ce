/*
 * Adds a ChatBackgroundBean to DownloadEvent; inherited state is left as DownloadEvent's
 * no-argument constructor sets it.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ChatBackgroundBean;

public class DownloadIndexBackgroundEvent extends DownloadEvent {

    public ChatBackgroundBean chatBackgroundBean;

    public DownloadIndexBackgroundEvent(ChatBackgroundBean chatBackgroundBean){
        this.chatBackgroundBean = chatBackgroundBean;
    }

}
