/*
 * Stand-in for the StandOut floating-window library, which no package registry serves: only the
 * members that the app calls or overrides. A StandOutWindow is a service; closeAll starts it with
 * a close-all request, on which it stops.
 */
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {

    public static final String ACTION_CLOSE = "CLOSE";
    public static final String ACTION_CLOSE_ALL = "CLOSE_ALL";

    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    public abstract String getAppName();

    public abstract int getAppIcon();

    public int getFlags(int id) {
        return 0;
    }

    public String getPersistentNotificationMessage(int id) {
        return "";
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public void onReceiveData(int id, int requestCode, Bundle data,
                              Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return new Intent(context, cls).setAction(ACTION_CLOSE).putExtra("id", id);
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
    }

    /**
     * Started only with a close or close-all request. This stand-in shows no window of its own, so
     * once closed the service has nothing left to show and stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action stops the whole service, ACTION_CLOSE for a single id included, whereas the
        // library closes just the window of that id.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public StandOutLayoutParams(int id, int type, int w, int h, int xpos, int ypos) {
            super(w, h, type, 0, android.graphics.PixelFormat.TRANSLUCENT);
            x = xpos;
            y = ypos;
        }
    }
}
