package callara.client.android.library.entity;

/**
 * Care advice for one notice type of one pet race: the notice's name and the suggested scheme.
 */
public class NoticeBean {
    public int raceId;
    public int noticeType;
    public String noticeName;
    public String scheme;
}
