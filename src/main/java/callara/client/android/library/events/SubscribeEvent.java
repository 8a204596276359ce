package callara.client.android.library.events;

import callara.client.android.library.bean.PartyBean;

public class SubscribeEvent {
    public PartyBean partyBean;

    public SubscribeEvent(PartyBean partyBean) {
        this.partyBean = partyBean;
    }
}
