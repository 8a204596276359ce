/*
 * Records that a news item was read at a given timestamp. Equality and hashing use only newsId, so
 * hash-based sets keep one entry per article. compareTo orders entries by timeStamp, newest first.
 * Two entries can therefore be equal while comparing unequal, and the reverse can also happen.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

public class NewsReadStatusBean implements Serializable, Comparable<NewsReadStatusBean> {
    private static final long serialVersionUID = -2910438933593167794L;

    public long timeStamp;
    public long newsId;

    public NewsReadStatusBean() {

    }

    public NewsReadStatusBean(long newsId) {
        this.newsId = newsId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || this.getClass() != o.getClass()) {
            return false;
        } else {
            NewsReadStatusBean bean = (NewsReadStatusBean) o;
            return this.newsId == bean.newsId;
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does. For example, id 5
        // gives 5, and ids that differ only in their high bits may collide.
        return (int) (newsId ^ newsId >>> 32);
    }

    @Override
    public int compareTo(NewsReadStatusBean another) {
        // Returning -1 for the larger timestamp puts newer reads first. Equal timestamps return 0
        // even when newsId differs.
        int result = 0;
        if (timeStamp > another.timeStamp) {
            result = -1;
        } else if (timeStamp < another.timeStamp) {
            result = 1;
        }
        return result;
    }
}
