/*
 * Registers PushHandler with GameActivity when the class initializes, before any activity instance
 * runs, and supplies the title and launcher icon the shared framework code reads.
 */
package app.ember;

import com.rallavel.rooster.R;
import com.telrobex.app.GameActivity;
import com.telrobex.app.PushNotificationReceiver;

public class MainActivity extends GameActivity {
    static {
        GameActivity.PushHandler = PushHandler.class;
    }

    @Override
    public String getAppTitle() {
        return "Rooster";
    }

    /**
     * Tells the shared receiver which activity to open and which drawable to show.
     */
    public static class PushHandler extends PushNotificationReceiver {
        @Override
        public Class<?> getActivityClass() {
            return MainActivity.class;
        }
        @Override
        public int getIconId() {
            return R.drawable.ic_launcher;
        }
    }
}
