// Stand-in for the payment SDK: the values of the payment in progress.
package com.minevio.pay;

public class MainApplication {
    public static String APP_ID;
    public static String tokenId;
    public static String mchId;
}
