/*
 * Describes one image referenced from an article body: its reference key, its source URL and a
 * width*height size string.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class NewsImageBean implements Serializable {

    private static final long serialVersionUID = -2611566269115002829L;

    public String ref; //引用字段
    public String src; //图片连接
    public String pixel;//格式（宽*高） 736*313
}
