/*
 * Shows adapter items as a horizontal carousel three slots wide, with the middle item enlarged and
 * its neighbours turned and shrunk. setAdapter adds an invisible copy of the first item at each
 * end, so child i+1 holds item i and selectedPosition runs from 1 to childCount. D-pad keys go
 * through onKey to scrollToPre or scrollToNext, which move selectedPosition, scroll through the
 * shared Scroller that computeScroll applies frame by frame, and run the transitions in
 * controllerAnim. Touch drags scroll through the same Scroller but leave selectedPosition
 * unchanged, and clicks report selectedPosition minus one.
 */
package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Scroller;

public class MyViewGroup extends ViewGroup implements View.OnKeyListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Drives every scroll; smoothScrollBy always starts from its final position, so chained
     * scrolls add up instead of restarting from the current frame.
     */
    private Scroller mScroller;
    // 标识、控制子view显示，此3变量根据child个数确定
    private int childCount;
    /**
     * A third of this view's width, set in onLayout; it is both each child's width and the
     * distance of one key step.
     */
    private int childWidth;
    /**
     * centerX and centerY form the pivot of every 3D rotation: half a child's width and half the
     * measured height of the first child laid out.
     */
    private int centerX;
    private int centerY;

    /**
     * Duration in milliseconds of each scroll and each transition animation; the two limits are
     * the end angles given to Rotate3dAnimation for side items.
     */
    final private int RATATE_DUTATION = 1000;
    final private int RATATE_MAX_VALUE = 30;
    final private int RATATE_MIN_VALUE = -30;

    /**
     * Built once on the first layout pass and shared by all children; controllerAnim starts each
     * one on one child per step.
     */
    private AnimationSet animDeviateLeft, animDeviateRight, animToLeft, animToRight;
    /**
     * Child index of the centered real item; it starts at 1 because child 0 is the invisible
     * padding copy.
     */
    private int selectedPosition = 1;
    /**
     * True when the last key step went toward earlier items; controllerAnim reads it to pick which
     * transitions to run.
     */
    private boolean isTouchLeft;


    public MyViewGroup(Context context) {
        super(context);
        init(context);
    }

    public MyViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Registers this view as its own key and touch listener and lets it take focus even in touch
     * mode, so D-pad keys reach onKey.
     */
    private void init(Context context) {
        mScroller = new Scroller(context);
        this.setOnKeyListener(this);
        this.setOnTouchListener(this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * startX is where the press began, moveStartX where the last applied drag step ended, and
     * moveBackX the scroller's x at the press.
     */
    int startX = 0;
    int moveStartX;
    int moveBackX;

    /**
     * With items A, B, C the children become [hidden A, A, B, C, hidden A], so each real item has
     * a slot on both sides and child index equals item index plus one.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (adapter != null) {
            childCount = adapter.getCount();
            View viewFirst = adapter.getView(0, null, this);
            viewFirst.setVisibility(View.INVISIBLE);
            addView(viewFirst, 0);
            for (int i = 0; i < childCount; i++) {
                View view = adapter.getView(i, null, this);
                // Only real items get the click listener; onClick reports the centered item, not
                // the clicked view.
                view.setOnClickListener(this);
                addView(view, i + 1);
            }
            View viewLast = adapter.getView(0, null, this);
            viewLast.setVisibility(View.INVISIBLE);
            addView(viewLast, childCount + 1);
        } else {
            System.out.println("adapter 为 null");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        // Nothing to lay out before setAdapter has added children.
        if (count == 0)
            return;
        // Children sit side by side, child i spanning i*w to (i+1)*w; with width 900, w is 300 and
        // child 2 spans 600 to 900. With no scroll, children 0 to 2 are visible, so child 1 is
        // centered.
        childWidth = getWidth() / 3;// 控件屏幕宽度比例决定
        centerX = childWidth / 2;

        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            view.measure(childWidth, view.getMeasuredHeight());
            // Centers each child vertically, e.g. (600 - 400) / 2 = 100 for a 400px child in a
            // 600px view.
            int centerViewTop = (getHeight() - view.getMeasuredHeight()) / 2;
            view.layout(childWidth * i, centerViewTop, childWidth * i + childWidth, view.getMeasuredHeight() + centerViewTop);

            // The shared animations are built once, after the first child is measured, because
            // their pivot needs a child's height; later layouts reuse them.
            if (animDeviateRight == null) {
                centerY = view.getMeasuredHeight() / 2;
                initTransLateAndRantationRight();
                initAndRantationLeft();
                initTranAndScanleDeviateLeftAnim();
                initAndRantationSetRight();
            }
            // Zero-length animations set the starting look: child 1, the first real item, enlarged
            // and child 2 turned and shrunk. This runs again on each layout pass.
            if (i == 2) {
                view.startAnimation(setRighttAnimation());
            } else if (i == 1) {
                view.startAnimation(setCenterAnimation());
            }
        }
    }

    public void smoothScrollBy(int dx) {
        // Starting from the final position means two right presses of 300 during one scroll end at
        // 600; invalidate leads to computeScroll, which applies the frames.
        mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, mScroller.getFinalY(), RATATE_DUTATION);
        invalidate();
    }

    public boolean scrollToNext(int distance) {
        boolean result = false;
        isTouchLeft = false;
        // Advances only while selectedPosition is below childCount, so the last real item is the
        // furthest it goes; returning false leaves the key unconsumed.
        if (selectedPosition < childCount) {
            selectedPosition++;
            smoothScrollBy(distance);
            controllerAnim();
            result = true;
        }
        return result;
    }

    public boolean scrollToPre(int distance) {
        boolean result = true;
        isTouchLeft = true;
        // Mirror of scrollToNext, stopping at position 1, the first real item.
        if (selectedPosition > 1) {
            selectedPosition--;
            smoothScrollBy(distance);
            controllerAnim();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        // Acts on each non-UP action, so a held key scrolls again with each repeated DOWN event.
        if (KeyEvent.ACTION_UP != event.getAction()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                result = scrollToPre(-childWidth);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                result = scrollToNext(childWidth);
            }
        }
        return result;
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, copies its current offset into this view's scroll and asks for
        // another frame; once it has finished, nothing moves.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true for the press keeps later events of the gesture coming; the other actions
        // return false so the view's own handling also runs.
        boolean result = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = (int) event.getX();
            moveStartX = startX;
            moveBackX = mScroller.getCurrX();
        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
            int endMoveX = (int) event.getX();
            int moveingX = endMoveX - moveStartX;
            int dx = endMoveX - startX;
            // The content follows the finger only while it stays within 100px of the press point;
            // each step scrolls opposite to the finger's movement since the last applied step.
            if (Math.abs(dx) < 100 && dx != 0) {
                smoothScrollBy(-moveingX);
                moveStartX = endMoveX;
            }
            result = false;
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            int endX = (int) event.getX();
            int moveX = endX - startX;
            // How far the drag scrolled, negated: press at scroller x 300 with the scroll now at
            // 240 gives 60.
            int hasMovedX = moveBackX - mScroller.getFinalX();
            // Past 100px right, completes a step toward earlier items: with width 300 and
            // hasMovedX 60 it scrolls -(300 - 60) = -240, ending at 0. Past 100px left mirrors
            // this; anything shorter scrolls back by hasMovedX to where the press began.
            if (moveX > 100) {
                Log.e("fq", "move->left");
                smoothScrollBy(-(childWidth - Math.abs(hasMovedX)));
            } else if (moveX < -100) {
                Log.e("fq", "move->right");
                smoothScrollBy(childWidth - Math.abs(hasMovedX));
            } else {
                Log.e("fq", "move->back moveingX:" + hasMovedX);
                smoothScrollBy(hasMovedX);
            }
            result = false;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Runs after selectedPosition has moved. Back from 3 to 2: child 1 turns to the left pose,
     * child 2 straightens and grows, child 3 turns right; child 0 is skipped when the new position
     * is 1. Forward from 2 to 3: child 2 turns left, child 3 straightens from the right pose, and
     * child 4 turns right unless 3 is the last real item.
     */
    private void controllerAnim() {
        //向前移动
        if (isTouchLeft) {
            //第一个执行判断
            if (selectedPosition >= 1) {
                if (selectedPosition != 1) {
                    getChildAt(selectedPosition - 1).clearAnimation();
                    getChildAt(selectedPosition - 1).startAnimation(animToLeft);
                }
                getChildAt(selectedPosition).clearAnimation();
                getChildAt(selectedPosition).startAnimation(animDeviateRight);

                getChildAt(selectedPosition + 1).clearAnimation();
                getChildAt(selectedPosition + 1).startAnimation(animToRight);
            }
        } else {
            //向后移动,最后一个执行判断
            if (selectedPosition > 1 && selectedPosition <= childCount) {
                getChildAt(selectedPosition - 1).clearAnimation();
                getChildAt(selectedPosition - 1).startAnimation(animToLeft);

                getChildAt(selectedPosition).clearAnimation();
                getChildAt(selectedPosition).startAnimation(animDeviateLeft);

                if (selectedPosition != childCount) {
                    getChildAt(selectedPosition + 1).clearAnimation();
                    getChildAt(selectedPosition + 1).startAnimation(animToRight);
                }
            }
        }
    }


    //动画
    private Animation setCenterAnimation() {
        // Zero duration with fillAfter applies the 1.335 times enlargement at once, about the
        // child's center, for the first centered item.
        ScaleAnimation animScale = new ScaleAnimation(1.0f, 1.335f, 1.0f, 1.335f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale.setInterpolator(new DecelerateInterpolator());
        animScale.setFillAfter(Boolean.TRUE);
        animScale.setDuration(0);
        return animScale;
    }

    //向右旋转
    private AnimationSet setRighttAnimation() {
        // Turns a child to RATATE_MIN_VALUE and shrinks it to 0.85 at once, the same end state as
        // animToRight, for the first right-hand item.
        AnimationSet animationSet = new AnimationSet(Boolean.TRUE);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setFillAfter(Boolean.TRUE);
        animationSet.setDuration(0);

        Rotate3dAnimation rotation = new Rotate3dAnimation(0, RATATE_MIN_VALUE, centerX, centerY, 0, true);
        rotation.setDuration(0);
        rotation.setFillAfter(Boolean.TRUE);
        rotation.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(rotation);

        ScaleAnimation animScale = new ScaleAnimation(1.0f, 0.85f, 1.0f, 0.85f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale.setInterpolator(new DecelerateInterpolator());
        animScale.setFillAfter(Boolean.TRUE);
        animScale.setDuration(0);
        animationSet.addAnimation(animScale);
        return animationSet;
    }

    //向左旋转
    private void initAndRantationLeft() {
        // The set shares its decelerate interpolator with its parts; over RATATE_DUTATION it turns
        // from 0 to RATATE_MAX_VALUE and shrinks to 0.85, the pose for the left slot.
        animToLeft = new AnimationSet(Boolean.TRUE);
        animToLeft.setInterpolator(new DecelerateInterpolator());
        animToLeft.setFillAfter(Boolean.TRUE);
        animToLeft.setDuration(RATATE_DUTATION);

        Rotate3dAnimation rotation2 = new Rotate3dAnimation(0, RATATE_MAX_VALUE, centerX, centerY, 0, true);
        rotation2.setDuration(RATATE_DUTATION);
        rotation2.setFillAfter(Boolean.TRUE);
        rotation2.setInterpolator(new DecelerateInterpolator());
        animToLeft.addAnimation(rotation2);

        ScaleAnimation animScale2 = new ScaleAnimation(1.0f, 0.85f, 1.0f, 0.85f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale2.setInterpolator(new DecelerateInterpolator());
        animScale2.setFillAfter(Boolean.TRUE);
        animScale2.setDuration(RATATE_DUTATION);
        animToLeft.addAnimation(animScale2);
    }

    private void initAndRantationSetRight() {
        // Same as animToLeft but turning to RATATE_MIN_VALUE, the pose for the right slot.
        animToRight = new AnimationSet(Boolean.TRUE);
        animToRight.setInterpolator(new DecelerateInterpolator());
        animToRight.setFillAfter(Boolean.TRUE);
        animToRight.setDuration(RATATE_DUTATION);

        Rotate3dAnimation rotation3 = new Rotate3dAnimation(0, RATATE_MIN_VALUE, centerX, centerY, 0, true);
        rotation3.setDuration(RATATE_DUTATION);
        rotation3.setFillAfter(Boolean.TRUE);
        rotation3.setInterpolator(new DecelerateInterpolator());

        ScaleAnimation animScale3 = new ScaleAnimation(1.0f, 0.85f, 1.0f, 0.85f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale3.setInterpolator(new DecelerateInterpolator());
        animScale3.setFillAfter(Boolean.TRUE);
        animScale3.setDuration(RATATE_DUTATION);

        animToRight.addAnimation(rotation3);
        animToRight.addAnimation(animScale3);
    }

    //右侧项转正并放大
    private void initTranAndScanleDeviateLeftAnim() {
        // Starts from RATATE_MIN_VALUE, the right-hand pose, turning back to 0 while growing to
        // 1.335, so the item coming from the right becomes the enlarged center.
        animDeviateLeft = new AnimationSet(Boolean.TRUE);
        animDeviateLeft.setInterpolator(new DecelerateInterpolator());
        animDeviateLeft.setFillAfter(Boolean.TRUE);
        animDeviateLeft.setDuration(RATATE_DUTATION);

        Rotate3dAnimation rotation2 = new Rotate3dAnimation(RATATE_MIN_VALUE, 0, centerX, centerY, 0, true);
        rotation2.setInterpolator(new DecelerateInterpolator());
        rotation2.setFillAfter(Boolean.TRUE);
        rotation2.setDuration(RATATE_DUTATION);
        animDeviateLeft.addAnimation(rotation2);

        ScaleAnimation animScale2 = new ScaleAnimation(1.0f, 1.335f, 1.0f, 1.335f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale2.setInterpolator(new DecelerateInterpolator());
        animScale2.setFillAfter(Boolean.TRUE);
        animScale2.setDuration(RATATE_DUTATION);

        animDeviateLeft.addAnimation(animScale2);
    }

    //左侧项转正并放大
    private void initTransLateAndRantationRight() {
        // Mirror of animDeviateLeft that starts from RATATE_MAX_VALUE, the left-hand pose.
        animDeviateRight = new AnimationSet(Boolean.TRUE);
        animDeviateRight.setInterpolator(new DecelerateInterpolator());
        animDeviateRight.setFillAfter(Boolean.TRUE);
        animDeviateRight.setDuration(RATATE_DUTATION);

        Rotate3dAnimation rotation2 = new Rotate3dAnimation(RATATE_MAX_VALUE, 0, centerX, centerY, 0, true);
        rotation2.setDuration(RATATE_DUTATION);
        rotation2.setFillAfter(Boolean.TRUE);
        rotation2.setInterpolator(new DecelerateInterpolator());

        ScaleAnimation animScale2 = new ScaleAnimation(1.0f, 1.335f, 1.0f, 1.335f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale2.setInterpolator(new DecelerateInterpolator());
        animScale2.setFillAfter(Boolean.TRUE);
        animScale2.setDuration(RATATE_DUTATION);

        animDeviateRight.addAnimation(rotation2);
        animDeviateRight.addAnimation(animScale2);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener onItemClickListener;

    @Override
    public void onClick(View v) {
        // Reports selectedPosition - 1, the centered item's adapter index, whichever child was
        // clicked.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(selectedPosition - 1);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
