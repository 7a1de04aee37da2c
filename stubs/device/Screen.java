// Stand-in for the phone's display: the SurfaceView's holder locks a Canvas on a Bitmap of the
// view's size (none before the view is laid out, as no surface exists yet) and keeps the last
// frame posted.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
    private static Bitmap frame;
    private static int frames;
    private static Thread painter;

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        private Bitmap locked;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (realView.getWidth() == 0) return null;
            painter = Thread.currentThread();
            locked = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(locked);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (Screen.class) {
                frame = locked;
                frames++;
                Screen.class.notifyAll();
            }
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static synchronized void reset() {
        frame = null;
        frames = 0;
        painter = null;
    }

    public static synchronized int frames() {
        return frames;
    }

    /** The thread that drew the last frame. */
    public static Thread painter() {
        return painter;
    }

    /** Waits up to 30 s for the given number of frames since reset and returns the last one. */
    public static synchronized Bitmap frameAfter(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (frames < count && System.currentTimeMillis() < end) Screen.class.wait(100);
        return frame;
    }
}
