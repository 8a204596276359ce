/*
 * Paged list of PetLocationBean entries, extending BasePageBean.
 */
package callara.client.android.library.http.bean;

import java.util.List;

public class PetLocationListBean extends BasePageBean {

    public List<PetLocationBean> petLocations;

}
