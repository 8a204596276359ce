/*
 * Holds one news comment with its author, floor, time and like count. The like state is a private
 * int that isLiked reads and setLike writes.
 */
package callara.client.android.library.bean;

/**
 * 新闻评论
 */
public class NewsReviewBean {
    public long reviewId;      //评论ID
    public String content;      //评论内容
    public int floor;           //楼层
    public long reviewTime;    //评论时间(单位毫秒)
    public int likeNum;         //点赞数
    /**
     * setLike stores 1 or 2, and isLiked is true only for 1, so the parsed default 0 reads as not
     * liked.
     */
    private int isLiked;        //是否点赞
    public UserBean user;       //用户
    public UserBean atUser;     //被点赞用户
    public long toReviewId;    //被点赞评论ID

    public boolean isLiked() {
        return isLiked == 1;
    }

    public void setLike(boolean like) {
        isLiked = like ? 1 : 2;
    }
}
