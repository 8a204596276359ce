package callara.client.android.library.entity;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * A sticker face picked for sending: its pack (mapsId), picture (picId), name and image uri.
 */
public class MapFace {
    public long mapsId;
    public long picId;
    public String name;
    public String attachmentUri;

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }
}
