/*
 * Serializable holder of two integer lists, one used and one not used.
 */
package callara.client.android.library.http.bean;

import java.io.Serializable;
import java.util.List;

public class GetCardList implements Serializable {

    public List<Integer> usedList;
    public List<Integer> notUsedList;
}
