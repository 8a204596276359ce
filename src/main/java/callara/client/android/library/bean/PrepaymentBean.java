/*
 * Holds a payment token id and an amount in fen, stored as a long.
 */
package callara.client.android.library.bean;

public class PrepaymentBean {

    /**
     * Token ID
     */
    public String  tokenId;

    /**
     * 金额（分）
     */
    public long fee;
}
