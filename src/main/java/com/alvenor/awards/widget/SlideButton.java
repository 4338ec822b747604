/*
 * A two-state switch whose single float position drives both the knob child's translation and the
 * drawn track, label and circle. Changes made in code go through setCheckedInternal, which sets
 * the state and moves the position, animated for toggles and instant otherwise, and then notifies
 * the listener only on a real change. The view takes every touch itself. A press stops any slide,
 * a drag past the touch slop moves the position directly, and the release either snaps to the
 * nearer end or counts as a tap that toggles. The position is reapplied after each layout because
 * the slide range depends on measured widths.
 */
package com.alvenor.awards.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * On/off slide switch. A tap toggles it, a drag moves the knob and the release decides; every
 * change of state calls the OnCheckChangedListner with this view.
 *
 * Look: the track is drawn on the canvas (a rounded bar in the on or off colour, with an ON/OFF
 * label on the free side) unless a background drawable is set. The knob is the first child when
 * the layout gives one (it is slid horizontally; callers may restyle it), otherwise a circle
 * drawn on the canvas.
 */
public class SlideButton extends FrameLayout {

    public interface OnCheckChangedListner {
        void onCheckChanged(View v, boolean isChecked);
    }

    private static final int COLOR_TRACK_ON = 0xFF43A047;
    private static final int COLOR_TRACK_OFF = 0xFFBDBDBD;
    private static final int COLOR_KNOB_ON = 0xFFFFFFFF;
    private static final int COLOR_KNOB_OFF = 0xFF757575;
    private static final int COLOR_LABEL_ON = 0xFFFFFFFF;
    private static final int COLOR_LABEL_OFF = 0xFF424242;
    private static final String LABEL_ON = "ON";
    private static final String LABEL_OFF = "OFF";
    /**
     * Length of the slide used by toggle, by drag release and by a cancelled gesture.
     */
    private static final long SLIDE_DURATION_MS = 150;

    private boolean mChecked = false;
    /** Knob position: 0 = off (left), 1 = on (right). */
    private float mPosition = 0f;

    private OnCheckChangedListner mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private ValueAnimator mAnimator;

    /**
     * Distance in pixels a finger must move before a press counts as a drag rather than a tap; the
     * value is scaled for screen density.
     */
    private final int mTouchSlop;
    private float mDownX;
    /**
     * Position at ACTION_DOWN; drag offsets are added to this value, not to the running position.
     */
    private float mDownPosition;
    private boolean mDragging;

    public SlideButton(Context context) {
        this(context, null);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A FrameLayout skips onDraw by default; this turns it on so the track, label and circle
        // get drawn.
        setWillNotDraw(false);
        // Marked clickable because taps are handled as clicks through performClick.
        setClickable(true);
        // With centre alignment the label's x is its middle, so drawText can be given the centre
        // of the free area.
        mPaint.setTextAlign(Paint.Align.CENTER);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnCheckChangedListner(OnCheckChangedListner listener) {
        mListener = listener;
    }

    public OnCheckChangedListner getOnCheckChangedListner() {
        return mListener;
    }

    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Sets the state without animation; the listener is called when the state changes.
     */
    public void setChecked(boolean checked) {
        setCheckedInternal(checked, false);
    }

    public void toggle() {
        setCheckedInternal(!mChecked, true);
    }

    private void setCheckedInternal(boolean checked, boolean animate) {
        // Compared before the assignment so the listener fires only on a real change; a drag
        // released on the same side re-snaps the knob without a callback.
        boolean changed = mChecked != checked;
        mChecked = checked;

        float target = checked ? 1f : 0f;
        // Before the first layout the width is 0 and the range is unknown, so the position jumps
        // instead of sliding; onLayout later applies it to the knob.
        if (animate && getWidth() > 0) {
            animateTo(target);
        } else {
            stopAnimation();
            setPosition(target);
        }

        // The listener runs after the state and target are set, while an animation may still be
        // moving the knob.
        if (changed && mListener != null) {
            mListener.onCheckChanged(this, checked);
        }
    }

    private void animateTo(float target) {
        stopAnimation();
        // Nothing to animate when the knob is already there, for example after a drag released
        // exactly at 1.
        if (mPosition == target) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mPosition, target);
        mAnimator.setDuration(SLIDE_DURATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setPosition, so the knob child and the canvas stay in
                // step.
                setPosition((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void setPosition(float position) {
        // Clamped to 0..1 so a drag past either end cannot push the knob outside the track.
        mPosition = Math.max(0f, Math.min(1f, position));
        applyKnobPosition();
        invalidate();
    }

    private View getKnobView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private float getInnerWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float getInnerHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** How far the knob travels from off to on. */
    private float getSlideRange() {
        View knob = getKnobView();
        // With no knob child the drawn circle is as wide as the inner height; for example, a
        // 100x40 view with no padding gives a range of 60.
        float knobWidth = knob != null ? knob.getWidth() : getInnerHeight();
        return Math.max(0f, getInnerWidth() - knobWidth);
    }

    private void applyKnobPosition() {
        View knob = getKnobView();
        if (knob != null) {
            // The child is laid out at the left edge; translation slides it.
            knob.setTranslationX(mPosition * getSlideRange());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplied after each layout because the slide range is only known once widths are
        // measured.
        applyKnobPosition();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        // A cancelled animation would leave the knob partway, so it is snapped to the end that
        // matches the state.
        setPosition(mChecked ? 1f : 0f);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // Colours and label flip at the midpoint, so during a drag the look already shows the side
        // a release would pick.
        boolean onLook = mPosition >= 0.5f;

        // A background drawable takes the place of the drawn track.
        if (getBackground() == null) {
            mPaint.setColor(onLook ? COLOR_TRACK_ON : COLOR_TRACK_OFF);
            mRect.set(0, 0, width, height);
            canvas.drawRoundRect(mRect, height / 2f, height / 2f, mPaint);
        }

        float innerLeft = getPaddingLeft();
        float innerTop = getPaddingTop();
        float innerHeight = getInnerHeight();
        float knobWidth = getKnobView() != null ? getKnobView().getWidth() : innerHeight;
        // For example, position 0.5 with a range of 60 and no left padding puts the knob's left
        // edge at 30.
        float knobLeft = innerLeft + mPosition * getSlideRange();

        // ON/OFF label in the part of the track the knob leaves free.
        float freeLeft = onLook ? innerLeft : knobLeft + knobWidth;
        // When checked the label sits left of the knob, otherwise right of it; with the knob at 0
        // in a 100x40 view, the OFF label spans 40..100 and is centred at 70.
        float freeRight = onLook ? knobLeft : innerLeft + getInnerWidth();
        if (freeRight - freeLeft > 0 && innerHeight > 0) {
            mPaint.setColor(onLook ? COLOR_LABEL_ON : COLOR_LABEL_OFF);
            // Text size scales with the track at 45% of the inner height, so 18 px for a height of
            // 40.
            mPaint.setTextSize(innerHeight * 0.45f);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Subtracting the mean of ascent and descent centres the glyphs vertically in the
            // inner area.
            float baseline = innerTop + innerHeight / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(onLook ? LABEL_ON : LABEL_OFF, (freeLeft + freeRight) / 2f, baseline, mPaint);
        }

        // The circle is drawn only when no child serves as the knob.
        if (getKnobView() == null && innerHeight > 0) {
            float radius = innerHeight / 2f;
            mPaint.setColor(onLook ? COLOR_KNOB_ON : COLOR_KNOB_OFF);
            canvas.drawCircle(knobLeft + radius, innerTop + radius, radius, mPaint);
        }
    }

    /** Every touch belongs to the switch, also on the knob child. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While enabled this returns true, so every event goes to onTouchEvent and a knob child
        // never gets touches; while disabled, children receive them.
        return isEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch does not consume the event.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press stops any running slide, so the drag starts from where the knob visibly
                // is.
                stopAnimation();
                mDownX = event.getX();
                mDownPosition = mPosition;
                mDragging = false;
                setPressed(true);
                return true;

            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - mDownX;
                // Once the slop is passed, the parent, such as a scroll view, is asked not to take
                // over the gesture.
                if (!mDragging && Math.abs(dx) > mTouchSlop) {
                    mDragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    float range = getSlideRange();
                    // Skipped for a zero range, where the knob cannot move.
                    if (range > 0) {
                        // Horizontal movement is turned into position units: with a range of 60, a
                        // 30 px drag from 0 gives 0.5.
                        setPosition(mDownPosition + dx / range);
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (mDragging) {
                    mDragging = false;
                    // The release picks the nearer end; exactly halfway counts as on.
                    setCheckedInternal(mPosition >= 0.5f, true);
                } else {
                    // A press that never passed the slop is treated as a tap.
                    performClick();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                mDragging = false;
                // A cancelled gesture slides back to the current state without calling the
                // listener.
                animateTo(mChecked ? 1f : 0f);
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Toggling happens before super.performClick, so an OnClickListener already sees the new
        // state.
        toggle();
        return super.performClick();
    }
}
