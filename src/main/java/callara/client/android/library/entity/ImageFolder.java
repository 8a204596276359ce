package callara.client.android.library.entity;

import android.text.TextUtils;

import java.util.List;

/**
 * A gallery folder. Two folders are equal when their paths are, which is how pictures get grouped.
 */
public class ImageFolder {
    public String name;
    public String path;
    public Image cover;
    public List<Image> images;

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageFolder && TextUtils.equals(path, ((ImageFolder) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
