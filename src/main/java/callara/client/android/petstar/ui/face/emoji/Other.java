package callara.client.android.petstar.ui.face.emoji;

import callara.client.android.petstar.R;

/**
 * Keys that are not emojis: DATA[0] is the backspace key.
 */
public class Other {
    public static final Emojicon[] DATA = {
            new Emojicon(R.drawable.sym_keyboard_delete_holo_dark, '\uFFFF', "")
    };
}
