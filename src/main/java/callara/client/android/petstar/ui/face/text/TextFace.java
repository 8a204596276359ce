/*
 * Holds the emoticon strings the text-face keyboard shows and the marker that stands for its
 * delete key. Both fields are public, static and mutable. TextFacePageView copies DATA only when
 * it builds its pages, so changes made after a page view exists do not reach that view.
 */
package callara.client.android.petstar.ui.face.text;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字表情
 */
public class TextFace {
    ///所有文字表情
    public static List<String> DATA = new ArrayList<String>();
    ///删除文字表情的标识
    public static String DELETE = "";

    static {

        // The order of these adds is the order on screen. TextFacePageView cuts the list into
        // pages of 11 in this order. The 98 entries added here fill eight full pages and a ninth
        // page of 10.
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        DATA.add("");
        // Adding or removing entries changes only the number of pages. Each page still holds at
        // most 11 entries plus the delete key, which fits the 4 by 3 grid the page view lays out.
        DATA.add("");


    }
}
