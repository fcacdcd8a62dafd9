/*
 * Drives the whole app under Robolectric, launched as the launcher would, with every map download
 * answered by the local MapServer through the JVM's HTTP proxy setting. Each test acts on the
 * screen (spinners, seek bar, buttons, menu, touches) and checks the title, frame, date label,
 * last requested URL and the colour of the shown map, which MapServer picks per variable. change
 * and waitFor pump the main looper until the asynchronous load lands. The server is shared by all
 * tests, so request counts are compared as differences.
 */
package org.solmerex.yakboodae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cz.dordetia.promise.PromiseTest;

import mapserver.MapServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics mode gives bitmaps real pixels, which assertShows and the saved screen picture
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YakboodaeTest {

    /**
     * One server for the whole class; its request log keeps growing across tests.
     */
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

    /**
     * Holds the controller of the most recent launch so a test can destroy that activity.
     */
    static ActivityController<? extends Yakboodae> launched;

    /** starts the app the way the launcher does, and waits for its first map */
    static Yakboodae launch() throws Exception {
        // Looking up the launch intent and its component class checks that the manifest's launcher
        // entry is a Yakboodae.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launched = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Yakboodae.class), intent).setup();
        Yakboodae activity = launched.get();
        // The main layout turning visible is taken as the sign that the first map has loaded.
        waitFor(() -> activity.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    interface Condition { boolean holds(); }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * round so posted results get delivered; the final assertion fails the test if the condition
     * never held.
     */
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
        // The app opens on Flymet at the frame for the current time, so the test computes the same
        // frame to compare.
        int now = activity.mapMgr.getMapSource("Flymet").getFrameForTime(System.currentTimeMillis());
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        TextView dateView = activity.findViewById(R.id.dateView);
        assertEquals("Flymet", activity.getTitle().toString());
        assertEquals(now, seekBar.getProgress());
        assertEquals(DateFormat.format("EEEE dd MMM , k:mm",
                activity.mapMgr.getMapSource("Flymet").getCalendarForFrame(now)).toString(), dateView.getText().toString());
        // Precipitation over the first area is the default, which is the srzk map under cr with
        // the frame number appended.
        assertEquals("http://flymet.meteopress.cz/cr/srzk" + now + ".png", lastRequest());
        // MapServer paints srzk maps blue.
        assertShows(activity, Color.BLUE);

        System.out.println("title: " + activity.getTitle() + "\ndate: " + dateView.getText());
        for (int id : new int[] { R.id.providerSpinner, R.id.areaSpinner, R.id.variableSpinner })
            System.out.println(((Spinner) activity.findViewById(id)).getSelectedItem());
        // Drawing the decor view onto a bitmap of its size captures the whole window, saved as a
        // PNG under target.
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** runs an action on the screen and waits for the map that it brings */
    static void change(Yakboodae activity, Runnable action) throws InterruptedException {
        // Compares by identity: any new bitmap object counts as the action's result, and an action
        // that loads nothing makes waitFor fail after its five seconds.
        Bitmap old = activity.zoomableImageView.originalBitmap;
        action.run();
        waitFor(() -> activity.zoomableImageView.originalBitmap != old);
    }

    /** the map shown has the variable's colour, within what a JPEG from the file cache keeps */
    static void assertShows(Yakboodae activity, int colour) {
        // Pixel (5, 5) lies outside the white text box that MapServer draws from (20, 20), so it
        // carries the fill colour. The summed channel difference must stay below 16, e.g. a read
        // of (2, 3, 250) against blue (0, 0, 255) sums 2 + 3 + 5 = 10 and passes.
        int pixel = activity.zoomableImageView.originalBitmap.getPixel(5, 5);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(colour))
                + Math.abs(Color.green(pixel) - Color.green(colour)) + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 16);
    }

    static String lastRequest() {
        // Gives the newest URL from MapServer's log; with an empty log get(-1) throws.
        return server.requests.get(server.requests.size() - 1);
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no modifier keys, so each event is a fresh
        // single-pointer event.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** drags the seek bar's thumb from its place to x, and lets go when told */
    static void drag(SeekBar seekBar, float x, boolean letGo) {
        // The thumb's bounds are measured inside the padding, so the left padding is added to get
        // the view's x.
        float from = seekBar.getThumb().getBounds().centerX() + seekBar.getPaddingLeft();
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, from, 10));
        // The move goes in two steps through the midpoint before reaching x; without ACTION_UP the
        // bar stays in its tracking state.
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, (from + x) / 2, 10));
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 10));
        if (letGo)
            seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, 10));
    }

    @Test
    public void providerSpinnerSwitchesSourceKeepingTheTime() throws Exception {
        Yakboodae activity = launch();
        MapSource flymet = activity.mapMgr.getMapSource("Flymet");
        MapSource medard = activity.mapMgr.getMapSource("Medard-online");
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        Spinner providers = activity.findViewById(R.id.providerSpinner);
        int flymetFrame = seekBar.getProgress();
        // Flymet's current frame time is converted to a Medard frame, clamped to 0 in case
        // getFrameForTime gives a negative number for a time before Medard's first frame.
        int medardFrame = Math.max(0, medard.getFrameForTime(flymet.getCalendarForFrame(flymetFrame).getTimeInMillis()));

        change(activity, () -> providers.setSelection(1));
        assertEquals("Medard-online", activity.getTitle().toString());
        assertEquals(medardFrame, seekBar.getProgress());
        // Medard offers 72 frames, 0 to 71.
        assertEquals(71, seekBar.getMax());
        // The Medard URL carries an initDate of six digits, underscore and two digits, then domain
        // 2, variable precip and the frame as offset.
        assertTrue(lastRequest(), lastRequest().matches("http://medard-online\\.cz/scripts/getimage\\.php\\?initDate=\\d{6}_\\d{2}"
                + "&domain=2&variable=precip&offset=" + medardFrame));

        change(activity, () -> providers.setSelection(0));
        assertEquals("Flymet", activity.getTitle().toString());
        // Switching back converts Medard's frame time to a Flymet frame, so the shown time is kept
        // both ways.
        assertEquals(flymet.getFrameForTime(medard.getCalendarForFrame(medardFrame).getTimeInMillis()), seekBar.getProgress());
    }

    @Test
    public void areaSpinnerSwitchesMapAndFrameCount() throws Exception {
        Yakboodae activity = launch();
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        Spinner areas = activity.findViewById(R.id.areaSpinner);
        int frame = seekBar.getProgress();

        change(activity, () -> areas.setSelection(1));
        // The second area has 96 frames, and its maps live under stev4d with the same frame
        // number.
        assertEquals(95, seekBar.getMax());
        assertEquals("http://flymet.meteopress.cz/stev4d/srzk" + frame + ".png", lastRequest());

        change(activity, () -> areas.setSelection(0));
        // Back on the first area the bar returns to 48 frames and keeps the frame it had.
        assertEquals(47, seekBar.getMax());
        assertEquals(frame, seekBar.getProgress());
    }

    @Test
    public void variableSpinnerPicksSupportedVariables() throws Exception {
        Yakboodae activity = launch();
        Spinner variables = activity.findViewById(R.id.variableSpinner);
        int frame = ((SeekBar) activity.findViewById(R.id.seekBar1)).getProgress();

        // The spinner lists the variables in Variable's declaration order, so ordinals are
        // positions.
        change(activity, () -> variables.setSelection(Variable.Temperature.ordinal()));
        assertEquals("http://flymet.meteopress.cz/cr/t2m" + frame + ".png", lastRequest());
        // t2m maps come back red.
        assertShows(activity, Color.RED);

        assertTrue(variables.getAdapter() instanceof ArrayAdapter);
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) variables.getAdapter();
        // Flymet's supported variables stay enabled in the adapter; Ozone, Dust and NO2 must be
        // disabled.
        assertTrue(adapter.isEnabled(Variable.Wind.ordinal()));
        for (Variable v : new Variable[] { Variable.Ozone, Variable.Dust, Variable.NO2 })
            assertFalse(v.toString(), adapter.isEnabled(v.ordinal()));

        // Forcing a disabled variable makes the app fall back to Precipitation, and the map turns
        // blue again.
        change(activity, () -> variables.setSelection(Variable.Ozone.ordinal()));
        waitFor(() -> variables.getSelectedItemPosition() == Variable.Precipitation.ordinal());
        assertShows(activity, Color.BLUE);
    }

    @Test
    public void seekBarMovesTheLabelAndLoadsTheFrameOnRelease() throws Exception {
        Yakboodae activity = launch();
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        TextView dateView = activity.findViewById(R.id.dateView);
        Bitmap shown = activity.zoomableImageView.originalBitmap;
        int requests = server.requests.size();

        // Dragging to the far end without letting go must update the date label to the frame under
        // the thumb, but neither load a map nor send a request.
        drag(seekBar, seekBar.getWidth(), false);
        assertEquals(DateFormat.format("EEEE dd MMM , k:mm",
                activity.mapMgr.getMapSource("Flymet").getCalendarForFrame(seekBar.getProgress())).toString(),
                dateView.getText().toString());
        // Idling the looper first runs anything the drag posted, so the checks below would catch a
        // late load.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, activity.zoomableImageView.originalBitmap);
        assertEquals(requests, server.requests.size());

        // Letting go loads the frame; the last frame, 47, is fetched as crdl/srzk23.png rather
        // than under cr.
        change(activity, () -> seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, seekBar.getWidth(), 10)));
        assertEquals("http://flymet.meteopress.cz/crdl/srzk23.png", lastRequest());
        assertEquals(47, seekBar.getProgress());
    }

    @Test
    public void previousAndNextButtonsStepAndWrap() throws Exception {
        Yakboodae activity = launch();
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        // Dragging to the end with release puts the bar on the last frame, 47.
        change(activity, () -> drag(seekBar, seekBar.getWidth(), true));
        assertEquals(47, seekBar.getProgress());

        // Next from the last frame wraps to 0; Previous from 0 wraps back to 47 and then steps to
        // 46.
        change(activity, () -> activity.findViewById(R.id.nextButton).performClick());
        assertEquals(0, seekBar.getProgress());

        change(activity, () -> activity.findViewById(R.id.prevButton).performClick());
        assertEquals(47, seekBar.getProgress());
        change(activity, () -> activity.findViewById(R.id.prevButton).performClick());
        assertEquals(46, seekBar.getProgress());
    }

    @Test
    public void playButtonLoopsAndPrefetchesUntilPaused() throws Exception {
        Yakboodae activity = launch();
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        ImageButton play = activity.findViewById(R.id.playButton);
        change(activity, () -> drag(seekBar, seekBar.getWidth(), true));
        assertEquals(47, seekBar.getProgress());

        // Play turns the button into a pause icon and advances from 47, wrapping to 0, while the
        // following frame 1 is requested ahead.
        play.performClick();
        assertSame(activity.getResources().getDrawable(android.R.drawable.ic_media_pause).getConstantState(),
                play.getDrawable().getConstantState());
        waitFor(() -> seekBar.getProgress() == 0);
        waitFor(() -> server.requests.contains("http://flymet.meteopress.cz/cr/srzk1.png"));

        // Pausing restores the play icon; after 1.5 s and an idle the frame hasn't moved.
        play.performClick();
        assertSame(activity.getResources().getDrawable(android.R.drawable.ic_media_play).getConstantState(),
                play.getDrawable().getConstantState());
        int frame = seekBar.getProgress();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(frame, seekBar.getProgress());

        // playing when the screen is destroyed: the player stops
        play.performClick();
        launched.destroy();
        // Destroying the activity while playing must shut down playerService within two seconds,
        // and selectedFrame then stays put.
        assertTrue(activity.playerService.awaitTermination(2, TimeUnit.SECONDS));
        frame = activity.selectedFrame;
        Thread.sleep(1500);
        assertEquals(frame, activity.selectedFrame);
    }

    @Test
    public void menuOpensTheSitesAndTheAboutDialog() throws Exception {
        Yakboodae activity = launch();
        Window menu = activity.getWindow();

        // Each item is triggered as if picked from the options menu; the site items start an
        // ACTION_VIEW intent for the provider's home page.
        menu.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_display_flymet, 0);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://flymet.meteopress.cz/", site.getDataString());
        menu.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_display_medard, 0);
        assertEquals("http://medard-online.cz/", shadowOf(activity).getNextStartedActivity().getDataString());

        menu.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_display_about, 0);
        // The about item shows a dialog whose title and message come from the about and
        // description strings.
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.about), shadowOf(about).getTitle().toString());
        assertEquals(activity.getString(R.string.description), shadowOf(about).getMessage().toString());
    }

    /**
     * Two down-up pairs at the same point make the double tap.
     */
    static void doubleTap(View view, float x, float y) {
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        }
    }

    @Test
    public void doubleTapZoomsDragPansAndDoubleTapFits() throws Exception {
        Yakboodae activity = launch();
        ZoomableImageView map = activity.zoomableImageView;
        // A view with no bitmap must survive measuring and drawing, and measures 0 high for a 400
        // px width.
        ZoomableImageView empty = new ZoomableImageView(activity);
        empty.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        empty.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        assertEquals(0, empty.getMeasuredHeight());
        // The tap is 16 px right of and 8 px below the centre, so moving it to the centre shows in
        // the matrix.
        float w = map.getWidth(), h = map.getHeight(), x = w / 2 + 16, y = h / 2 + 8;
        doubleTap(map, x, y);
        // Zoomed in, the view shows the original bitmap, and the tapped point, divided by ratio
        // into original-bitmap coordinates, is mapped to the view's centre.
        assertSame(map.originalBitmap, map.getBitmap());
        float[] spot = { x / map.ratio, y / map.ratio };
        map.matrix.mapPoints(spot);
        assertArrayEquals(new float[] { w / 2, h / 2 }, spot, 0.5f);

        // a drag that the scroll view hands on pans the map, with no gap at the edge it stops at
        ScrollView scrollView = activity.findViewById(R.id.scrollView1);
        // Waiting 600 ms keeps this touch from being read as another tap of the earlier double
        // tap.
        Thread.sleep(600);
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The move goes to the scroll view, which must not scroll but hand the drag to the map.
        // Dragged far right and up, the pan stops with the bitmap's left edge at 0 and its bottom
        // at the view's height.
        scrollView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 1000, y - 1000));
        assertEquals(0, scrollView.getScrollY());
        float[] corners = { 0, 0, map.originalBitmap.getWidth(), map.originalBitmap.getHeight() };
        map.matrix.mapPoints(corners);
        assertEquals(0, corners[0], 0.5f);
        assertEquals(h, corners[3], 0.5f);
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 1000, y - 1000));

        // Another double tap after a pause fits the scaled bitmap exactly to the view.
        Thread.sleep(600);
        doubleTap(map, x, y);
        assertSame(map.scaledBitmap, map.getBitmap());
        float[] fitted = { 0, 0, map.scaledBitmap.getWidth(), map.scaledBitmap.getHeight() };
        map.matrix.mapPoints(fitted);
        assertArrayEquals(new float[] { 0, 0, w, h }, fitted, 0.5f);
    }

    @Test
    public void mapsAreFetchedOnceAndReadFromTheFileCacheOnTheNextStart() throws Exception {
        Yakboodae activity = launch();
        int frame = ((SeekBar) activity.findViewById(R.id.seekBar1)).getProgress();
        String url = "http://flymet.meteopress.cz/cr/srzk" + frame + ".png";
        // Counts fetches of the current frame so far; after Next and Previous the count must be
        // unchanged, so the second visit comes from memory.
        int fetched = Collections.frequency(server.requests, url);
        change(activity, () -> activity.findViewById(R.id.nextButton).performClick());
        change(activity, () -> activity.findViewById(R.id.prevButton).performClick());
        assertEquals(fetched, Collections.frequency(server.requests, url));
        // Repeated getBitmap calls for one frame return the same promise object.
        assertSame(activity.mapMgr.getBitmap("Flymet", Domain.CzechRepublic, Variable.Precipitation, frame),
                activity.mapMgr.getBitmap("Flymet", Domain.CzechRepublic, Variable.Precipitation, frame));

        CountDownLatch saved = new CountDownLatch(1);
        // The latch opens once fileCacheExecutor reaches this task, which the test takes as the
        // point where the earlier file writes have finished.
        activity.mapMgr.fileCacheExecutor.execute(saved::countDown);
        saved.await();
        int requests = server.requests.size();
        // A new launch then shows the map without any request, read from the file cache.
        Yakboodae next = launch();
        assertEquals(requests, server.requests.size());
        assertShows(next, Color.BLUE);

        // a map that can't be fetched fails with the network's error, and is fetched again next time
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the proxy connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        Object failure = PromiseTest.outcome(next.mapMgr.getBitmap("Flymet", Domain.Europe, Variable.Wind, 90));
        // The proxy is restored before asserting, so a failed assertion doesn't leave the later
        // fetch or other tests pointed at the closed port.
        server.useAsProxy();
        assertTrue(String.valueOf(failure), failure instanceof IOException);
        // The failed fetch isn't kept, so asking again downloads the frame.
        assertTrue(PromiseTest.outcome(next.mapMgr.getBitmap("Flymet", Domain.Europe, Variable.Wind, 90)) instanceof Bitmap);
    }
}
