package org.solmerex.yakboodae;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import mapserver.MapServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YakboodaeTest {

    static MapServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MapServer();
        server.useAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** starts the app the way the launcher does, and waits for its first map */
    static Yakboodae launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Yakboodae activity = (Yakboodae) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Yakboodae.class), intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    interface Condition { boolean holds(); }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, condition.holds());
    }

    /** job 1; the README's start command runs it to print the screen and save a picture of it */
    @Test
    public void start() throws Exception {
        Yakboodae activity = launch();
        int now = activity.mapMgr.getMapSource("Flymet").getFrameForTime(System.currentTimeMillis());
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        TextView dateView = activity.findViewById(R.id.dateView);
        assertEquals("Flymet", activity.getTitle().toString());
        assertEquals(now, seekBar.getProgress());
        assertEquals(DateFormat.format("EEEE dd MMM , k:mm",
                activity.mapMgr.getMapSource("Flymet").getCalendarForFrame(now)).toString(), dateView.getText().toString());
        assertEquals("http://flymet.meteopress.cz/cr/srzk" + now + ".png", server.requests.get(0));
        assertEquals(Color.BLUE, activity.zoomableImageView.originalBitmap.getPixel(5, 5));

        System.out.println("title: " + activity.getTitle() + "\ndate: " + dateView.getText());
        for (int id : new int[] { R.id.providerSpinner, R.id.areaSpinner, R.id.variableSpinner })
            System.out.println(((Spinner) activity.findViewById(id)).getSelectedItem());
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
