package callara.client.android.library.http.bean;

import java.io.Serializable;

public class BasePageBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long time;
    public int count;
}
