/*
 * Adds a ChatBackgroundBean to DownloadEvent through its only constructor, with no target fields,
 * like the index and common variants.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ChatBackgroundBean;

public class DownloadUserInfoBackgroundEvent extends DownloadEvent {

    public ChatBackgroundBean chatBackgroundBean;

    public DownloadUserInfoBackgroundEvent(ChatBackgroundBean chatBackgroundBean){
        this.chatBackgroundBean = chatBackgroundBean;
    }

}
