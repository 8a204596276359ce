/*
 * Event pairing a news item id with its video play count.
 */
package callara.client.android.petstar.ui.event;

public class NewsVideoPlayCountEvent {
	public long newsId;
	public long  playCount;

	public NewsVideoPlayCountEvent(long newsId, long playCount) {
		this.newsId = newsId;
		this.playCount = playCount;
	}
}
