/*
 * Event holding one news category list bean, stored by reference in a public field.
 */
package callara.client.android.petstar.ui.event;

import callara.client.android.library.http.bean.NewsCatesListBean;

public class NewCatesUpdateEvent {
	public NewsCatesListBean newsCatesListBean;

	public NewCatesUpdateEvent(NewsCatesListBean newsCatesListBean) {
		this.newsCatesListBean = newsCatesListBean;
	}
}
