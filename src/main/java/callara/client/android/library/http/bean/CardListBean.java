/*
 * Holds a card list reply, made of a cover string and CardBean items, and converts itself to and
 * from JSON through the shared GsonUtils instance.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.CardBean;

import java.util.List;

import yourpet.client.android.corelibrary.GsonUtils;

public class CardListBean {

    public String cover;

    public List<CardBean> cards;

    /**
     * Card id constants run from 1 through 12 without gaps.
     */
    public static final int CARD_ID_HELP            = 1;
    public static final int CARD_ID_PARTY           = 2;
    public static final int CARD_ID_NEWS            = 3;
    public static final int CARD_ID_SHARE           = 4;
    public static final int CARD_ID_HARDWARE        = 5;
    public static final int CARD_ID_PET_NOTICE      = 6;
    public static final int CARD_ID_TOOLS           = 7;
    public static final int CARD_ID_STUDY           = 8;
    public static final int CARD_ID_SHOP            = 9;

    public static final int CARD_ID_ADOPT           = 10;
    public static final int CARD_ID_GAME            = 11;
    public static final int CARD_ID_STORE           = 12;

    /**
     * Serializes this object with GsonUtils parseIfNull.
     */
    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }

    /**
     * Static factory for JSON text; passes the class and the text to GsonUtils parseIfNull.
     */
    public static CardListBean toCardListBean(String jsonString) {
        return GsonUtils.getInstance().parseIfNull(CardListBean.class, jsonString);
    }

}
