package callara.client.android.library.bean;

import callara.client.android.library.http.bean.BasePageBean;

import java.util.List;

public class MedicineListBean extends BasePageBean {
    public List<MedicineBean> medicineList;
}
