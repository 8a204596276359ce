/*
 * Holds a picture-text message: one image string plus its list of article entries.
 */
package callara.client.android.library.entity;

import callara.client.android.library.bean.PictureTextInfoBean;

import java.util.List;

public class PictureTextMessage {

    public String image;
    public List<PictureTextInfoBean> articles;

}
