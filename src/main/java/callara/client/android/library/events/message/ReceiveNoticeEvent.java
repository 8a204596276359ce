package callara.client.android.library.events.message;

import callara.client.android.library.db.dao.NoticeModel;

import java.util.List;

public class ReceiveNoticeEvent {
    public List<NoticeModel> noticeModels;

    public ReceiveNoticeEvent(List<NoticeModel> noticeModels) {
        this.noticeModels = noticeModels;
    }
}
