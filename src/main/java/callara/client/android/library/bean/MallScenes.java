/*
 * Describes one shop scene tile: an icon and a target URL, plus a type label with its hex color
 * text, its icon and its time description text.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class MallScenes implements Serializable {

    private static final long serialVersionUID = 7995227243551915125L;

    public String icon; //:“http://www.baidu.com/xx/we.png”,
    public String url; //:“http://www.baidu.com/xx/we.html”

    /**
     * 1.特价，2.人气新品，3.时令，4.广告
     */
    public String typeTitle; //:“特价”
    public String typeColor; //:“#fff000”
    public String typeIcon; //:“http://www.baidu.com/xx/we.png”,
    public String typeTimeDes;  //:"09：00；14：00"
}
