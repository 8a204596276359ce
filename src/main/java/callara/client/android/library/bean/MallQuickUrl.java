/*
 * Holds three shop shortcut URLs as serializable strings: the user center, the shopping cart and
 * the product category page.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class MallQuickUrl implements Serializable {

    private static final long serialVersionUID = -8613486145214777649L;

    /**
     * 用户中心
     */
    public String userCenter; //:"http://xxx.html",//
    /**
     * 购物车
     */
    public String shoppingCart; //:"http://xxx.html",//
    /**
     * 商品分类
     */
    public String category; //:"http://xxx.html"
}
