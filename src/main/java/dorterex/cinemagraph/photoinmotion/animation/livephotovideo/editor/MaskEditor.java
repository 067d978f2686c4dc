/*
 * Runs the editor's toolbar as one shared instance bound to an Activity's views. It tracks the
 * active tool mode, brush radius, sequence length and playback speed, and keeps a mask bitmap.
 * onClick switches the mode, swaps the clicked button for its pressed twin, shows the matching
 * seek-bar panel and reports to an EditorListener. The seek bars update radius, sequence length or
 * speed and send marker bitmaps to that listener. The inner MaskRenderer owns the mask:
 * applyBrushAt and eraseBrushAt paint or clear circles in it, and drawOverlay composites the mask,
 * selection rectangle and cursor onto a caller's bitmap. getInstance must run first so initViews
 * binds the views and builds the renderer, and setListener must be called before the controls are
 * used.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.text.NumberFormat;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.DashStyle;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.Handle;

public class MaskEditor implements View.OnClickListener
{
    /**
     * drawOverlay draws the brush cursor only while this is true, and draws the dashed selection
     * rectangle only while rectangleSelected is true.
     */
    private boolean showCursor= false;
    private boolean rectangleSelected= false;
    private boolean previewing= false;

    /**
     * Static and replaced on every getInstance call, so views are always looked up in the most
     * recently passed Activity.
     */
    private static Activity activity;

    private static MaskEditor instance= null;
    private EditorListener listener;

    private static final int defaultSequenceLength= 64;
    public static final int maxSequenceLength= 240;
    /**
     * 240 / 10 = 24, so sequence lengths range from 24 to 240 and the sequence bar's progress
     * 0..216 maps onto that range.
     */
    public static final int minSequenceLength= maxSequenceLength / 10;

    /**
     * Last brush or eraser position, in the mask bitmap's coordinates; drawOverlay centres the
     * cursor circle here.
     */
    private float touchX;
    private float touchY;
    private int brushRadius= 20;
    /**
     * Kept between minSequenceLength and maxSequenceLength by the seek-bar mapping in
     * BrushSeekListener.
     */
    private  int sequenceLength= defaultSequenceLength;
    /**
     * Loop duration in milliseconds. The speed bar keeps it between 2000 and 10000, with 10000 at
     * progress 0.
     */
    private int speedValue= 10000;

    /**
     * Tool mode set by onClick: 0 none, 1 motion, 2 stabilize, 3 mask, 4 select, 5 sequence, 6
     * eraser, 7 zoom.
     */
    private int mode= 0;

    /**
     * Alpha, 0 to 255, used by the renderer when the mask is composited in drawOverlay; getOpacity
     * also falls back to 150.
     */
    private int opacity= 150;
    private boolean toolsEnabled= true;
    private boolean eraserActive = false;

    /**
     * Rebuilt by every initViews call, which drops any mask the previous renderer held.
     */
    private MaskRenderer renderer;
    private Paint  strokePaint,fillPaint,dashPaint;
    /**
     * Static base width for the cursor, dash and icon outlines; drawOverlay divides it by the zoom
     * scale.
     */
    private static float strokeWidth= 4.0f;
    /**
     * Corners of the last region passed to selectRegion; drawOverlay's dashed rectangle spans
     * them.
     */
    private Handle startHandle,endHandle;

    private RelativeLayout brushSizePanel,speedPanel;
    private SeekBar brushSizeBar,speedBar;
    private ImageView previewView;

    /**
     * Each tool has a plain button and a pressed twin; onClick shows the twin of the chosen tool
     * and the plain buttons of all the others.
     */
    private ImageButton motionButton;
    private ImageButton motionHoverButton;
    private ImageButton sequenceButton;
    private ImageButton sequenceHoverButton;
    private ImageButton selectButton;
    private ImageButton selectHoverButton;
    private ImageButton zoomButton;
    private ImageButton zoomHoverButton;
    private ImageButton stabilizeButton;
    private ImageButton stabilizeHoverButton;
    private ImageButton maskButton;
    private ImageButton maskHoverButton;
    private ImageButton eraserButton;
    private ImageButton eraserHoverButton;
    private ImageButton deleteButton;

    /**
     * Callbacks through which the editor reports mode switches, slider changes, preview state and
     * delete requests to the owning screen.
     */
    public interface EditorListener
    {
        public void onSpeedChanged(int speedValue);

        public void onSpeedChangeFinished(int speedValue);

        public void onBrushChanged(int newSize, Bitmap markerBitmap);

        public void onSequenceChanged(int newSize, Bitmap markerBitmap);

        public void onPreviewStarted();

        public void onPreviewStopped();

        public void onDelete();

        public void onMaskMode();

        public void onEraserMode();

        public void onMotionMode();

        public void onSequenceMode();

        public void onStabilizeMode();

        public void onSelectMode();

        public void onZoomMode();
    }

    public void setListener(EditorListener listener)
    {
        this.listener = listener;
    }

    public void setDeleteVisible(boolean visible)
    {
        deleteButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setBrushPanelVisible(boolean visible)
    {
        brushSizePanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSpeedPanelVisible(boolean visible)
    {
        speedPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns the renderer's live mask bitmap, not a copy, so later brush or eraser strokes change
     * what the caller holds; null before the first getInstance or after the mask is cleared.
     */
    public static Bitmap getRenderedBitmap()
    {
        if(instance==null)return null;
        return instance.renderer.maskBitmap;
    }

    /**
     * Unlike the other static getters, this has no fallback and needs getInstance to have run.
     */
    public static int getBrushRadius()
    {
        return instance.brushRadius;
    }

    public static int getOpacity()
    {
        return instance==null ? 150 : instance.opacity;
    }

    public static int getColor()
    {
        return instance==null ? Color.RED : instance.renderer.getColor();
    }

    /**
     * The listener overwrites speedValue from the bar's progress. Setting 1 and then 2 first makes
     * the bar register at least one change even when the target equals the current progress.
     * Example: 6000 gives progress 4000, and the listener recomputes 10000 - 4000 = 6000. Because
     * the bar's max is 8000, a speed below 2000 is clamped by the SeekBar and ends as 2000.
     */
    public void setSpeed(int newSpeed)
    {
        speedValue= newSpeed;
        speedBar.setProgress(1);
        speedBar.setProgress(2);
        speedBar.setProgress(10000 - newSpeed);
    }

    /**
     * Draws a horizontal handle whose length equals sequenceLength, with a 5 px margin on each
     * side. For the default 64 the icon is 74 by 10 px.
     */
    private Bitmap createSequenceIcon()
    {
        Bitmap bitmap= Bitmap.createBitmap(sequenceLength+10,10, Bitmap.Config.ARGB_8888);

        Canvas canvas= new Canvas(bitmap);

        Handle indicator= new Handle(5f, 5f,sequenceLength+5,5f);
        indicator.drawFill(canvas, 255, 1.0f);
        indicator.drawStroke(canvas,255,1.0f);

        return bitmap;
    }


    /**
     * The side is 2r + 2·strokeWidth, so the stroked circle fits with room to spare. With radius
     * 20 and stroke 4 it is 48 px, centred at 24, and the outline reaches 22. The fill is red in
     * mask mode (3) and green otherwise, which in practice means eraser mode.
     */
    private Bitmap createBrushIcon()
    {
        Bitmap bitmap= Bitmap.createBitmap(Math.round(2*getBrushRadius()+2*strokeWidth), Math.round(2*getBrushRadius()+2*strokeWidth), Bitmap.Config.ARGB_8888);

        Canvas canvas= new Canvas(bitmap);

        strokePaint.setStrokeWidth(strokeWidth);
        if(mode==3)fillPaint.setColor(Color.RED);
        else fillPaint.setColor(Color.GREEN);

        canvas.drawCircle(Math.round(bitmap.getWidth()/2f),Math.round(bitmap.getHeight()/2f),getBrushRadius(),fillPaint);
        canvas.drawCircle(Math.round(bitmap.getWidth()/2f),Math.round(bitmap.getHeight()/2f),getBrushRadius(),strokePaint);
        return bitmap;
    }

    /**
     * Private so instances only come from getInstance.
     */
    private MaskEditor()
    {}

    /**
     * Maps the speed bar (max 8000, set in initViews) onto speedValue and, while dragging, shows
     * the value as a round badge in previewView.
     */
    class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Dividing by the bar's max makes the mapping independent of the max; with max 8000
            // the progress is effectively milliseconds subtracted from 10000.
            float percent= (float)progress/ seekBar.getMax();

            // the full bar spans 8000 ms, from 10000 ms down to 2000 ms
            speedValue = 10000 - Math.round(percent * 8000f);

            // Programmatic changes such as those in setSpeed only update speedValue; the badge and
            // listener call happen only for user drags.
            if(fromUser)
            {
                NumberFormat format= NumberFormat.getInstance();
                format.setMaximumFractionDigits(1);

                // The badge is sized to previewView, which must already be laid out, since a zero
                // width or height would make createBitmap fail.
                Bitmap speedBitmap= Bitmap.createBitmap(previewView.getWidth(),previewView.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas= new Canvas(speedBitmap);

                Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);

                paint.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorAccent, null));
                paint.setStyle(Paint.Style.FILL);

                int x= speedBitmap.getWidth() /2,y= speedBitmap.getHeight() /2;

                // A radius of half the height minus 2, together with the 4 px outline centred on
                // that radius, makes the ring end exactly at the bitmap's edge.
                canvas.drawCircle(x,y,(canvas.getHeight()/2)-2,paint);

                // draw the outline around the circle
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4.0f);

                canvas.drawCircle(x, y, (canvas.getHeight()/2)-2, paint);

                paint= new Paint(Paint.ANTI_ALIAS_FLAG);

                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(60.0f);
                paint.setFakeBoldText(true);

                // At most one decimal is shown, so 6500 ms reads "6.5s" and 6000 ms reads "6s".
                // Subtracting half of descent plus ascent from the centre places the baseline so
                // the text is vertically centred.
                canvas.drawText(format.format(speedValue/1000f)+"s", Math.round(canvas.getWidth()/2f),Math.round(canvas.getHeight()/2f-(paint.descent() + paint.ascent())/2), paint);

                previewView.setImageBitmap(speedBitmap);

                listener.onSpeedChanged(speedValue);
            }
        }

        /**
         * The badge is visible only for the duration of a drag; onStopTrackingTouch hides it and
         * reports the final value.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            previewView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            previewView.setVisibility(View.INVISIBLE);
            listener.onSpeedChangeFinished(speedValue);
        }
    }

    /**
     * The listener is notified on every call, including when no preview was running, because each
     * tool switch in onClick calls this.
     */
    public void stopPreview()
    {
        previewing= false;

        speedPanel.setVisibility(View.INVISIBLE);

        if(listener!=null)listener.onPreviewStopped();
    }

    public void startPreview()
    {
        previewing= true;

        speedPanel.setVisibility(View.VISIBLE);

        if(listener!=null)listener.onPreviewStarted();
    }

    public int getMode()
    {
        return mode;
    }

    public int getSequenceLength()
    {
        return sequenceLength;
    }

    public boolean isPreviewing()
    {
        return previewing;
    }

    /**
     * Serves both brush radius and sequence length. Its meaning depends on mode, and onClick
     * resets the bar's max and progress for each mode.
     */
    class BrushSeekListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // The setProgress calls made in onClick arrive with fromUser false, so switching tools
            // never changes the stored values.
            if(fromUser)
            {
                switch (mode)
                {
                    // The radius is progress + 3, so the bar's 0..97 gives radii 3..100; the
                    // default 20 sits at progress 17.
                    case 3:
                        brushRadius= progress+3;
                        listener.onBrushChanged(brushRadius,createBrushIcon());
                        break;
                    case 6:
                        brushRadius= progress+3;
                        listener.onBrushChanged(brushRadius,createBrushIcon());
                        break;
                    // Progress 0 gives 24, and the default 64 sits at progress 40.
                    case 5:
                        sequenceLength= minSequenceLength+progress;
                        listener.onSequenceChanged(sequenceLength,createSequenceIcon());
                        Log.e("ProgressSequ","yes");
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        /**
         * Runs on release in every mode and passes the current sequenceLength with a null icon.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            listener.onSequenceChanged(sequenceLength,null);
            Log.e("Stop","yes");
        }
    }

    public static void reset()
    {
    }

    /**
     * Clears the selected flag on each handle in the current HandleRegistry session.
     */
    class DeselectVisitor implements HandleRegistry.HandleVisitor
    {
        @Override
        public void visit(Handle handle)
        {
            handle.setSelected(false);
        }
    }

    /**
     * Hides delete as well, since nothing is selected afterwards.
     */
    public void clearSelection()
    {
        HandleRegistry.getSession().accept(new DeselectVisitor());

        deleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the single instance lazily. Every call stores the given activity and re-runs
     * initViews, which rebinds all views, resets their visibility and enabled state, and replaces
     * the renderer, discarding any mask.
     */
    public static MaskEditor getInstance(Activity mainActivity)
    {


        if(instance==null)
        {
            instance= new MaskEditor();
        }


        activity= mainActivity;
        instance.initViews();

        if(instance.mode!= 0 )
        {
            reset();
        }
        else
        {
            reset();
        }


        return instance;
    }

    /**
     * A null source drops the mask. Otherwise the renderer paints on its own mutable copy, so the
     * caller's bitmap is left untouched.
     */
    public void setSourceBitmap(Bitmap source)
    {
        if(source == null)renderer.clear();
        else renderer.setMask(source);
    }

    /**
     * Stores the position for the cursor, then returns only the area this stroke newly covers; see
     * MaskRenderer.renderBrush.
     */
    public Bitmap applyBrushAt(float x,float y,float scale)
    {
        touchX= x;
        touchY= y;

        return renderer.renderBrush(x,y,scale);
    }

    /**
     * Returns null when no mask exists yet, otherwise the part of the existing mask that this
     * stroke removes.
     */
    public Bitmap eraseBrushAt(float x,float y,float scale)
    {
        touchX= x;
        touchY= y;

        return renderer.cutBrush(x,y,scale);
    }

    /**
     * Null until initViews has created the renderer.
     */
    public BlurMaskFilter getBlurFilter(float scale)
    {
        return renderer!=null ? renderer.createBlurFilter(scale) : null;
    }

    /**
     * Draws in three layers onto the given bitmap: the translucent mask, then the dashed selection
     * rectangle, then the brush cursor.
     */
    public void drawOverlay(Bitmap bitmap,float scale)
    {
        renderer.drawMask(bitmap);

        Canvas canvas= new Canvas(bitmap);

        // Divides by scale so lines keep a steady on-screen width when zoomed. The result is
        // floored at half the base width: scale 1 gives 4, and scale 4 gives 1, which is raised to
        // 2.
        float tamStrokeBrush = strokeWidth/scale;

        if(tamStrokeBrush<(strokeWidth/2f))
        {
            tamStrokeBrush = (strokeWidth/2f);
        }

        if(endHandle!=null && startHandle!=null && rectangleSelected)
        {
            // The dash is one unit on and two units off, also divided by scale, so the pattern
            // looks the same size at any zoom.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{DashStyle.unit / scale, 2 * DashStyle.unit / scale}, 0.0f));

            dashPaint.setStrokeWidth(tamStrokeBrush);
            canvas.drawRect(startHandle.getX(), startHandle.getY(), endHandle.getX(), endHandle.getY(), dashPaint);
            Log.w("-----tamStroke",tamStrokeBrush+"");
        }

        if(showCursor)
        {
            strokePaint.setStrokeWidth(tamStrokeBrush);
            // The radius is divided by scale so the cursor matches the circle renderBrush paints
            // for the same radius and scale.
            canvas.drawCircle(touchX, touchY, getBrushRadius()/scale, strokePaint);
        }

    }

    /**
     * Selects every handle inside the rectangle spanned by the two corners. A drag of at most
     * 20·scale counts as a tap, which also selects handles near start and shows the delete button.
     */
    public void selectRegion(Handle start,Handle end,final float scale)
    {
        startHandle= start;
        endHandle= end;

        // Builds a normalised Rect from the two corners in whatever order they were dragged.
        // Example: start (100,50) and end (40,120) give left 40, top 50, right 100, bottom 120.
        final Rect area= new Rect(Math.round(end.getX()<start.getX() ? end.getX() : start.getX()),
                Math.round(end.getY()<start.getY() ? end.getY() : start.getY()),
                Math.round(end.getX()>start.getX() ? end.getX() : start.getX()),
                Math.round(end.getY()>start.getY() ? end.getY() : start.getY()));

        rectangleSelected= true;

        // Each handle is set, not just turned on, so handles outside the new rectangle lose an
        // earlier selection. Rect.contains treats the right and bottom edges as outside.
        HandleRegistry.getSession().accept(new HandleRegistry.HandleVisitor()
        {
            @Override
            public void visit(Handle handle)
            {
                handle.setSelected(area.contains(Math.round(handle.getX()),Math.round(handle.getY())));
            }
        });

        // Runs after the rectangle pass, so a tap adds the nearby handles on top of whatever the
        // tiny rectangle caught. The delete button is shown only when at least one handle is near.
        if(start.distanceTo(end)<=20.0 * scale)
        {
            HandleRegistry.getSession().accept(new HandleRegistry.HandleVisitor()
            {
                @Override
                public void visit(Handle handle)
                {
                    if(handle.isNear(start,20.0 * scale))
                    {
                        handle.setSelected(true);
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void setRectangleSelected(boolean rectangleSelected)
    {
        this.rectangleSelected = rectangleSelected;
    }

    public void setShowCursor(boolean showCursor)
    {
        this.showCursor = showCursor;
    }

    /**
     * Only a change from disabled to enabled clears the preview flag and hides the panels and
     * delete button; the listener is not told that the preview stopped. Only the seven plain tool
     * buttons are toggled, never their pressed twins.
     */
    public void setToolsEnabled(boolean enabled)
    {
        if(enabled && !toolsEnabled)
        {
            previewing= false;
            brushSizePanel.setVisibility(View.INVISIBLE);
            speedPanel.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        }

        toolsEnabled= enabled;

        stabilizeButton.setEnabled(enabled);
        motionButton.setEnabled(enabled);
        sequenceButton.setEnabled(enabled);
        maskButton.setEnabled(enabled);
        eraserButton.setEnabled(enabled);
        selectButton.setEnabled(enabled);
        zoomButton.setEnabled(enabled);
    }

    /**
     * Binds every control in the current activity, creates the paints and a fresh renderer, and
     * leaves each tool button disabled until setToolsEnabled(true) is called.
     */
    public void initViews()
    {
        renderer= new MaskRenderer(this);

        previewView= activity.findViewById(R.id.detalhesTopo);
        previewView.setVisibility(View.INVISIBLE);

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(strokeWidth);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);

        fillPaint.setAlpha(renderer.getAlpha());
        fillPaint.setColor(renderer.getColor());

        motionButton= activity.findViewById(R.id.btMovimento);
        // Every button is disabled at first. setToolsEnabled enables only the plain buttons, so
        // the pressed twins stay disabled and don't take clicks.
        motionButton.setEnabled(false);
        motionButton.setOnClickListener(this);


        motionHoverButton= activity.findViewById(R.id.btMovimento_hover);
        motionHoverButton.setEnabled(false);
        motionHoverButton.setOnClickListener(this);

        sequenceButton= activity.findViewById(R.id.btMovSequence);
        sequenceButton.setEnabled(false);
        sequenceButton.setOnClickListener(this);

        sequenceHoverButton= activity.findViewById(R.id.btMovSequence_hover);
        sequenceHoverButton.setEnabled(false);
        sequenceHoverButton.setOnClickListener(this);

        selectButton= activity.findViewById(R.id.btSelect);
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(this);

        selectHoverButton= activity.findViewById(R.id.btSelect_hover);
        selectHoverButton.setEnabled(false);
        selectHoverButton.setOnClickListener(this);


        zoomButton= activity.findViewById(R.id.btZoom);
        zoomButton.setEnabled(false);
        zoomButton.setOnClickListener(this);

        zoomHoverButton= activity.findViewById(R.id.btZoom_hover);
        zoomHoverButton.setEnabled(false);
        zoomHoverButton.setOnClickListener(this);

        stabilizeButton= activity.findViewById(R.id.btEstabilizar);
        stabilizeButton.setEnabled(false);
        stabilizeButton.setOnClickListener(this);

        stabilizeHoverButton= activity.findViewById(R.id.btEstabilizar_hover);
        stabilizeHoverButton.setEnabled(false);
        stabilizeHoverButton.setOnClickListener(this);

        maskButton= activity.findViewById(R.id.btMask);
        maskButton.setEnabled(false);
        maskButton.setOnClickListener(this);

        maskHoverButton= activity.findViewById(R.id.btMask_hover);
        maskHoverButton.setEnabled(false);
        maskHoverButton.setOnClickListener(this);

        eraserButton= activity.findViewById(R.id.btApagarMascara);
        eraserButton.setEnabled(false);
        eraserButton.setOnClickListener(this);

        eraserHoverButton= activity.findViewById(R.id.btApagarMascara_hover);
        eraserHoverButton.setEnabled(false);
        eraserHoverButton.setOnClickListener(this);

        deleteButton= activity.findViewById(R.id.btDelete);
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(this);

        brushSizeBar= activity.findViewById(R.id.seekTamanhoPincel);
        brushSizeBar.setOnSeekBarChangeListener(new BrushSeekListener());

        speedBar= activity.findViewById(R.id.seekTempoVelocidade);
        // A max of 8000 lets the progress value be read directly as milliseconds taken off the
        // 10000 ms ceiling.
        speedBar.setMax(8000);
        speedBar.setOnSeekBarChangeListener(new SpeedSeekListener());

        brushSizePanel= activity.findViewById(R.id.subToolTamMascara);
        brushSizePanel.setVisibility(View.INVISIBLE);

        speedPanel= activity.findViewById(R.id.subToolVelocidadePreview);
        speedPanel.setVisibility(View.INVISIBLE);

        renderer.clear();
        // Needed after construction because MaskRenderer's setColor(Color.RED) runs after its
        // setAlpha and overwrites the alpha with the colour's opaque alpha; this restores the
        // opacity value.
        renderer.setAlpha(opacity);

        previewing= false;
    }

    @Override
    public void onClick(final View viewClicked)
    {
        // Every click first closes both panels and the delete button, and clears the eraser flag;
        // the eraser case then sets the flag again.
        brushSizePanel.setVisibility(View.INVISIBLE);
        speedPanel.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        eraserActive= false;

        // Any view whose id isn't listed here, including the pressed twins, falls to default and
        // sets mode 0.
        switch (viewClicked.getId())
        {
            case R.id.btMovimento:
                motionHoverButton.setImageResource(R.drawable.motion_press);
                clearSelection();
                motionButton.setVisibility(View.GONE);

                motionHoverButton.setVisibility(View.VISIBLE);
                eraserHoverButton.setVisibility(View.GONE);
                eraserButton.setVisibility(View.VISIBLE);

                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);
                stopPreview();
                mode = 1;
                listener.onMotionMode();
                break;
            // Opens the brush panel with radius limits 3..100 and sends an icon right away, so the
            // listener has a marker before any drag.
            case R.id.btMask:
                maskHoverButton.setImageResource(R.drawable.mask_press);
                maskButton.setVisibility(View.GONE);

                maskHoverButton.setVisibility(View.VISIBLE);
                eraserHoverButton.setVisibility(View.GONE);
                eraserButton.setVisibility(View.VISIBLE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);


                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);
                clearSelection();
                stopPreview();
                mode = 3;
                brushSizePanel.setVisibility(View.VISIBLE);
                brushSizeBar.setMax(100-3);
                brushSizeBar.setProgress(brushRadius-3);
                listener.onMaskMode();
                listener.onBrushChanged(getBrushRadius(),createBrushIcon());
                break;
            // Same flow as the mask case but with mode 6, so createBrushIcon draws the marker in
            // green instead of red.
            case R.id.btApagarMascara:
                eraserHoverButton.setImageResource(R.drawable.eraser_press);

                eraserHoverButton.setVisibility(View.VISIBLE);
                eraserButton.setVisibility(View.GONE);

                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);


                clearSelection();
                stopPreview();
                mode = 6;

                eraserActive= true;

                brushSizePanel.setVisibility(View.VISIBLE);
                brushSizeBar.setMax(100-3);
                brushSizeBar.setProgress(brushRadius-3);
                listener.onEraserMode();
                listener.onBrushChanged(getBrushRadius(),createBrushIcon());
                break;

            // Unlike the other tool cases, zoom keeps the current handle selection.
            case R.id.btZoom:
                zoomHoverButton.setImageResource(R.drawable.zoom_press);
                zoomButton.setVisibility(View.GONE);

                zoomHoverButton.setVisibility(View.VISIBLE);
                eraserHoverButton.setVisibility(View.GONE);
                eraserButton.setVisibility(View.VISIBLE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);
                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                stopPreview();
                mode = 7;
                listener.onZoomMode();
                break;

            case R.id.btSelect:
                selectHoverButton.setImageResource(R.drawable.select_press);
                selectButton.setVisibility(View.GONE);

                selectHoverButton.setVisibility(View.VISIBLE);
                eraserHoverButton.setVisibility(View.GONE);
                eraserButton.setVisibility(View.VISIBLE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);
                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                clearSelection();
                stopPreview();
                mode = 4;
                listener.onSelectMode();
                break;
            // Leaves mode unchanged. The common prelude has already hidden the delete button
            // itself.
            case R.id.btDelete:
                stopPreview();
                listener.onDelete();
                break;
            case R.id.btMovSequence:
                sequenceHoverButton.setImageResource(R.drawable.sequence_press);
                clearSelection();
                sequenceButton.setVisibility(View.GONE);

                sequenceHoverButton.setVisibility(View.VISIBLE);
                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);
                eraserHoverButton.setVisibility(View.GONE);
                eraserButton.setVisibility(View.VISIBLE);
                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);


                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);


                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);

                stopPreview();
                mode = 5;

                brushSizePanel.setVisibility(View.VISIBLE);
                // Reuses the brush bar for sequence length, with max 216 and progress offset by
                // 24.
                brushSizeBar.setMax(maxSequenceLength-minSequenceLength);
                brushSizeBar.setProgress(sequenceLength-minSequenceLength);

                listener.onSequenceMode();
                listener.onSequenceChanged(sequenceLength,createSequenceIcon());
                break;
            case R.id.btEstabilizar:
                stabilizeHoverButton.setImageResource(R.drawable.stabilize_press);
                clearSelection();
                stabilizeButton.setVisibility(View.GONE);
                stabilizeHoverButton.setVisibility(View.VISIBLE);

                eraserHoverButton.setVisibility(View.GONE);
                eraserButton.setVisibility(View.VISIBLE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);

                stopPreview();
                mode = 2;
                listener.onStabilizeMode();
                break;
            default:
                mode = 0;
        }
    }

    /**
     * Owns the mask bitmap and its canvas. Strokes are drawn at brushRadius divided by scale,
     * converting the on-screen radius to bitmap pixels, with a soft edge from a blur mask filter.
     */
    private class MaskRenderer
    {
        private Bitmap maskBitmap;
        private Canvas maskCanvas;
        /**
         * The blur is this fraction of the scaled radius: radius 20 at scale 2 gives a 10 px
         * circle blurred by 1.0.
         */
        private float blurRadius= .1f;
        private BlurMaskFilter blurFilter= new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        private Paint brushPaint,maskPaint;
        private final MaskEditor owner;

        protected MaskRenderer(MaskEditor owner)
        {
            this.owner= owner;

            brushPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint= new Paint(Paint.ANTI_ALIAS_FLAG);

            maskPaint.setAntiAlias(true);
            maskPaint.setFilterBitmap(true);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setAlpha(opacity);
            maskPaint.setColor(Color.RED);
            // SRC_OVER together with the alpha set in initViews composites the red mask
            // semi-transparently over the target in drawMask.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            maskPaint.setMaskFilter(blurFilter);

            brushPaint.setStyle(Paint.Style.FILL);
            brushPaint.setFilterBitmap(true);
            brushPaint.setColor(Color.RED);
            brushPaint.setMaskFilter(blurFilter);
        }

        public int getColor()
        {
            return maskPaint.getColor();
        }

        /**
         * Allocates a blank mask the size of HandleRegistry's canvas on first use. The brush
         * circle is drawn into a new bitmap, and DST_OUT then removes every pixel the mask already
         * covers, so the returned bitmap holds only this stroke's new coverage. Finally the circle
         * is painted into the mask itself.
         */
        public Bitmap renderBrush(float x,float y,float scale)
        {
            if(maskBitmap == null)
            {
                maskBitmap= Bitmap.createBitmap(HandleRegistry.getCanvasWidth(), HandleRegistry.getCanvasHeight(), Bitmap.Config.ARGB_8888);
                maskCanvas= new Canvas(maskBitmap);
            }

            brushPaint.setMaskFilter(createBlurFilter(scale));

            Bitmap brushBitmap= Bitmap.createBitmap(maskBitmap.getWidth(),maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas= new Canvas(brushBitmap);

            brushPaint.setXfermode(null);
            canvas.drawCircle(x,y, owner.brushRadius * (1/scale),brushPaint);

            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(maskBitmap,0,0,brushPaint);
            // The transfer mode is reset to null before painting into the mask, because DST_OUT
            // there would erase instead of add.
            brushPaint.setXfermode(null);

            maskCanvas.drawCircle(x,y, owner.brushRadius * (1/scale),brushPaint);

            return brushBitmap;
        }

        /**
         * Builds a new filter for each call because the blur depends on the current radius and
         * zoom scale.
         */
        public BlurMaskFilter createBlurFilter(float scale)
        {
            return new BlurMaskFilter(owner.brushRadius *(1/scale)*blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        public void setAlpha(int alpha)
        {
            maskPaint.setAlpha(alpha);
        }

        /**
         * Bitmap.copy with the mutable flag gives a drawable copy, which the new canvas then
         * paints on.
         */
        public void setMask(Bitmap source)
        {
            maskBitmap= source.copy(Bitmap.Config.ARGB_8888, true);
            maskCanvas= new Canvas(maskBitmap);
        }

        public int getAlpha()
        {
            return maskPaint.getAlpha();
        }

        /**
         * DST_IN keeps only the existing mask pixels under the brush circle, so the returned image
         * is exactly what this stroke erases. CLEAR then removes that circle from the mask.
         */
        public Bitmap cutBrush(float x,float y,float scale)
        {
            if(maskBitmap == null)return null;

            Bitmap image= Bitmap.createBitmap(maskBitmap.getWidth(),maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas= new Canvas(image);

            brushPaint.setMaskFilter(createBlurFilter(scale));

            brushPaint.setXfermode(null);
            canvas.drawCircle(x,y, owner.brushRadius * (1/scale),brushPaint);

            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap,0,0,brushPaint);
            // CLEAR stays set on brushPaint after this method. Both this method and renderBrush
            // reset it to null before they draw the circle.
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            maskCanvas.drawCircle(x,y, owner.brushRadius * (1/scale),brushPaint);

            return image;
        }

        /**
         * Does nothing when no mask exists. Otherwise the mask is drawn at the origin, so the
         * target must share its coordinate space.
         */
        public void drawMask(Bitmap image)
        {
            if(maskBitmap!=null)
            {
                Canvas canvas = new Canvas(image);
                canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            }
        }

        /**
         * Dropping the reference makes cutBrush return null and drawMask skip until renderBrush or
         * setMask creates a new mask.
         */
        public void clear()
        {
            if(maskBitmap!=null)maskBitmap = null;
        }
    }
}
