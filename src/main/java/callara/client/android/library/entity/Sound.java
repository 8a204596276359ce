package callara.client.android.library.entity;

/**
 * One funny voice of a sound pack's .info JSON; the file names are made absolute on load.
 */
public class Sound {
    public String name;
    public String fileName;
    public String icon;
    public String thumb;
}
