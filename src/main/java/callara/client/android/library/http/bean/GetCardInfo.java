/*
 * Wraps a single CardInfo under the field cardsInfo, with no logic.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.CardInfo;

public class GetCardInfo {

    public CardInfo cardsInfo;
}
