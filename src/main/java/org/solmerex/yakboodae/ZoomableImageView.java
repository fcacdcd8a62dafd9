package org.solmerex.yakboodae;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * ZoomableImageView
 * 
 * <p>
 * keeps one copy of the unscaled bitmap as original and one copy scaled to
 * the view width; the scaled bitmap is shown normally, a double tap switches
 * to the unscaled bitmap which can then be dragged around
 * 
 */
public class ZoomableImageView extends View {

    /**
     * touch mode strings
     */
    final static String DRAG = "DRAG";

    /**
     * variable to store intermediate scaling matrix
     */
    Matrix matrix = new Matrix();

    /**
     * Full-resolution image; drawn while zoomed.
     */
    protected Bitmap originalBitmap;

    /**
     * Copy scaled to the view width; rebuilt on every measure with a positive width.
     */
    protected Bitmap scaledBitmap;

    /**
     * string to track current touch mode
     */
    String touchMode;

    /**
     * maximum interval between two taps to count as a double tap
     */
    static final long dblTapTimeout = 500;

    /**
     * ratio of the view width to the original bitmap width
     */
    float ratio;

    /**
     * point to track down position while touching the screen
     */
    PointF start = new PointF();

    /**
     * matrix to hold starting drag point
     */
    Matrix startMatrix = new Matrix();

    /**
     * timestamp of the last finger down event
     * 
     * <p>
     * it is meant to be used to evaluate if the finger down was a single or a
     * double tap.
     */
    long lastDown = 0;

    /**
     * flag to remember whether a pointer is ready for double tap action
     */
    boolean dblTapReady = false;

    /**
     * flag to remember zoom status
     */
    boolean zoomed = false;

    /**
     * one parametrized constructor
     * 
     * @param context
     *            context the view runs in
     */
    public ZoomableImageView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * onMeasure method
     * 
     * <p>
     * gets called by view parent to discover view size params, rescales the
     * bitmap to the requested width and requests the height of the scaled
     * bitmap
     * 
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // no bitmap to fit until one is loaded: the view's default size then
        if (originalBitmap != null) {
            int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
            calculateFitRatio(requestedWidth);
            // The height keeps the bitmap's aspect ratio: an 800x600 bitmap in a 400-wide view
            // gives ratio 0.5 and height 300.
            setMeasuredDimension(requestedWidth, (int) (originalBitmap.getHeight() * ratio));
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * calculate the ratio for scaling the original bitmap so that it fits the
     * requested width
     * 
     * <p>
     * this method is called when the original bitmap is loaded, and when a
     * layout measure request is made
     * 
     * @param requestedWidth
     *            width the bitmap should fit into
     */
    private void calculateFitRatio(int requestedWidth) {
        // The float cast avoids integer division; a zero width gives ratio 0.
        ratio = (float) requestedWidth / originalBitmap.getWidth();
        // The width is 0 before the first layout, and createScaledBitmap rejects a zero size. The
        // scaled copy is then built on the next measure.
        if (requestedWidth > 0) {
            // calculate a scaled drawable for future use
            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
                    (int) (ratio * originalBitmap.getWidth()),
                    (int) (ratio * originalBitmap.getHeight()), true);
        }
    }

    /**
     * draws the image into canvas upon touch event or window redraw too
     */
    @Override
    public void draw(Canvas canvas) {
        // nothing to draw before a bitmap is loaded
        if (getBitmap() != null)
            canvas.drawBitmap(getBitmap(), matrix, null);
    }

    /**
     * returns the most appropriate view bitmap for zoom and drag actions
     * 
     * <p>
     * returns the unscaled bitmap when zoomed, or the scaled bitmap for
     * normal-sized rendering
     * 
     * @return bitmap for display
     */
    Bitmap getBitmap() {
        return zoomed ? originalBitmap : scaledBitmap;
    }

    /**
     * sets the view's bitmap to bitmap object passed
     * 
     * @param bitmap
     *            the new bitmap to take effect
     */
    public void setBitmap(Bitmap bitmap) {
        this.originalBitmap = bitmap;
        calculateFitRatio(this.getWidth());
        // Triggers onMeasure, which recomputes the ratio with the real width.
        requestLayout();
    }

    @Override
    public boolean isInTouchMode() {
        return touchMode != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        // The mask strips the pointer index bits so that multi-touch actions match the cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            long now = System.currentTimeMillis();
            // A down within 500 ms of the previous down arms the double tap.
            dblTapReady = (now - lastDown < dblTapTimeout);
            lastDown = now;
            // drag starting coordinates (for panning)
            start.set(event.getX(), event.getY());
            // Each move is applied to this copy, so the offset is measured from the drag start
            // rather than added up.
            startMatrix.set(matrix);
            touchMode = DRAG;
            System.out.println("action down");
            break;

        case MotionEvent.ACTION_UP:
            // The release must also come within 500 ms of the second down.
            if ((System.currentTimeMillis() - lastDown < dblTapTimeout) & dblTapReady) {
                onDblTap(event.getX(), event.getY());
            }
            // falls through
        case MotionEvent.ACTION_POINTER_UP:
            // disable touch mode
            touchMode = null;
            System.out.println("action up");
            getParent().clearChildFocus(this);
            break;

        case MotionEvent.ACTION_MOVE:
            // A reference comparison is enough because touchMode only ever holds DRAG or null.
            if (touchMode == DRAG) {
                matrix.set(startMatrix);
                // The offset is the total since the down: a move from (100,100) to (130,90)
                // translates the start matrix by (30,-10).
                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                validateMatrix();
                invalidate();
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            handled = false;
            break;

        default:
            System.out.println("not handled " + (event.getAction() & MotionEvent.ACTION_MASK));
        }

        return handled;
    }

    /**
     * Whether we are in the middle of a gesture that dispatches events here;
     * e.g. dragging, scaling, etc.
     */
    public boolean isInGesture() {
        return touchMode == DRAG;
    }

    /*
     * double tap action execution
     */
    private void onDblTap(float x, float y) {
        if (zoomed) {
            zoomed = false;
            validateMatrix();
            invalidate();
        } else {
            zoomed = true;

            // Moves the tapped spot to the view centre in unscaled pixels. With ratio 0.5, a
            // 400x300 view and a tap at (100,60), the spot (200,120) gives a translation of (0,30)
            // before the edge check.
            matrix.setTranslate(getWidth() / 2 - x / ratio, getHeight() / 2 - y / ratio);

            validateMatrix();
            invalidate();
        }
    }

    /**
     * shifts the matrix so that the bitmap does not leave a gap at any edge of
     * the view
     */
    void validateMatrix() {
        // Maps the bitmap's top-left and bottom-right corners into view coordinates.
        float[] points = { 0, 0, getBitmap().getWidth(), getBitmap().getHeight() };
        matrix.mapPoints(points);
        // Each shift below removes a gap at one edge: a mapped left edge at 25 shifts the image by
        // -25.
        if (points[0] > 0) {
            matrix.postTranslate(-points[0], 0);
        }
        if (points[1] > 0) {
            matrix.postTranslate(0, -points[1]);
        }
        if (points[2] < getWidth()) {
            matrix.postTranslate(getWidth() - points[2], 0);
        }
        if (points[3] < getHeight()) {
            matrix.postTranslate(0, getHeight() - points[3]);
        }

    }
}
