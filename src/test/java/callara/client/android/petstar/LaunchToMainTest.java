package callara.client.android.petstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import callara.client.android.petstar.ui.main.MainActivity;

import org.junit.Test;

public class LaunchToMainTest extends UserFlow {
    @Test
    public void launcherThenLogInShowsTheMainTabs() throws Exception {
        signUp("13800000006", "secret6");
        logOut();

        firstRun("13800000006", "secret6", false);
        assertTrue(mScreens.top() instanceof MainActivity);
        String[][] tabs = {{"index", "首页"}, {"shared", "宠圈"}, {"store", "商城"}, {"services", "服务"}, {"me", "我"}};
        for (String[] tab : tabs) {
            TextView view = (TextView) mScreens.find(tab[0]);
            assertEquals(tab[1], view.getText().toString());
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }
    }
}
