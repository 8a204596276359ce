/*
 * Wraps a serializable list of PetBean profiles.
 */
package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class PetListBean implements Serializable {
    public List<PetBean> pets;
}
