/*
 * Describes one shop layout block with a modelId, a color string and its list of MallScenes tiles.
 * The six TYPE_ constants number the layouts from 1 to 6. They range from four tiles in a row to a
 * single large tile with or without a countdown.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class MallScenesBean implements Serializable {

    private static final long serialVersionUID = -2468696757129718702L;

    /**
     * 四个一排
     */
    public static final int TYPE_FOUR_COUNT = 1;
    /**
     * 一个在左，两个右
     */
    public static final int TYPE_THREE_COUNT_LEFT_ONE = 2;
    /**
     * 上下2行2列
     */
    public static final int TYPE_TWO_COUNT = 3;
    /**
     * 3横行排
     */
    public static final int TYPE_THREE_COUNT_HORIZONTAL = 4;
    /**
     * 一个大的，无倒计时
     */
    public static final int TYPE_ONE_COUNT_NO_CARRYING_DATA = 5;
    /**
     * 1个大的，有倒计时
     */
    public static final int TYPE_ONE_COUNT_CARRYING_DATA = 6;

    public int modelId; //:1
    public String color;//:"#fff000",
    public List<MallScenes> scenes;
}
