/*
 * Bundles seven ReceiveAdMessageRequestBody values, one per ad slot named by each field, all set
 * together by one constructor. The constructor stores what it is given without checks, so any slot
 * may hold null.
 */
package callara.client.android.library.events.message;

import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;

public class ReceiveAdEvent {
    public ReceiveAdMessageRequestBody choiceAds;
    public ReceiveAdMessageRequestBody servicesAds;
    public ReceiveAdMessageRequestBody expertHelpAds;
    public ReceiveAdMessageRequestBody indexOneAds;
    public ReceiveAdMessageRequestBody indexTwoAds;
    public ReceiveAdMessageRequestBody indexThreeAds;
    public ReceiveAdMessageRequestBody momentAds;

    /**
     * Argument order matches field order; since all seven share one type, swapping two arguments
     * still compiles, so call sites must keep this exact order.
     */
    public ReceiveAdEvent(ReceiveAdMessageRequestBody choiceAds,
                          ReceiveAdMessageRequestBody servicesAds,
                          ReceiveAdMessageRequestBody expertHelpAds,
                          ReceiveAdMessageRequestBody indexOneAds,
                          ReceiveAdMessageRequestBody indexTwoAds,
                          ReceiveAdMessageRequestBody indexThreeAds,
                          ReceiveAdMessageRequestBody momentAds){
        this.choiceAds = choiceAds;
        this.servicesAds = servicesAds;
        this.expertHelpAds = expertHelpAds;
        this.indexOneAds = indexOneAds;
        this.indexTwoAds = indexTwoAds;
        this.indexThreeAds = indexThreeAds;
        this.momentAds = momentAds;
    }
}
