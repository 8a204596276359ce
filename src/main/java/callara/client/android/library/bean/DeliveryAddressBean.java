/*
 * Holds one delivery address as serializable data: the recipient name, the city id, the full area
 * text, the detailed address, the postcode and the phone number.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class DeliveryAddressBean implements Serializable {

    private static final long serialVersionUID = 8909047553259016523L;

    public String name;
    public int cityId;
    public String area;     //完整地址
    public String address;  //详细地址
    public String post;     //邮编

    public String mobile;   //电话
}
