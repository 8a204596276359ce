package callara.client.android.library.bean;

import callara.client.android.library.http.bean.BasePageBean;

import java.util.List;

public class SportRankListBean extends BasePageBean {
    public List<SportRankBean> sportsRanks;
    public int currentRank;
    public int currentScore;
}
