package callara.client.android.library.http.bean;

import com.google.gson.annotations.Expose;

import callara.client.android.library.bean.ContactUserBean;

import java.util.List;

public class UploadContactsBean {
    @Expose
    public List<ContactUserBean> list;
}
