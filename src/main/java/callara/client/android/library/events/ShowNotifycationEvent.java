package callara.client.android.library.events;

public class ShowNotifycationEvent {
    public String ticker;
    public String contentTitle;
    public String contentText;

    public ShowNotifycationEvent(String ticker, String contentTitle, String contentText) {
        this.ticker = ticker;
        this.contentTitle = contentTitle;
        this.contentText = contentText;
    }
}
