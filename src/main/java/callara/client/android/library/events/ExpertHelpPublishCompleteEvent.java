package callara.client.android.library.events;

import callara.client.android.library.bean.ExpertHelpBean;

public class ExpertHelpPublishCompleteEvent {
    public ExpertHelpBean expertHelpBean;

    public ExpertHelpPublishCompleteEvent(ExpertHelpBean expertHelpBean) {
        this.expertHelpBean = expertHelpBean;
    }
}
