/*
 * Draws the shared table model in unit coordinates and turns touches into calls on that model and
 * the main activity. The model and both activities are static, set through setModels and
 * setActivity. setModels must run before the first layout, because onSizeChanged already calls
 * into mainActivity. Touch positions are divided by the cached view size, so the model sees
 * fractions from 0 to 1. A gesture is tracked through lastX/lastY, the dragging flag,
 * pinchZoomLevel and the touchPhase bits, while longPressTask is posted after 300 to 600 ms. When
 * nothing is loaded or the app is busy, a non-editor view forwards events to the main activity.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Map editor view, renders the currently loaded table and routes touch input to the table model.
 */
public class TableView extends View {
    /**
     * These static fields are shared by every instance. The latest setModels or setActivity call
     * replaces them.
     */
    static MapTableView tableModel;
    static TableActivity tableActivity;
    @SuppressLint("StaticFieldLeak")
    static MainActivity mainActivity;
    // Flags for the pending touch timer task
    static int touchPhase = 0;
    static boolean gestureLocked = false;
    float viewWidth;
    float viewHeight;
    float lastX;
    float lastY;
    boolean longPressed;
    private Bitmap buffer;
    private ScaleGestureDetector scaleDetector;
    private float touchX;
    private float touchY;
    private boolean dragging;
    private boolean editable;
    /**
     * 0 means no pinch in the current gesture. A nonzero value is applied on up.
     */
    private static int pinchZoomLevel = 0;
    Handler handler;
    /**
     * Each down removes pending posts of this task before new ones are scheduled.
     */
    final Runnable longPressTask = new TableRedrawTask(this);

    public TableView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TableView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        initView();
    }

    /**
     * Example: with cellHeight 0.05 the top band ends at 0.07 of the height and the bottom band
     * starts at 0.874. A touch at y = 0.9 therefore counts as an edge.
     */
    private boolean isAtEdge() {
        float leftLimit = MapTableView.leftMargin;
        float topLimit = MapTableView.cellHeight + 0.02f;
        float bottomLimit = 0.944f - topLimit;
        boolean result = lastX / viewWidth < leftLimit;
        if ((lastY / viewHeight < topLimit | result) || (lastY / viewHeight > bottomLimit)) {
            return true;
        }
        return false;
    }

    /**
     * Both the anchor and the current point must lie inside the margins. selectionType 1 drops the
     * left margin. The editor is marked modified, with the given state, only on the first inside
     * move while it is still unmodified. With false, only the menu is refreshed.
     */
    private boolean updateDirty(boolean state) {
        float leftLimit;
        if (tableModel.selectionType == 1) {
            leftLimit = 0.0f;
        } else {
            leftLimit = MapTableView.leftMargin;
        }
        float topLimit = MapTableView.cellHeight + 0.02f;
        float bottomLimit = 0.944f - topLimit;
        boolean inside = !((lastX / viewWidth < leftLimit) | (touchX / viewWidth < leftLimit));
        if (((lastY / viewHeight < topLimit) | (touchY / viewHeight < topLimit)) || ((lastY / viewHeight > bottomLimit) | (touchY / viewHeight > bottomLimit))) {
            inside = false;
        }
        if (!tableActivity.modified & inside) {
            tableActivity.modified = state;
            tableActivity.updateMenu();
        }
        return inside;
    }

    /**
     * AT_MOST and EXACTLY take the offered size. UNSPECIFIED gets 800 px.
     */
    private int measureSize(int spec, int size) {
        if (spec == MeasureSpec.AT_MOST || spec == MeasureSpec.EXACTLY) {
            return size;
        }
        return 800;
    }

    private void rebuildBitmap() {
        if (buffer != null) {
            buffer.recycle();
        }
        try {
            // The old buffer is recycled first, so two full-size bitmaps never coexist. viewWidth
            // and viewHeight are zero until this first succeeds.
            buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(buffer);
            float w = getWidth();
            viewWidth = w;
            // Scaling by the view size lets drawing code use coordinates from 0 to 1.
            canvas.scale(w, viewHeight = getHeight());
            mainActivity.onTableSizeChanged((int) viewWidth, (int) viewHeight);
        } catch (OutOfMemoryError e) {
            mainActivity.reportOutOfMemory("TABLE");
        }
    }

    private void initView() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        configurePaint();
        // The no-argument Handler binds to the constructing thread's looper, so longPressTask runs
        // on the UI thread.
        handler = new Handler();
    }

    private void configurePaint() {
        new Paint().setFilterBitmap(true);
    }

    /**
     * Always marks the editor modified, even if the revert changed nothing.
     */
    public void revert() {
        mainActivity.revertTable();
        tableActivity.modified = true;
        invalidate();
    }

    /**
     * fineAdjust forces a multiplier of 1 in highlight-mode drags, even with two fingers.
     */
    public void toggleFlag() {
        MainActivity.fineAdjust = !MainActivity.fineAdjust;
        invalidate();
    }

    public void commitChange(boolean state) {
        // True only with live data and at least one channel.
        boolean limit = MainActivity.liveData & (MainActivity.liveChannelCount > 0);
        if (state) {
            if (MainActivity.selectionMode) {
                mainActivity.refreshSelection();
            } else {
                mainActivity.refreshLiveView();
            }
        }
        // Bit 1 of a selectCell or handleTouch result means the view needs redrawing.
        if ((tableModel.selectCell(0.0f, 0.0f, 8, limit) & 1) == 1) {
            invalidate();
        }
        tableActivity.updateMenu();
    }

    // Polled by TableActivity: the live cursor follows the current sensor values.
    public void update() {
        if (MainActivity.liveData) mainActivity.refreshLiveView();
    }

    // Menu copy: keeps the table values shown for a later paste, which the menu then offers.
    public void copyValues() {
        mainActivity.refreshSelection();
        mainActivity.buildPlotBuffer();
        tableActivity.updateMenu();
    }

    public boolean getEdit() {
        // True while a selection is in progress, or in multi-edit mode with more than one selected
        // cell.
        return tableModel.selecting | (MainActivity.multiEdit & tableModel.selectedCount > 1);
    }

    public boolean getModif() {
        return MapTableView.valuesModified | !MapTableView.avgMode;
    }

    public void toggleOption() {
        tableModel.mapProtected = !tableModel.mapProtected;
    }

    /**
     * The delta is multiplied by the activity's scrollStep. Only the first scroll marks the editor
     * modified and refreshes the menu.
     */
    public void scrollBy(int delta) {
        tableModel.scrollBy((delta * mainActivity.scrollStep));
        if (!tableActivity.modified) {
            tableActivity.modified = true;
            tableActivity.updateMenu();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (buffer != null && MapTableView.columnColors != null) {
            // Same unit scaling as the buffer canvas. Nothing is drawn until a size change has
            // created the buffer and a map has set up the grid (setViewport).
            canvas.scale(viewWidth, viewHeight);
            tableModel.drawMap(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Example: EXACTLY 1080 gives 1080. UNSPECIFIED gives 800.
        setMeasuredDimension(measureSize(widthMode, widthSize), measureSize(heightMode, heightSize));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Every size change, including the first layout, reallocates the buffer and notifies the
        // main activity.
        rebuildBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // A map or file must be loaded and busyState must be 0. The editor flag alone also enables
        // local handling.
        boolean isEdit = (MainActivity.mapLoaded | MainActivity.fileLoaded) & (MainActivity.busyState == 0);
        boolean handled = false;
        if (editable | isEdit)
        {
            if (scaleDetector != null) {
                scaleDetector.onTouchEvent(motionEvent);
                // A pinch in progress consumes the event, so the switch below does not see it.
                handled = scaleDetector.isInProgress();
            }

            if (!handled) {
                // The free-drag branch of ACTION_MOVE needs activeMode 0, that is, selection mode
                // off.
                int activeMode = MainActivity.selectionMode ? 1 : 0;
                int state = 0;
                int pointersCount = motionEvent.getPointerCount();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        lastX = motionEvent.getX();
                        lastY = motionEvent.getY();
                        // Each down resets the per-gesture state and cancels any pending timer.
                        touchPhase = 0;
                        gestureLocked = false;
                        mainActivity.pendingTouch = null;
                        pinchZoomLevel = 0;
                        handler.removeCallbacks(longPressTask);

                        if (editable) {
                            if (MainActivity.selectionMode) {
                                state = tableModel.selectCell(lastX / viewWidth, lastY / viewHeight, 0, false);
                                if ((state & 1) == 1) {
                                    invalidate();
                                }
                                touchPhase = 2;
                                // touchPhase is 2 here, so the check below also ORs in 8 and posts
                                // a second run at 500 ms.
                                handler.postDelayed(longPressTask, 600L);
                            }
                            handled = true;
                            // The high nibble of the selectCell result marks a long press. While
                            // it is set, moves do not resize the selection. Outside selection mode
                            // state is 0, so this is false.
                            longPressed = (state & 0xF0) > 0;
                            this.dragging = false;
                        } else {
                            if (!this.dragging) {
                                state = tableModel.handleTouch(lastX / viewWidth, lastY / viewHeight, 0);
                                if (state > 0) invalidate();
                                // If a down returns false, Android stops delivering the rest of
                                // that gesture to this view. Without live data, a non-editor table
                                // therefore sees only the down.
                                handled = MainActivity.liveData;
                            }
                            // A handleTouch result of 2 starts a drag.
                            this.dragging = (state == 2);
                        }
                        // The timer is posted when no phase is claimed and the model does not
                        // suppress it, or after a selection-mode down.
                        if ((touchPhase == 0 & !tableModel.timerSuppressed) | (touchPhase == 2)) {
                            touchPhase |= 8;
                            handler.postDelayed(longPressTask, 500L);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        performClick();
                        if (pinchZoomLevel > 0) {
                            // Settings are saved only when the pinch changed the zoom. An up that
                            // ends a pinch skips tap handling.
                            if (tableModel.zoomLevel != pinchZoomLevel) {
                                tableModel.zoomLevel = pinchZoomLevel;
                                AppSettings.save(true);
                            }
                            break;
                        }
                        if (editable) {
                            if (!tableModel.selecting) {
                                lastX = motionEvent.getX();
                                lastY = motionEvent.getY();
                                // Mode 2 finishes the selection at the release point.
                                state = tableModel.selectCell(lastX / viewWidth, lastY / viewHeight, 2, false);
                                if ((state & 1) == 1) {
                                    invalidate();
                                }
                                tableActivity.updateMenu();
                                mainActivity.updateSelectionInfo();
                            }
                            handled = true;
                        } else {
                            mainActivity.onTableTap();
                        }
                        touchPhase = 1;
                        // Each up that does not end a pinch sets phase 1 and posts the task at 300
                        // ms.
                        handler.postDelayed(longPressTask, 300L);
                        this.dragging = false;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        touchX = motionEvent.getX();
                        touchY = motionEvent.getY();
                        // Any multi-pointer move becomes a pinch and clears touchPhase.
                        if (pointersCount > 1) {
                            pinchZoomLevel = mainActivity.pinchZoom(motionEvent);
                            touchPhase = 0;
                        }

                        if (pinchZoomLevel == 0) {
                            if (!longPressed & gestureLocked & !tableModel.scrollLocked) {
                                // Result bits: 1 advances the x anchor, 2 advances the y anchor.
                                // Without bit 8 the move ends with no redraw.
                                state = mainActivity.resizeSelection(lastX, lastY, touchX, touchY);
                                if ((Math.abs(lastX - touchX) > 8.0f) | (Math.abs(lastY - touchY) > 8.0f)) {
                                    // Moving more than 8 px on either axis clears bit 4 and keeps
                                    // bits 1, 2 and 8.
                                    touchPhase &= 0xB;
                                }
                                if ((state & 1) == 1) {
                                    lastX = touchX;
                                }
                                if ((state & 2) == 2) {
                                    lastY = touchY;
                                }
                                if ((state & 8) != 8) {
                                    return true;
                                }
                            } else if ((activeMode == 0 & touchPhase == 0) | gestureLocked) {
                                if (!editable) {
                                    // Outside the editor a move goes to handleTouch unless a drag
                                    // is already under way.
                                    if ((!this.dragging) && (tableModel.handleTouch(touchX / viewWidth, touchY / viewHeight, 0) > 0)) {
                                        invalidate();
                                    }
                                    return true;
                                }
                                float stepX = (touchX - lastX);
                                // Vertical motion counts in thirds of a pixel. Horizontal motion
                                // only serves to reject moves of 32 px or more sideways.
                                float stepY = (touchY - lastY) / 3.0f;
                                if (tableModel.selecting) {
                                    if (stepY != 0.0f) {
                                        if (updateDirty(false) && (Math.abs(stepX) < 32.0f)) {
                                            // The cast truncates stepY before the sign flip and
                                            // the ×10 two-finger factor. A move under 3 px
                                            // therefore scrolls by 0, and the anchor advances
                                            // only by the 3 px of each step scrolled, so slow
                                            // moves add up.
                                            scrollBy(0 - (int) stepY * (pointersCount > 1 ? 10 : 1));
                                            lastX = touchX;
                                            lastY += (int) stepY * 3.0f;
                                        }
                                    }
                                    return true;
                                } else if (tableModel.highlightMode) {
                                    if (updateDirty(true)) {
                                        if (stepY != 0.0f && Math.abs(stepX) < 32.0f) {
                                            // Example: a one-finger drag up of 30 px gives stepY =
                                            // -10 and shifts values by +10. With two fingers and
                                            // fineAdjust off the shift is +100.
                                            int multiplier = MainActivity.fineAdjust ? 1 : (pointersCount > 1 ? 10 : 1);
                                            if (tableModel.shiftSelectedValues(0 - stepY * multiplier)) {
                                                invalidate();
                                            }
                                            lastX = touchX;
                                            // The anchor advances only when a shift was attempted,
                                            // so small vertical moves accumulate.
                                            lastY = touchY;
                                        }
                                        // Set even when no shift happened, so later moves skip the
                                        // cell selection below.
                                        this.dragging = true;
                                    }
                                    return true;
                                } else if (this.dragging
                                        || (tableModel.selectCell(touchX / viewWidth, touchY / viewHeight, 1, false) & 1) != 1) {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                            invalidate();
                        }
                        return true;
                    }
                }
            }
        } else {
            // With nothing loaded, or while the app is busy, outside the editor the main activity
            // decides how the event is handled.
            handled = mainActivity.handleTableTouch(motionEvent);
        }

        return handled;
    }

    @Override
    public boolean performClick() {
        // Calling super keeps the standard click and accessibility handling. The return value
        // reports whether the last touch lies in an edge band.
        super.performClick();
        return isAtEdge();
    }

    public void reload() {
        mainActivity.reloadTable();
        invalidate();
    }

    public boolean isBusy() {
        return MainActivity.selectionMode;
    }

    public void setActivity(TableActivity tableActivity, boolean editable) {
        // The editor activity is static and shared by all instances, while editable belongs to
        // this view.
        TableView.tableActivity = tableActivity;
        this.editable = editable;
    }

    public void setModels(MainActivity mainActivity, MapTableView mapTableView) {
        // Must run before the first size change or touch, because both paths dereference
        // mainActivity and tableModel.
        tableModel = mapTableView;
        TableView.mainActivity = mainActivity;
    }

    public void refresh() {
        // In the editor this is menu paste: the copied values come back as an edit.
        if (editable && isReady()) {
            mainActivity.pasteTable();
            tableActivity.modified = true;
        }
        // Outside the editor, or without table data, the call only redraws.
        invalidate();
    }

    public boolean isReady() {
        return mainActivity.hasTableData();
    }
}
