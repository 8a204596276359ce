package com.ogaclejapan.smarttablayout;

/**
 * Supplies colors per tab; each call gets the position of the tab being drawn.
 */
interface TabColorizer {

    /**
     * @return {@link Color} for the indicator along with the given position.
     */
    int getIndicatorColor(final int position);

    /**
     * @return {@link Color} for the divider along with the given position.
     */
    int getDividerColor(final int position);

}
