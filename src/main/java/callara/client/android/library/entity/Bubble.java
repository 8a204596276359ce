package callara.client.android.library.entity;

import java.util.List;

/**
 * One speech bubble sticker of the photo editor, read from the bubble pack's .info JSON. The file
 * names are relative to the pack folder until the loader makes them absolute.
 */
public class Bubble {
    public String iconName;
    public String defaultIconName;
    public String textColor;
    public float strokeWidth;
    public String strokeColor;
    /** Text insets inside the bubble image, four values in order. */
    public List<Float> edgeInsets;
}
