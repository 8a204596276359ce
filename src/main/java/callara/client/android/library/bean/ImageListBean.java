package callara.client.android.library.bean;

import java.util.List;

public class ImageListBean {
    public long id;
    public boolean result;
    public List<String> mImageUrls;
}
