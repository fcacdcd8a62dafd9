/*
 * Main screen of a weather map viewer, where the user picks a provider, area, variable and time
 * frame and sees the matching map in a zoomable image view. The selection lives in the selected*
 * fields. Every control changes those fields and then calls requestRefresh. That method clamps the
 * selection, snapshots it, asks MapMgr for a bitmap promise, and on the UI thread shows the result
 * only if the selection has not changed meanwhile. A one-second background tick advances and
 * prefetches frames while playback is on.
 */
package org.solmerex.yakboodae;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dordetia.promise.OnComplete;
import cz.dordetia.promise.Promise;

import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class Yakboodae extends Activity {

    private static final int INITIAL_DIALOG = 0;

    static Logger logger = Logger.getLogger(Yakboodae.class.getName());

    /**
     * Built in onCreate from the cache directory and the two sources, and looked up by source name
     * for every frame count, frame time and bitmap.
     */
    MapMgr mapMgr;

    /**
     * Names the source that every getMapSource call resolves, so changing it switches frame
     * counts, frame times and supported variables everywhere at once.
     */
    String selectedMapSource = new FlymetMapSource().getSourceName();
    Domain selectedDomain = Domain.CzechRepublic;
    Variable selectedVariable = Variable.Precipitation;
    /**
     * Overwritten in onCreate with the frame for the current time, and read and written by both
     * the UI thread and the player thread.
     */
    int selectedFrame = 11;

    ScheduledExecutorService playerService;
    Executor uiExecutor;
    ZoomableImageView zoomableImageView;
    AsyncTask currentSwitchTask = null;
    AsyncTask<Void, Integer, Void> play;
    long animationWait = 1000;
    /**
     * Set on the UI thread by the play button and read by PlayStep on the player thread at each
     * tick.
     */
    boolean playing;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the player's ticks, so the thread stops and no longer holds this activity.
        playerService.shutdown();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // executor that posts commands to the ui thread
        uiExecutor = new Executor() {
            Handler uiHandler = new Handler();
            public void execute(Runnable command) {
                uiHandler.post(command);
            }
        };
        // One thread runs every PlayStep tick, so frame advances happen one at a time and off the
        // UI thread.
        playerService = Executors.newSingleThreadScheduledExecutor();
        // Ticks every second until onDestroy, whether or not playback is on; the playing flag
        // decides whether a tick advances.
        playerService.scheduleAtFixedRate(new PlayStep(), 0, 1, TimeUnit.SECONDS);
        mapMgr = new MapMgr(getCacheDir(), new FlymetMapSource(), new MedardMapSource());

        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
        // The last position is the last frame.
        seekBar.setMax(getMapSource().getNumberOfFrames(selectedDomain, selectedVariable) - 1);
        // Starts on the frame that covers the current time. The secondary progress set next marks
        // that same "now" frame on the bar.
        selectedFrame = getMapSource().getFrameForTime(System.currentTimeMillis());
        seekBar.setProgress(selectedFrame);
        seekBar.setSecondaryProgress(selectedFrame);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the date label follows the thumb while dragging; the map is requested once
                // the drag ends.
                updateDateView(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                selectedFrame = seekBar.getProgress();
                // mark the frame for the current time
                seekBar.setSecondaryProgress(getMapSource().getFrameForTime(System.currentTimeMillis()));
                requestRefresh();
            }
        });

        Spinner areaSpinner = (Spinner) findViewById(R.id.areaSpinner);
        ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(
                        R.array.domains));
        areaSpinner.setAdapter(areaAdapter);
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // request a refresh
                selectedDomain = Domain.values()[parent.getSelectedItemPosition()];
                requestRefresh();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner variableSpinner = (Spinner) findViewById(R.id.variableSpinner);
        ArrayAdapter<String> variableAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(
                        R.array.variables)) {
            // Returning false makes the list consult isEnabled per row, so variables the current
            // source does not support appear disabled.
            public boolean areAllItemsEnabled() {
                return false;
            }

            public boolean isEnabled(int position) {
                return getMapSource().getSupportedVariables().contains(Variable.values()[position]);
            }
        };
        variableSpinner.setAdapter(variableAdapter);
        variableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        variableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same ordering rule as the area spinner: the variables array must match
                // Variable's declaration order.
                selectedVariable = Variable.values()[parent.getSelectedItemPosition()];
                requestRefresh();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ImageButton playButton = (ImageButton) findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            // Tracks the button's own state, which drives the icon and the playing flag; the two
            // stay in step only because each click updates both.
            boolean isChecked = false;
            Resources resources = getResources();

            public void onClick(View v) {
                isChecked = !isChecked;
                if (!isChecked) {
                    ((ImageButton) v).setImageDrawable(resources
                            .getDrawable(android.R.drawable.ic_media_play));
                    stopPlay();
                } else {
                    ((ImageButton) v).setImageDrawable(resources
                            .getDrawable(android.R.drawable.ic_media_pause));
                    startPlay();
                }
            }
        });

        Spinner providerSpinner = (Spinner) findViewById(R.id.providerSpinner);
        ArrayAdapter<String> providerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources()
                        .getStringArray(R.array.providers));
        providerSpinner.setAdapter(providerAdapter);
        providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mapMgr.getSources(), so the providers array must be in that
                // list's order. The source is switched before the refresh so the request uses the
                // new source's frames.
                setMapSource(mapMgr.getSources().get(parent.getSelectedItemPosition()));
                requestRefresh();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // add the zoomable image view to the image layout
        FrameLayout imageLayout = (FrameLayout) findViewById(R.id.imageLayout);
        imageLayout.addView(zoomableImageView = new ZoomableImageView(this));

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a drag is under way in the image, events go to the image so the map pans
                // instead of the page scrolling; otherwise the scroll view handles them.
                return zoomableImageView.isInGesture() ? zoomableImageView.onTouchEvent(event) : v
                        .onTouchEvent(event);
            }
        });

        ImageButton prevButton = (ImageButton) findViewById(R.id.prevButton);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding the frame count before the modulo keeps the result non-negative. With 24
                // frames, stepping back from frame 0 gives (0 - 1 + 24) % 24 = 23.
                selectedFrame = (selectedFrame - 1
                        + getMapSource().getNumberOfFrames(selectedDomain, selectedVariable))
                        % getMapSource().getNumberOfFrames(selectedDomain, selectedVariable);
                requestRefresh();
            }
        });
        ImageButton nextButton = (ImageButton) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps past the last frame: with 24 frames, frame 23 + 1 gives 24 % 24 = 0.
                selectedFrame = (selectedFrame + 1)
                        % getMapSource().getNumberOfFrames(selectedDomain, selectedVariable);
                requestRefresh();
            }
        });

        // Loads the startup selection. Refreshes that the listeners start later can overlap this
        // one, and the selection check in requestRefresh drops any stale result.
        requestRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = new MenuInflater(this);
        mi.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_display_flymet:
            // Each of the two provider entries opens that provider's site through a VIEW intent,
            // leaving the choice of app to the system.
            Intent i = new Intent("android.intent.action.VIEW");
            i.setData(Uri.parse("http://flymet.meteopress.cz/"));
            startActivity(i);
            break;
        case R.id.menu_display_medard:
            i = new Intent("android.intent.action.VIEW");
            i.setData(Uri.parse("http://medard-online.cz/"));
            startActivity(i);
            break;
        case R.id.menu_display_about:
            new AlertDialog.Builder(this).setTitle(R.string.about).setMessage(
                    R.string.description).show();
        }
        // Returns the superclass result for every item, including the ones handled above.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Runs on the player thread every second; when playing is false a tick does nothing.
     */
    private class PlayStep implements Runnable {
        public void run() {
            if (playing) {
                // The count is read at each tick, so a domain, variable or source change during
                // playback takes effect at the next step.
                int numberOfFrames = mapMgr.getMapSource(selectedMapSource).getNumberOfFrames(
                        selectedDomain, selectedVariable);
                // Wraps like the next button. With 24 frames, frame 23 advances to 0, and the
                // prefetch below then asks for frame 1, one tick ahead. Its returned promise is
                // not used here.
                selectedFrame = (selectedFrame + 1) % numberOfFrames;
                requestRefresh();
                // prefetch the following frame
                mapMgr.getBitmap(selectedMapSource, selectedDomain, selectedVariable,
                        (selectedFrame + 1) % numberOfFrames);
            }
        }
    }

    private void startPlay() {
        // Only sets the flag; the next tick, at most a second later, starts advancing.
        playing = true;
    }

    private void stopPlay() {
        playing = false;
    }

    private void startProgressIndicator() {
        // Posted through uiExecutor because requestRefresh also runs on the player thread, where
        // the window's progress indicator must not be touched directly.
        uiExecutor.execute(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(true);
            }
        });
    }

    /**
     * requests the map for the current selection and shows it in the main
     * image view once it is loaded, unless the selection has changed meanwhile
     */
    private void requestRefresh() {
        // Correcting first keeps the snapshot below in range for the current source.
        correctSelection();
        // The snapshot is compared with the live fields when the bitmap arrives, which is how
        // stale requests are recognised.
        final String source = selectedMapSource;
        final Domain domain = selectedDomain;
        final Variable variable = selectedVariable;
        final int frame = selectedFrame;
        startProgressIndicator();
        Yakboodae.logger.info("scheduling frame update " + frame);
        // The callback runs through uiExecutor, so the view and widget updates in it happen on the
        // UI thread even when the request came from the player thread.
        mapMgr.getBitmap(source, domain, variable, frame).then(uiExecutor, new  OnComplete<Bitmap, Void>() {
            @Override
            public Promise<Void> onComplete(Bitmap result) throws Exception {
                // Skips a null bitmap or a changed selection. If next is tapped twice quickly,
                // frames 5 and 6 are both requested; if frame 5 arrives while selectedFrame is
                // already 6, it is ignored and only frame 6 is shown.
                if (result != null && source.equals(selectedMapSource) && domain.equals(selectedDomain) 
                && variable.equals(selectedVariable) && frame == selectedFrame) {
                    Yakboodae.logger.info("updating frame " + frame);

                    final BitmapDrawable bitmapDrawable = new BitmapDrawable(result);
                    bitmapDrawable.setAntiAlias(true);
                    // setBitmap rescales to the view width and requests a layout; the invalidate
                    // then redraws with the new image.
                    zoomableImageView.setBitmap(result);
                    zoomableImageView.invalidate();
                    updateDateView(selectedFrame);

                    final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
                    // The frame count may differ after a source, area or variable change, so the
                    // bar's range is reset before its position.
                    seekBar.setMax(getMapSource().getNumberOfFrames(selectedDomain, selectedVariable) - 1);
                    // ProgressBar ignores a setProgress call with an unchanged value. Setting a
                    // different value first makes the second call a real change, except at the
                    // last frame, where the first value is clamped to the max.
                    seekBar.setProgress(selectedFrame + 1);
                    seekBar.setProgress(selectedFrame);

                    final Spinner variableSpinner = (Spinner) findViewById(R.id.variableSpinner);
                    // Brings the spinner in line with a variable that correctSelection or
                    // setMapSource may have replaced.
                    variableSpinner.setSelection(selectedVariable.ordinal());

                    int nowFrame = getMapSource().getFrameForTime(System.currentTimeMillis());
                    // Same double-set trick for the "now" marker.
                    seekBar.setSecondaryProgress(nowFrame + 1);
                    seekBar.setSecondaryProgress(nowFrame);

                    // Shows the main layout once a map has been displayed.
                    findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);

                    // The indicator is turned off only on this path, when a map was actually
                    // shown.
                    setProgressBarIndeterminateVisibility(false);
                } else {
                    Yakboodae.logger.info("map update not needed anymore");
                }
                return null;
            }
        });
    }

    /**
     * correct out-of-range user selection like time frame being out of range
     * and variable being not supported
     */
    private void correctSelection() {
        MapSource ms = mapMgr.getMapSource(selectedMapSource);
        // An unsupported variable is replaced by the first one the source's supported set yields.
        if (!ms.getSupportedVariables().contains(selectedVariable)) {
            selectedVariable = ms.getSupportedVariables().iterator().next();
        }
        // Only the upper end is clamped. With 30 frames, a selected frame of 40 becomes 29.
        int maxframe = ms.getNumberOfFrames(selectedDomain, selectedVariable) - 1;
        if (selectedFrame > maxframe) {
            selectedFrame = maxframe;
        }
    }

    /**
     * obtain a reference to the date text view and update the text using a date
     * calculated from the frame number
     */
    private void updateDateView(int frame) {
        // The source maps the frame number to its forecast time, so the same frame number can show
        // different dates under different sources.
        Calendar date = getMapSource().getCalendarForFrame(frame);
        TextView t = (TextView) findViewById(R.id.dateView);
        // Shows weekday, day of month, abbreviated month, and the hour on a 1 to 24 clock with
        // minutes.
        t.setText(DateFormat.format("EEEE dd MMM , k:mm", date));
    }

    /**
     * wrapper for mapMgr.getMapSource(selectedMapSource)
     */
    private MapSource getMapSource() {
        // Looked up on every call, so the result always follows the current selectedMapSource.
        return mapMgr.getMapSource(selectedMapSource);
    }

    /**
     * Switches the source: the selected frame's time in the current source becomes the new
     * source's frame for that time, then is kept in range.
     */
    private void setMapSource(String newSource) {
        MapSource mapSource = mapMgr.getMapSource(newSource);

        // Must read the old source before selectedMapSource changes below, so the time is that of
        // the frame the user was viewing.
        long selectedTime = getMapSource().getCalendarForFrame(selectedFrame).getTimeInMillis();

        // Converts that time to the new source's frame. This keeps the forecast time roughly the
        // same across providers whose frame spacing differs.
        int newFrame = mapSource.getFrameForTime(selectedTime);

        // Clamps to the new source's range, and a time before its first frame becomes 0. The
        // provider listener's requestRefresh then runs correctSelection as well.
        if (newFrame > mapSource.getNumberOfFrames(selectedDomain, selectedVariable)) {
            newFrame = mapSource.getNumberOfFrames(selectedDomain, selectedVariable) - 1;
        } else if (newFrame < 0) {
            newFrame = 0;
        }

        // Falls back to Precipitation when the new source lacks the current variable.
        if (!mapSource.getSupportedVariables().contains(selectedVariable)) {
            selectedVariable = Variable.Precipitation;
        }
        // Assigned only after all lookups on the old source are done.
        selectedMapSource = newSource;
        selectedFrame = newFrame;

        // show the source name as title
        this.setTitle(newSource);
    }
}
