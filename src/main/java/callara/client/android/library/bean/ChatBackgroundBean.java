package callara.client.android.library.bean;

import android.net.Uri;

public class ChatBackgroundBean {
    private static final long ID_DEFAULT = -1;
    private static final long ID_PHOTO = -2;
    public long id;
    public String icon;
    public String bigImage;

    public static ChatBackgroundBean makeDefault() {
        ChatBackgroundBean bean = new ChatBackgroundBean();
        bean.id = ID_DEFAULT;
        return bean;
    }

    public static ChatBackgroundBean makeDefault(String icon) {
        ChatBackgroundBean bean = makeDefault();
        bean.icon = icon;
        bean.bigImage = icon;
        return bean;
    }

    public static ChatBackgroundBean makePhoto(Uri uri) {
        ChatBackgroundBean bean = new ChatBackgroundBean();
        bean.id = ID_PHOTO;
        bean.icon = uri.toString();
        bean.bigImage = uri.toString();
        return bean;
    }

    public boolean isDefault() {
        return id == ID_DEFAULT;
    }

    public boolean isPhoto() {
        return id == ID_PHOTO;
    }
}
