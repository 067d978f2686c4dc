/*
 * Shows the session's photo and turns each touch into an edit chosen by MaskEditor's current mode.
 * A touch can add handles, brush or erase the mask, select handles, or zoom and pan. Every touch
 * is first mapped from screen pixels into photo pixels through one display matrix. Opened with a
 * picked photo, it builds a new ExportConfig and a fresh Session; opened without one, it keeps the
 * existing session and restores the rendered mask. Touches and editor callbacks end in redraw,
 * which rebuilds the shown bitmap. While the editor previews, a Handler loop renders
 * MotionRenderer frames every 40 ms instead.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.MaskEditor;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.MotionRenderer;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.Session;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.Handle;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ConfigLoader;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ExportConfig;

/**
 * The editor: the photo with the MaskEditor's tools. A touch on the photo does what the editor's
 * mode names; the preview plays the motion; next takes the project to the export settings.
 */
public class MazeEditActivity extends Activity implements MaskEditor.EditorListener, View.OnTouchListener {
    private ConfigLoader configLoader = ConfigLoader.getInstance(this);
    private Session session;
    private MaskEditor editor;
    private ImageView photoView;
    private ImageView markerView;
    private ScaleGestureDetector scaleDetector;
    private Matrix matrix = new Matrix();
    /**
     * Pinch scale, kept between 1 and 8 by onScale. It multiplies the fit scale, and handle sizes
     * are divided by it so they keep their size on screen.
     */
    private float zoom = 1f;
    /**
     * Pan offset in screen pixels, added after the photo is centred in the view.
     */
    private float panX, panY;
    /**
     * downX/downY are the touch-down point in photo pixels. lastX/lastY hold the last arrow end in
     * photo pixels for the sequence tool, but the last raw screen point for panning.
     */
    private float downX, downY, lastX, lastY;

    private final Handler handler = new Handler();
    private MotionRenderer previewRenderer;
    private Bitmap previewFrame;
    /** What the photo view shows while editing; drawn again on each touch, so it is made once. */
    private Bitmap image;
    private long previewStart;
    /**
     * Length of one preview loop in milliseconds, replaced by the values the editor's speed
     * callbacks report.
     */
    private int loopMs = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maze_edit);
        Uri photo = getIntent().getData();
        if (photo != null) {
            // The current time is both the project id and the suffix of its name.
            long id = System.currentTimeMillis();
            ExportConfig project = new ExportConfig(id, "Motion_" + id, photo);
            project.prepare(this, configLoader);
            // init replaces any earlier session, so handles from a previous photo are dropped
            // before the new project is set.
            Session.init(this);
            Session.getInstance().setProject(project);
        }
        session = Session.getInstance();
        // getInstance drops the mask, so the one drawn before the export screen is given back.
        Bitmap mask = photo == null ? MaskEditor.getRenderedBitmap() : null;
        editor = MaskEditor.getInstance(this);
        editor.setListener(this);
        editor.setToolsEnabled(true);
        // With a picked photo the mask is null, so the editor starts without one.
        editor.setSourceBitmap(mask);

        photoView = findViewById(R.id.photoView);
        markerView = findViewById(R.id.detalhesTopo);
        photoView.setOnTouchListener(this);
        // Each pinch step multiplies zoom by the detector's factor: zoom 6 with factor 1.5 gives
        // 9, which is clamped to 8.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(8f, zoom * detector.getScaleFactor()));
                return true;
            }
        });
        // Redrawing on layout recomputes the fit once the view has a real size; before layout its
        // width and height are zero.
        photoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                redraw();
            }
        });
        findViewById(R.id.btPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor.isPreviewing()) {
                    editor.stopPreview();
                } else {
                    editor.startPreview();
                }
            }
        });
        findViewById(R.id.btNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview is stopped first so its loop ends before this screen finishes;
                // finish then removes the editor from the back stack.
                if (editor.isPreviewing()) {
                    editor.stopPreview();
                }
                ExportConfig project = session.getProject();
                startActivity(new Intent(MazeEditActivity.this, MazeSetResolutionActivity.class)
                        .putExtra(MazeSetResolutionActivity.projectExtraName, project));
                finish();
            }
        });
        redraw();
    }

    /** The photo fitted to the view, then zoomed and panned; touches are mapped back through it. */
    private void updateMatrix() {
        Bitmap photo = session.getPhoto();
        // The fit scale makes the whole photo visible: a 2000 x 1000 photo in a 1080 x 1920 view
        // gives min(0.54, 1.92) = 0.54.
        float fit = Math.min(photoView.getWidth() / (float) photo.getWidth(), photoView.getHeight() / (float) photo.getHeight());
        // Before layout the view is 0 wide, so fit would be 0 and the matrix could not be inverted
        // for touches; 1 is used instead.
        if (fit <= 0) {
            fit = 1f;
        }
        matrix.reset();
        matrix.postScale(fit * zoom, fit * zoom);
        // Centring: with fit 0.54 and zoom 1 the photo is 1080 x 540 on screen, so it is offset by
        // 0 and (1920 - 540) / 2 = 690, then by the pan.
        matrix.postTranslate((photoView.getWidth() - photo.getWidth() * fit * zoom) / 2 + panX,
                (photoView.getHeight() - photo.getHeight() * fit * zoom) / 2 + panY);
        photoView.setImageMatrix(matrix);
    }

    /** Shows the photo (or the preview's frame) with the handles and the editor's overlay. */
    private void redraw() {
        updateMatrix();
        // During preview the frame filled by previewLoop is shown as it is, without handles or
        // overlay.
        if (editor.isPreviewing()) {
            photoView.setImageBitmap(previewFrame);
            return;
        }
        Bitmap photo = session.getPhoto();
        // The bitmap is allocated at the photo's size on first use, then erased and reused on
        // every later call.
        if (image == null) {
            image = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        }
        image.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(photo, 0, 0, null);
        for (Handle handle : session.getHandles()) {
            // zoom is passed as the scale so dots and arrows get smaller in photo pixels as the
            // view zooms in.
            handle.drawStroke(canvas, 255, zoom);
            handle.drawFill(canvas, 255, zoom);
        }
        editor.drawOverlay(image, zoom);
        photoView.setImageBitmap(image);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int mode = editor.getMode();
        // Only this mode feeds the pinch detector, so pinching in any other mode leaves zoom
        // unchanged.
        if (mode == 7) {
            scaleDetector.onTouchEvent(event);
        }
        float[] point = {event.getX(), event.getY()};
        // The inverse of the display matrix maps the touch back, so handles and brush points are
        // stored in the photo's pixels whatever the zoom and pan.
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(point);
        float x = point[0], y = point[1];
        int action = event.getActionMasked();
        // The gesture's start is recorded before the mode acts, so on the down event the sequence
        // loop measures a distance of 0 and adds nothing.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = lastX = x;
            downY = lastY = y;
        }
        switch (mode) {
            case 1:
                // A drag that ends away from its start adds one handle from the down point to the
                // release point; a tap without movement adds nothing.
                if (action == MotionEvent.ACTION_UP && (x != downX || y != downY)) {
                    session.getHandles().add(new Handle(downX, downY, x, y));
                }
                break;
            case 5:
                // Arrows of the sequence length (in screen pixels) are laid along the drag's path.
                float length = editor.getSequenceLength() / zoom;
                for (float d = (float) Math.hypot(x - lastX, y - lastY); d >= length; d -= length) {
                    float nextX = lastX + (x - lastX) * length / d, nextY = lastY + (y - lastY) * length / d;
                    session.getHandles().add(new Handle(lastX, lastY, nextX, nextY));
                    lastX = nextX;
                    lastY = nextY;
                }
                break;
            case 2:
                // On release a zero-length handle is added at the down point; Handle draws that as
                // an anchor and the renderer gives it a zero vector.
                if (action == MotionEvent.ACTION_UP) {
                    session.getHandles().add(new Handle(downX, downY, downX, downY));
                }
                break;
            case 3:
            case 6:
                // Both brush tools share this branch and differ only in painting or erasing the
                // mask at the touch point.
                if (mode == 3) {
                    editor.applyBrushAt(x, y, zoom);
                } else {
                    editor.eraseBrushAt(x, y, zoom);
                }
                // The cursor stays visible while the finger is down and is hidden on release.
                editor.setShowCursor(action != MotionEvent.ACTION_UP);
                break;
            case 4:
                editor.setRectangleSelected(action != MotionEvent.ACTION_UP);
                // The rectangle runs from the down point to the current point, passed as two
                // zero-length handles, and is marked selected only while the finger is down.
                editor.selectRegion(new Handle(downX, downY, downX, downY), new Handle(x, y, x, y), zoom);
                // On release the delete control is shown only if at least one handle ended up
                // selected.
                if (action == MotionEvent.ACTION_UP) {
                    boolean selected = false;
                    for (Handle handle : session.getHandles()) {
                        selected |= handle.isSelected();
                    }
                    editor.setDeleteVisible(selected);
                }
                break;
            case 7:
                // Panning applies only to one-finger moves outside a pinch, and uses raw screen
                // deltas because the pan is added after scaling.
                if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                }
                // lastX is overwritten with the screen point on every event, including the down
                // event, so the first move pans by its own distance only.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Every event redraws and returns true, so the view keeps receiving the rest of the
        // gesture.
        redraw();
        return true;
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MazeMainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // The pending frame is removed so the loop stops posting once the activity is destroyed.
        handler.removeCallbacks(previewLoop);
        super.onDestroy();
    }

    private final Runnable previewLoop = new Runnable() {
        @Override
        public void run() {
            // The phase is the position within the loop: 12500 ms after the start with a 10000 ms
            // loop gives 2500 / 10000 = 0.25.
            float phase = ((SystemClock.uptimeMillis() - previewStart) % loopMs) / (float) loopMs;
            previewRenderer.render(phase, previewFrame);
            photoView.invalidate();
            // Reposting every 40 ms draws about 25 frames a second until the callbacks are
            // removed.
            handler.postDelayed(this, 40);
        }
    };

    private void showMarker(Bitmap marker) {
        markerView.setImageBitmap(marker);
        markerView.setVisibility(marker == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onSpeedChanged(int speedValues) {
        // previewLoop reads loopMs on each frame, so a new speed applies from the next frame.
        loopMs = speedValues;
    }

    @Override
    public void onSpeedChangeFinished(int speedValues) {
        loopMs = speedValues;
    }

    @Override
    public void onBrushChanged(int newSize, Bitmap markerBitmap) {
        showMarker(markerBitmap);
    }

    @Override
    public void onSequenceChanged(int newSize, Bitmap markerBitmap) {
        showMarker(markerBitmap);
    }

    @Override
    public void onPreviewStarted() {
        Bitmap photo = session.getPhoto();
        // The renderer computes its motion field once, from the handles and mask as they are now,
        // at the photo's full size.
        previewRenderer = new MotionRenderer(photo, session.getHandles(), MaskEditor.getRenderedBitmap(), photo.getWidth(), photo.getHeight());
        previewFrame = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        previewStart = SystemClock.uptimeMillis();
        // Calling run directly renders the first frame at once and starts the 40 ms repeats.
        previewLoop.run();
        redraw();
    }

    @Override
    public void onPreviewStopped() {
        // The loop is removed before the renderer it uses is dropped.
        handler.removeCallbacks(previewLoop);
        previewRenderer = null;
        redraw();
    }

    @Override
    public void onDelete() {
        // Removing through the iterator deletes handles while walking the list without a
        // ConcurrentModificationException.
        for (Iterator<Handle> it = session.getHandles().iterator(); it.hasNext(); ) {
            if (it.next().isSelected()) {
                it.remove();
            }
        }
        redraw();
    }

    /** A new tool hides the last tool's marker; what a touch does follows the editor's mode. */
    private void modeChanged() {
        showMarker(null);
        redraw();
    }

    @Override
    public void onMaskMode() {
        modeChanged();
    }

    @Override
    public void onEraserMode() {
        modeChanged();
    }

    @Override
    public void onMotionMode() {
        modeChanged();
    }

    @Override
    public void onSequenceMode() {
        modeChanged();
    }

    @Override
    public void onStabilizeMode() {
        modeChanged();
    }

    @Override
    public void onSelectMode() {
        modeChanged();
    }

    @Override
    public void onZoomMode() {
        modeChanged();
    }
}
