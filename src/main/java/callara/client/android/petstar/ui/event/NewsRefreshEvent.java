package callara.client.android.petstar.ui.event;

import callara.client.android.library.bean.NewsCatesBean;

public class NewsRefreshEvent {
    public NewsCatesBean newsCatesBean;

    public NewsRefreshEvent(NewsCatesBean newsCatesBean) {
        this.newsCatesBean = newsCatesBean;
    }
}
