package callara.client.android.library.entity;

/**
 * One photo filter of a filter pack's .info JSON; fileName and icon are made absolute on load.
 */
public class Filter {
    public String fileName;
    public String icon;
}
