package callara.client.android.library.entity;

import callara.client.android.library.bean.PetBean;

/**
 * Body of a pet card chat message (type 7): the pet as JSON.
 */
public class PetCardMessage extends PetBean {
    private static final long serialVersionUID = 1L;
}
