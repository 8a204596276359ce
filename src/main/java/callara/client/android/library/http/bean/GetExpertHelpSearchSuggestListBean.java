package callara.client.android.library.http.bean;

import java.util.List;

public class GetExpertHelpSearchSuggestListBean {
    public List<String> suggests;
}
