/*
 * Runs a five-slot image carousel: a row of ImageViews (two zero-sized edge slots, two 400-pixel
 * side slots and a 500-pixel centre slot) shows a window of an image list around a current index,
 * and each UP or DOWN step slides that window by one. operateCarousel builds one AnimatorSet per
 * step. In it, custom IntEvaluators write interpolated width, height and margin values straight
 * into each slot's LinearLayout parameters, so a neighbour grows to centre size while the centre
 * shrinks to side size. When the set ends, moveAndInitLayout shifts mCurrentIndex and initLayout
 * snaps every slot back to its resting geometry with reassigned drawables, which lines up with
 * where the animation stopped. The isMoving flag is set when a slide starts and cleared when it
 * ends, and operateCarousel drops any step that arrives in between.
 */
package com.cyvovo.tvclient.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvovo.tvclient.R;

import java.util.List;

/**
 * @Description: 轮播工具类
 */
@SuppressLint("NewApi")
public class CarouselUtil {

    /**
     * Source images whose drawables are copied into the five slots. It is taken only from the
     * first operateCarousel call that finds it null, so later lists passed in are ignored.
     */
    private List<ImageView> allChildren;
    /**
     * Parent that initLayout searches for the five slot ids. operateCarousel looks up the animated
     * views in its own carouselWrapper argument instead, and only copies that argument here when
     * the constructor was given null.
     */
    private ViewGroup carouselContainer;
    /**
     * Step directions compared against operateCarousel's direction argument. Any other value skips
     * both animation branches, so the call only does the lazy setup.
     */
    public final static int UP = -1;
    public final static int DOWN = 1;
    /**
     * True from the start of a slide until its end callback. operateCarousel returns immediately
     * while it is set, so a step pressed during a running slide is dropped rather than queued.
     */
    public boolean isMoving = false;
    /**
     * Length of every animator in a slide, in milliseconds. Each animator gets it separately, so
     * all parts of one set finish together.
     */
    private final static int CAROUSEL_DURATION = 1000;
    /**
     * Index in allChildren of the image shown in the centre slot. It is an Integer so that null
     * can mean "not yet set", and initLayout unboxes it, so it must be non-null before any layout
     * pass.
     */
    private Integer mCurrentIndex;

    /**
     * Only stores the container. No layout happens until an index is supplied through
     * setmCurrentIndex or the first operateCarousel call.
     */
    public CarouselUtil(ViewGroup targetViewGroup) {
        carouselContainer = targetViewGroup;
    }

    public Integer getmCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Re-lays out at once around the new index. This reads allChildren, so the image list must
     * already have been given through an earlier operateCarousel call.
     */
    public void setmCurrentIndex(Integer currentIndex) {
        mCurrentIndex = currentIndex;
        initLayout();
    }

    /**
     * @param _allChildren    轮播的全部图片
     * @param currentIndex    当前显示中间图片的索引
     * @param carouselWrapper 轮播整体
     * @param direction       遥控动作方向
     */
    public synchronized void operateCarousel(List<ImageView> _allChildren, int currentIndex, ViewGroup carouselWrapper,
                                             final int direction) {

        // Early exit while a slide is running; the lazy setup below is skipped as well.
        if (isMoving) {
            return;
        }
        Log.d("xiao-qi", "operateCarousel()方法开始……");
        Log.d("xiao-qi", "当前索引：" + mCurrentIndex);
        // Lazy setup happens only while each field is still null, so later calls cannot replace
        // the container, the list or the index. The index then moves only through
        // moveAndInitLayout or setmCurrentIndex.
        if (this.carouselContainer == null) {
            this.carouselContainer = carouselWrapper;
        }
        if (allChildren == null) {
            allChildren = _allChildren;
        }
        // First call only: adopt the caller's index and lay out the resting state, so the
        // animators below start from the sizes they expect.
        if (mCurrentIndex == null) {
            Log.d("xiao-qi", "mCurrentIndex == null");
            mCurrentIndex = currentIndex;
            initLayout();
        }

        // UP moves the window towards lower indexes. The hidden far-left slot grows to side size,
        // the left slot grows to centre size, the centre shrinks to side size and the right slot
        // shrinks to nothing. Each end value equals the resting value of the next slot to the
        // right, so the snap done by initLayout after the index drops is seamless.
        if (direction == UP) {//向上
            Log.d("xiao-qi", "operation == UP，，，当前索引： " + mCurrentIndex);
            // 最左边控件的变化
            View leftOfLeft = carouselWrapper.findViewById(R.id.left_of_left);
            // Both x and y are animated from 400 to 0, for every view in either direction.
            ValueAnimator leftOfLeftX = ObjectAnimator.ofInt(leftOfLeft, "x", 400, 0);
            ValueAnimator leftOfLeftY = ObjectAnimator.ofInt(leftOfLeft, "y", 400, 0);
            // ofObject animators have no target. The WidthEvaluator and HeightEvaluator write each
            // interpolated value into the slot's layout parameters as a side effect of evaluate.
            // Here the width goes 0 to 400, from the edge slot's resting size to a side slot's.
            ValueAnimator leftOfLeftWidth = ObjectAnimator.ofObject(new WidthEvaluator(leftOfLeft), 0, 400);
            ValueAnimator leftOfLeftHeight = ObjectAnimator.ofObject(new HeightEvaluator(leftOfLeft), 0, 400);
            // The edge slot fades from 1 to 0.2, which is the alpha a side slot rests at.
            ValueAnimator leftOfLeftAlpha = ObjectAnimator.ofFloat(leftOfLeft, "alpha", 1f, 0.2f);
            // Right margin goes 0 to -20, the overlap that initLayout gives the left slot at rest.
            ValueAnimator leftOfLeftRightMargin = ObjectAnimator.ofObject(new MarginEvaluator(leftOfLeft, MarginEvaluator.RIGHT_MARGIN), 0, -20);
            leftOfLeftX.setDuration(CAROUSEL_DURATION);
            leftOfLeftY.setDuration(CAROUSEL_DURATION);
            leftOfLeftWidth.setDuration(CAROUSEL_DURATION);
            leftOfLeftHeight.setDuration(CAROUSEL_DURATION);
            leftOfLeftAlpha.setDuration(CAROUSEL_DURATION);
            leftOfLeftRightMargin.setDuration(CAROUSEL_DURATION);

            // 左
            View left = carouselWrapper.findViewById(R.id.left);
            ValueAnimator leftX = ObjectAnimator.ofInt(left, "x", 400, 0);
            ValueAnimator leftY = ObjectAnimator.ofInt(left, "y", 400, 0);
            // Left slot grows 400 to 500, fades in from 0.2 to 1 and gains a 50-pixel top margin:
            // exactly the centre slot's resting state. Its -20 right margin goes to 0 as the
            // centre's does. Halfway through a slide, IntEvaluator gives 400 + 0.5 × 100 = 450.
            ValueAnimator leftWidth = ObjectAnimator.ofObject(new WidthEvaluator(left), 400, 500);
            ValueAnimator leftHeight = ObjectAnimator.ofObject(new HeightEvaluator(left), 400, 500);
            ValueAnimator leftAlpha = ObjectAnimator.ofFloat(left, "alpha", 0.2f, 1f);
            ValueAnimator leftTopMargin = ObjectAnimator.ofObject(new MarginEvaluator(left, MarginEvaluator.TOP_MARGIN), 0, 50);
            ValueAnimator leftRightMargin = ObjectAnimator.ofObject(new MarginEvaluator(left, MarginEvaluator.RIGHT_MARGIN), -20, 0);
            leftX.setDuration(CAROUSEL_DURATION);
            leftY.setDuration(CAROUSEL_DURATION);
            leftWidth.setDuration(CAROUSEL_DURATION);
            leftHeight.setDuration(CAROUSEL_DURATION);
            leftAlpha.setDuration(CAROUSEL_DURATION);
            leftTopMargin.setDuration(CAROUSEL_DURATION);
            leftRightMargin.setDuration(CAROUSEL_DURATION);

            // 中
            View center = carouselWrapper.findViewById(R.id.center);
            // The centre's left and right properties are animated from 500 to 0.
            ValueAnimator centerLeft = ObjectAnimator.ofInt(center, "left", 500, 0);
            ValueAnimator centerRight = ObjectAnimator.ofInt(center, "right", 500, 0);
            // Centre shrinks 500 to 400, fades to 0.2, loses its 50 top margin and gains a -20
            // left margin: the right slot's resting state.
            ValueAnimator centerWidth = ObjectAnimator.ofObject(new WidthEvaluator(center), 500, 400);
            ValueAnimator centerHeight = ObjectAnimator.ofObject(new HeightEvaluator(center), 500, 400);
            ValueAnimator centerAlpha = ObjectAnimator.ofFloat(center, "alpha", 1f, 0.2f);
            ValueAnimator centerTopMargin = ObjectAnimator.ofObject(new MarginEvaluator(center, MarginEvaluator.TOP_MARGIN), 50, 0);
            ValueAnimator centerLeftMargin = ObjectAnimator.ofObject(new MarginEvaluator(center, MarginEvaluator.LEFT_MARGIN), 0, -20);
            centerLeft.setDuration(CAROUSEL_DURATION);
            centerRight.setDuration(CAROUSEL_DURATION);
            centerWidth.setDuration(CAROUSEL_DURATION);
            centerHeight.setDuration(CAROUSEL_DURATION);
            centerAlpha.setDuration(CAROUSEL_DURATION);
            centerTopMargin.setDuration(CAROUSEL_DURATION);
            centerLeftMargin.setDuration(CAROUSEL_DURATION);

            // 右
            View right = carouselWrapper.findViewById(R.id.right);
            ValueAnimator rightX = ObjectAnimator.ofInt(right, "x", 400, 0);
            ValueAnimator rightY = ObjectAnimator.ofInt(right, "y", 400, 0);
            // Right slot collapses from 400 to 0 while its alpha rises from 0.2 to 1. Its -20 left
            // margin goes to 0.
            ValueAnimator rightWidth = ObjectAnimator.ofObject(new WidthEvaluator(right), 400, 0);
            ValueAnimator rightHeight = ObjectAnimator.ofObject(new HeightEvaluator(right), 400, 0);
            ValueAnimator rightAlpha = ObjectAnimator.ofFloat(right, "alpha", 0.2f, 1f);
            ValueAnimator rightLeftMargin = ObjectAnimator.ofObject(new MarginEvaluator(right, MarginEvaluator.LEFT_MARGIN), -20, 0);
            rightX.setDuration(CAROUSEL_DURATION);
            rightY.setDuration(CAROUSEL_DURATION);
            rightWidth.setDuration(CAROUSEL_DURATION);
            rightHeight.setDuration(CAROUSEL_DURATION);
            rightAlpha.setDuration(CAROUSEL_DURATION);
            rightLeftMargin.setDuration(CAROUSEL_DURATION);

            // play(...).with(...) chains make all twenty-five animators start together, so the
            // layout changes stay in step frame by frame.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(leftOfLeftX).with(leftOfLeftY).with(leftOfLeftWidth).with(leftOfLeftHeight).with(leftOfLeftAlpha).with(leftOfLeftRightMargin) // 最左边控件
                    .with(leftX).with(leftY).with(leftWidth).with(leftHeight).with(leftAlpha).with(leftTopMargin).with(leftRightMargin) // 左
                    .with(centerLeft).with(centerRight).with(centerWidth).with(centerHeight).with(centerAlpha).with(centerTopMargin).with(centerLeftMargin) // 中
                    .with(rightX).with(rightY).with(rightWidth).with(rightHeight).with(rightAlpha).with(rightLeftMargin);// 右

            animatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // If a slide is already flagged as running, this set cancels itself. Either
                    // way the flag is raised so operateCarousel refuses new steps.
                    if (isMoving) {
                        animation.cancel();
                    }
                    isMoving = true;

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The index is shifted and slots are re-laid out before the flag is cleared. A
                    // step handled right after the end therefore starts from the updated index and
                    // resting geometry.
                    moveAndInitLayout(UP);
                    isMoving = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });

            animatorSet.start();

        } else if (direction == DOWN) {//向下
            // DOWN mirrors UP towards higher indexes. The left slot collapses, the centre shrinks
            // to side size, the right slot grows to centre size and the hidden far-right slot
            // grows to side size.
            Log.d("xiao-qi", "operation == DOWN  当前索引：" + mCurrentIndex);
            // 左
            final View left = carouselWrapper.findViewById(R.id.left);
            ValueAnimator leftX = ObjectAnimator.ofInt(left, "x", 400, 0);
            ValueAnimator leftY = ObjectAnimator.ofInt(left, "y", 400, 0);
            ValueAnimator leftWidth = ObjectAnimator.ofObject(new WidthEvaluator(left), 400, 0);
            ValueAnimator leftHeight = ObjectAnimator.ofObject(new HeightEvaluator(left), 400, 0);
            // Start and end are both 0.2, so the collapsing left slot keeps its resting alpha for
            // the whole slide.
            ValueAnimator leftAlpha = ObjectAnimator.ofFloat(left, "alpha", 0.2f, 0.2f);
            // The left slot's -20 right margin goes to 0 while its width goes 400 to 0.
            ValueAnimator leftRightMargin = ObjectAnimator.ofObject(new MarginEvaluator(left, MarginEvaluator.RIGHT_MARGIN), -20, 0);
            leftX.setDuration(CAROUSEL_DURATION);
            leftY.setDuration(CAROUSEL_DURATION);
            leftWidth.setDuration(CAROUSEL_DURATION);
            leftHeight.setDuration(CAROUSEL_DURATION);
            leftAlpha.setDuration(CAROUSEL_DURATION);
            leftRightMargin.setDuration(CAROUSEL_DURATION);

            // 中
            final View center = carouselWrapper.findViewById(R.id.center);
            ValueAnimator centerLeft = ObjectAnimator.ofInt(center, "left", 500, 0);
            ValueAnimator centerRight = ObjectAnimator.ofInt(center, "right", 500, 0);
            ValueAnimator centerWidth = ObjectAnimator.ofObject(new WidthEvaluator(center), 500, 400);
            ValueAnimator centerHeight = ObjectAnimator.ofObject(new HeightEvaluator(center), 500, 400);
            ValueAnimator centerAlpha = ObjectAnimator.ofFloat(center, "alpha", 1f, 0.2f);
            ValueAnimator centerTopMargin = ObjectAnimator.ofObject(new MarginEvaluator(center, MarginEvaluator.TOP_MARGIN), 50, 0);
            // Centre gains a -20 right margin, the overlap the left slot rests with after the
            // snap.
            ValueAnimator centerRightMargin = ObjectAnimator.ofObject(new MarginEvaluator(center, MarginEvaluator.RIGHT_MARGIN), 0, -20);
            centerLeft.setDuration(CAROUSEL_DURATION);
            centerRight.setDuration(CAROUSEL_DURATION);
            centerWidth.setDuration(CAROUSEL_DURATION);
            centerHeight.setDuration(CAROUSEL_DURATION);
            centerAlpha.setDuration(CAROUSEL_DURATION);
            centerTopMargin.setDuration(CAROUSEL_DURATION);
            centerRightMargin.setDuration(CAROUSEL_DURATION);

            // 右
            View right = carouselWrapper.findViewById(R.id.right);
            // For the right slot, x and y are animated from 500 to 0, where the other slots start
            // from 400.
            ValueAnimator rightX = ObjectAnimator.ofInt(right, "x", 500, 0);
            ValueAnimator rightY = ObjectAnimator.ofInt(right, "y", 500, 0);
            // Right slot grows 400 to 500, fades in to 1, gains the 50 top margin and drops its
            // -20 left margin to 0, ending in the centre slot's resting state.
            ValueAnimator rightWidth = ObjectAnimator.ofObject(new WidthEvaluator(right), 400, 500);
            ValueAnimator rightHeight = ObjectAnimator.ofObject(new HeightEvaluator(right), 400, 500);
            ValueAnimator rightAlpha = ObjectAnimator.ofFloat(right, "alpha", 0.2f, 1f);
            ValueAnimator rightTopMargin = ObjectAnimator.ofObject(new MarginEvaluator(right, MarginEvaluator.TOP_MARGIN), 0, 50);
            ValueAnimator rightLeftMargin = ObjectAnimator.ofObject(new MarginEvaluator(right, MarginEvaluator.LEFT_MARGIN), -20, 0);
            rightX.setDuration(CAROUSEL_DURATION);
            rightY.setDuration(CAROUSEL_DURATION);
            rightWidth.setDuration(CAROUSEL_DURATION);
            rightHeight.setDuration(CAROUSEL_DURATION);
            rightAlpha.setDuration(CAROUSEL_DURATION);
            rightTopMargin.setDuration(CAROUSEL_DURATION);
            rightLeftMargin.setDuration(CAROUSEL_DURATION);

            // 右之右
            View rightOfRight = carouselWrapper.findViewById(R.id.right_of_right);
            ValueAnimator rightOfRightX = ObjectAnimator.ofInt(rightOfRight, "x", 400, 0);
            ValueAnimator rightOfRightY = ObjectAnimator.ofInt(rightOfRight, "y", 400, 0);
            // Far-right slot grows from 0 to 400 and fades from 1 to 0.2, ending at side-slot size
            // and alpha.
            ValueAnimator rightOfRightWidth = ObjectAnimator.ofObject(new WidthEvaluator(rightOfRight), 0, 400);
            ValueAnimator rightOfRightHeight = ObjectAnimator.ofObject(new HeightEvaluator(rightOfRight), 0, 400);
            ValueAnimator rightOfRightAlpha = ObjectAnimator.ofFloat(rightOfRight, "alpha", 1f, 0.2f);
            // Its left margin goes 0 to -20.
            ValueAnimator rightOfRightLeftMargin = ObjectAnimator.ofObject(new MarginEvaluator(rightOfRight, MarginEvaluator.LEFT_MARGIN), 0, -20);
            rightOfRightX.setDuration(CAROUSEL_DURATION);
            rightOfRightY.setDuration(CAROUSEL_DURATION);
            rightOfRightWidth.setDuration(CAROUSEL_DURATION);
            rightOfRightHeight.setDuration(CAROUSEL_DURATION);
            rightOfRightAlpha.setDuration(CAROUSEL_DURATION);
            rightOfRightLeftMargin.setDuration(CAROUSEL_DURATION);

            AnimatorSet animatorSet = new AnimatorSet();

            // As in UP, all animators of the four moving slots play together over
            // CAROUSEL_DURATION.
            animatorSet.play(leftX).with(leftY).with(leftWidth).with(leftHeight).with(leftAlpha).with(leftRightMargin) // 左
                    .with(centerLeft).with(centerRight).with(centerWidth).with(centerHeight).with(centerAlpha).with(centerTopMargin).with(centerRightMargin)// 中
                    .with(rightX).with(rightY).with(rightWidth).with(rightHeight).with(rightAlpha).with(rightTopMargin).with(rightLeftMargin)// 右
                    .with(rightOfRightX).with(rightOfRightY).with(rightOfRightWidth).with(rightOfRightHeight).with(rightOfRightAlpha).with(rightOfRightLeftMargin);// 右之右

            animatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Same guard as in the UP listener: a second running slide cancels itself, and
                    // the flag is raised for this one.
                    if (isMoving) {
                        animation.cancel();
                    }
                    isMoving = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Index rises and layout snaps before the flag clears, in the same order as
                    // UP.
                    moveAndInitLayout(DOWN);
                    isMoving = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * Turns a finished slide into a one-step index shift, then rebuilds every slot from the new
     * index. The index is not bounded here, so callers must not step past either end of
     * allChildren. For example, UP at index 0 would give -1, and initLayout would then read index
     * -3.
     */
    private synchronized void moveAndInitLayout(int upOrDown) {

        if (upOrDown == UP) {//向上

            // UP decrements the index: the image that was in the left slot becomes the centre
            // image.
            mCurrentIndex--;
            Log.d("xiao-qi", "mCurrentIndex --后  当前索引：" + mCurrentIndex);
            initLayout();
            Log.d("xiao-qi", "initLayout()后  当前索引：" + mCurrentIndex);

        } else if (upOrDown == DOWN) {//向下
            // DOWN increments the index: the image that was in the right slot becomes the centre
            // image.
            mCurrentIndex++;
            Log.d("xiao-qi", "mCurrentIndex --后  当前索引：" + mCurrentIndex);
            initLayout();
            Log.d("xiao-qi", "initLayout()后  当前索引：" + mCurrentIndex);
        }
    }

    /**
     * Puts all five slots into their resting geometry and fills them with drawables from
     * allChildren around mCurrentIndex. Slots with no image at that end of the list get a null
     * drawable. The branches are tested in order 0, 1, last, last but one, so near both ends the
     * first match wins. With four images, index 2 is not 0 or 1 and not the last, so it takes the
     * last-but-one branch.
     */
    private void initLayout() {
        // First image centred: nothing lies to its left. Reading indexes 1 and 2 means this branch
        // needs at least three images.
        if (mCurrentIndex == 0) {//中间索引为第1张——0号

            ImageView leftOfLeft = (ImageView) carouselContainer.findViewById(R.id.left_of_left);
            // Clearing the drawable keeps an image from an earlier position from lingering in a
            // slot that has nothing to show.
            leftOfLeft.setImageDrawable(null);
            LinearLayout.LayoutParams leftOfLeftParams = (LinearLayout.LayoutParams) leftOfLeft.getLayoutParams();
            // Edge slots rest at 0 by 0, so they take no visible space until a slide grows them.
            leftOfLeftParams.width = 0;
            leftOfLeftParams.height = 0;
            leftOfLeftParams.topMargin = 0;
            leftOfLeftParams.rightMargin = 0;
            leftOfLeftParams.leftMargin = 0;
            leftOfLeft.setLayoutParams(leftOfLeftParams);
            leftOfLeft.setAlpha(0.2f);

            ImageView left = (ImageView) carouselContainer.findViewById(R.id.left);
            left.setImageDrawable(null);
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) left.getLayoutParams();
            leftParams.width = 400;
            leftParams.height = 400;
            leftParams.topMargin = 0;
            // The -20 margins between side and centre slots make neighbours overlap slightly, and
            // the animators start from these same values.
            leftParams.rightMargin = -20;
            leftParams.leftMargin = 0;
            left.setLayoutParams(leftParams);
            left.setAlpha(0.2f);

            ImageView center = (ImageView) carouselContainer.findViewById(R.id.center);
            // The centre image comes from the list, and its drawable is shared into the slot
            // rather than reloaded.
            center.setImageDrawable(allChildren.get(mCurrentIndex).getDrawable());
            LinearLayout.LayoutParams centerParams = (LinearLayout.LayoutParams) center.getLayoutParams();
            centerParams.width = 500;
            centerParams.height = 500;
            // The 50 top margin and 500 size make the centre stand out from the side slots, which
            // rest at 400 with no top margin.
            centerParams.topMargin = 50;
            centerParams.leftMargin = 0;
            centerParams.rightMargin = 0;
            center.setLayoutParams(centerParams);
            center.setAlpha(1f);

            ImageView right = (ImageView) carouselContainer.findViewById(R.id.right);
            right.setImageDrawable(allChildren.get(mCurrentIndex + 1).getDrawable());
            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right.getLayoutParams();
            rightParams.width = 400;
            rightParams.height = 400;
            rightParams.topMargin = 0;
            rightParams.leftMargin = -20;
            rightParams.rightMargin = 0;
            right.setLayoutParams(rightParams);
            right.setAlpha(0.2f);

            ImageView rightOfRight = (ImageView) carouselContainer.findViewById(R.id.right_of_right);
            rightOfRight.setImageDrawable(allChildren.get(mCurrentIndex + 2).getDrawable());
            LinearLayout.LayoutParams rightOfRightParams = (LinearLayout.LayoutParams) rightOfRight.getLayoutParams();
            rightOfRightParams.width = 0;
            rightOfRightParams.height = 0;
            rightOfRightParams.topMargin = 0;
            rightOfRightParams.leftMargin = -20;
            rightOfRightParams.rightMargin = 0;
            rightOfRight.setLayoutParams(rightOfRightParams);
            rightOfRight.setAlpha(0.2f);

        } else if (mCurrentIndex == 1) {//中间索引为第2张——1号

            // Second image centred: index 0 fills the left slot and the far-left slot stays empty,
            // since nothing lies two places before.
            ImageView leftOfLeft = (ImageView) carouselContainer.findViewById(R.id.left_of_left);
            leftOfLeft.setImageDrawable(null);
            LinearLayout.LayoutParams leftOfLeftParams = (LinearLayout.LayoutParams) leftOfLeft.getLayoutParams();
            leftOfLeftParams.width = 0;
            leftOfLeftParams.height = 0;
            leftOfLeftParams.topMargin = 0;
            leftOfLeftParams.rightMargin = 0;
            leftOfLeftParams.leftMargin = 0;
            leftOfLeft.setLayoutParams(leftOfLeftParams);
            leftOfLeft.setAlpha(0.2f);

            ImageView left = (ImageView) carouselContainer.findViewById(R.id.left);
            left.setImageDrawable(allChildren.get(mCurrentIndex - 1).getDrawable());
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) left.getLayoutParams();
            leftParams.width = 400;
            leftParams.height = 400;
            leftParams.topMargin = 0;
            leftParams.rightMargin = -20;
            leftParams.leftMargin = 0;
            left.setLayoutParams(leftParams);
            left.setAlpha(0.2f);

            ImageView center = (ImageView) carouselContainer.findViewById(R.id.center);
            center.setImageDrawable(allChildren.get(mCurrentIndex).getDrawable());
            LinearLayout.LayoutParams centerParams = (LinearLayout.LayoutParams) center.getLayoutParams();
            centerParams.width = 500;
            centerParams.height = 500;
            centerParams.topMargin = 50;
            centerParams.leftMargin = 0;
            centerParams.rightMargin = 0;
            center.setLayoutParams(centerParams);
            center.setAlpha(1f);

            ImageView right = (ImageView) carouselContainer.findViewById(R.id.right);
            right.setImageDrawable(allChildren.get(mCurrentIndex + 1).getDrawable());
            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right.getLayoutParams();
            rightParams.width = 400;
            rightParams.height = 400;
            rightParams.topMargin = 0;
            rightParams.leftMargin = -20;
            rightParams.rightMargin = 0;
            right.setLayoutParams(rightParams);
            right.setAlpha(0.2f);

            ImageView rightOfRight = (ImageView) carouselContainer.findViewById(R.id.right_of_right);
            // With three images the second one is also the last but one: nothing lies two places on.
            rightOfRight.setImageDrawable(mCurrentIndex + 2 < allChildren.size() ? allChildren.get(mCurrentIndex + 2).getDrawable() : null);
            LinearLayout.LayoutParams rightOfRightParams = (LinearLayout.LayoutParams) rightOfRight.getLayoutParams();
            rightOfRightParams.width = 0;
            rightOfRightParams.height = 0;
            rightOfRightParams.topMargin = 0;
            rightOfRightParams.leftMargin = -20;
            rightOfRightParams.rightMargin = 0;
            rightOfRight.setLayoutParams(rightOfRightParams);
            rightOfRight.setAlpha(1f);

        } else if (mCurrentIndex == allChildren.size() - 1) {// 最后一张

            // Last image centred. Both right-hand slots are emptied, and the far-left slot reads
            // index - 2, so at least three images are needed.
            ImageView leftOfLeft = (ImageView) carouselContainer.findViewById(R.id.left_of_left);
            leftOfLeft.setImageDrawable(allChildren.get(mCurrentIndex - 2).getDrawable());
            LinearLayout.LayoutParams leftOfLeftParams = (LinearLayout.LayoutParams) leftOfLeft.getLayoutParams();
            leftOfLeftParams.width = 0;
            leftOfLeftParams.height = 0;
            leftOfLeftParams.topMargin = 0;
            leftOfLeftParams.rightMargin = 0;
            leftOfLeftParams.leftMargin = 0;
            leftOfLeft.setLayoutParams(leftOfLeftParams);
            leftOfLeft.setAlpha(0.2f);

            ImageView left = (ImageView) carouselContainer.findViewById(R.id.left);
            left.setImageDrawable(allChildren.get(mCurrentIndex - 1).getDrawable());
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) left.getLayoutParams();
            leftParams.width = 400;
            leftParams.height = 400;
            leftParams.topMargin = 0;
            leftParams.rightMargin = -20;
            leftParams.leftMargin = 0;
            left.setLayoutParams(leftParams);
            left.setAlpha(0.2f);

            ImageView center = (ImageView) carouselContainer.findViewById(R.id.center);
            center.setImageDrawable(allChildren.get(mCurrentIndex).getDrawable());
            LinearLayout.LayoutParams centerParams = (LinearLayout.LayoutParams) center.getLayoutParams();
            centerParams.width = 500;
            centerParams.height = 500;
            centerParams.topMargin = 50;
            centerParams.leftMargin = 0;
            centerParams.rightMargin = 0;
            center.setLayoutParams(centerParams);
            center.setAlpha(1f);

            ImageView right = (ImageView) carouselContainer.findViewById(R.id.right);
            // The right slot keeps its 400 size but shows no image, because nothing lies after the
            // last image.
            right.setImageDrawable(null);
            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right.getLayoutParams();
            rightParams.width = 400;
            rightParams.height = 400;
            rightParams.topMargin = 0;
            rightParams.leftMargin = -20;
            rightParams.rightMargin = 0;
            right.setLayoutParams(rightParams);
            right.setAlpha(0.2f);

            ImageView rightOfRight = (ImageView) carouselContainer.findViewById(R.id.right_of_right);
            rightOfRight.setImageDrawable(null);
            LinearLayout.LayoutParams rightOfRightParams = (LinearLayout.LayoutParams) rightOfRight.getLayoutParams();
            rightOfRightParams.width = 0;
            rightOfRightParams.height = 0;
            rightOfRightParams.topMargin = 0;
            rightOfRightParams.leftMargin = -20;
            rightOfRightParams.rightMargin = 0;
            rightOfRight.setLayoutParams(rightOfRightParams);
            rightOfRight.setAlpha(0.2f);

        } else if (mCurrentIndex == allChildren.size() - 2) {// 倒数第二张

            // Last but one centred: the right slot shows the last image, and only the far-right
            // slot is empty.
            ImageView leftOfLeft = (ImageView) carouselContainer.findViewById(R.id.left_of_left);
            leftOfLeft.setImageDrawable(allChildren.get(mCurrentIndex - 2).getDrawable());
            LinearLayout.LayoutParams leftOfLeftParams = (LinearLayout.LayoutParams) leftOfLeft.getLayoutParams();
            leftOfLeftParams.width = 0;
            leftOfLeftParams.height = 0;
            leftOfLeftParams.topMargin = 0;
            leftOfLeftParams.rightMargin = 0;
            leftOfLeftParams.leftMargin = 0;
            leftOfLeft.setLayoutParams(leftOfLeftParams);
            leftOfLeft.setAlpha(0.2f);

            ImageView left = (ImageView) carouselContainer.findViewById(R.id.left);
            left.setImageDrawable(allChildren.get(mCurrentIndex - 1).getDrawable());
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) left.getLayoutParams();
            leftParams.width = 400;
            leftParams.height = 400;
            leftParams.topMargin = 0;
            leftParams.rightMargin = -20;
            leftParams.leftMargin = 0;
            left.setLayoutParams(leftParams);
            left.setAlpha(0.2f);

            ImageView center = (ImageView) carouselContainer.findViewById(R.id.center);
            center.setImageDrawable(allChildren.get(mCurrentIndex).getDrawable());
            LinearLayout.LayoutParams centerParams = (LinearLayout.LayoutParams) center.getLayoutParams();
            centerParams.width = 500;
            centerParams.height = 500;
            centerParams.topMargin = 50;
            centerParams.leftMargin = 0;
            centerParams.rightMargin = 0;
            center.setLayoutParams(centerParams);
            center.setAlpha(1f);

            ImageView right = (ImageView) carouselContainer.findViewById(R.id.right);
            right.setImageDrawable(allChildren.get(mCurrentIndex + 1).getDrawable());
            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right.getLayoutParams();
            rightParams.width = 400;
            rightParams.height = 400;
            rightParams.topMargin = 0;
            rightParams.leftMargin = -20;
            rightParams.rightMargin = 0;
            right.setLayoutParams(rightParams);
            right.setAlpha(0.2f);

            ImageView rightOfRight = (ImageView) carouselContainer.findViewById(R.id.right_of_right);
            // Emptied because index + 2 would be one past the end of the list.
            rightOfRight.setImageDrawable(null);
            LinearLayout.LayoutParams rightOfRightParams = (LinearLayout.LayoutParams) rightOfRight.getLayoutParams();
            rightOfRightParams.width = 0;
            rightOfRightParams.height = 0;
            rightOfRightParams.topMargin = 0;
            rightOfRightParams.leftMargin = -20;
            rightOfRightParams.rightMargin = 0;
            rightOfRight.setLayoutParams(rightOfRightParams);
            rightOfRight.setAlpha(0.2f);

        } else {

            // Interior index: all five slots have an image, from mCurrentIndex - 2 to
            // mCurrentIndex + 2. For example, index 3 fills them with images 1 to 5.
            ImageView leftOfLeft = (ImageView) carouselContainer.findViewById(R.id.left_of_left);
            leftOfLeft.setImageDrawable(allChildren.get(mCurrentIndex - 2).getDrawable());
            LinearLayout.LayoutParams leftOfLeftParams = (LinearLayout.LayoutParams) leftOfLeft.getLayoutParams();
            leftOfLeftParams.width = 0;
            leftOfLeftParams.height = 0;
            leftOfLeftParams.topMargin = 0;
            leftOfLeftParams.rightMargin = 0;
            leftOfLeftParams.leftMargin = 0;
            leftOfLeft.setLayoutParams(leftOfLeftParams);
            leftOfLeft.setAlpha(0.2f);

            ImageView left = (ImageView) carouselContainer.findViewById(R.id.left);
            left.setImageDrawable(allChildren.get(mCurrentIndex - 1).getDrawable());
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) left.getLayoutParams();
            leftParams.width = 400;
            leftParams.height = 400;
            leftParams.topMargin = 0;
            leftParams.rightMargin = -20;
            leftParams.leftMargin = 0;
            left.setLayoutParams(leftParams);
            left.setAlpha(0.2f);

            ImageView center = (ImageView) carouselContainer.findViewById(R.id.center);
            center.setImageDrawable(allChildren.get(mCurrentIndex).getDrawable());
            LinearLayout.LayoutParams centerParams = (LinearLayout.LayoutParams) center.getLayoutParams();
            centerParams.width = 500;
            centerParams.height = 500;
            centerParams.topMargin = 50;
            centerParams.leftMargin = 0;
            centerParams.rightMargin = 0;
            center.setLayoutParams(centerParams);
            center.setAlpha(1f);

            ImageView right = (ImageView) carouselContainer.findViewById(R.id.right);
            right.setImageDrawable(allChildren.get(mCurrentIndex + 1).getDrawable());
            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right.getLayoutParams();
            rightParams.width = 400;
            rightParams.height = 400;
            rightParams.topMargin = 0;
            rightParams.leftMargin = -20;
            rightParams.rightMargin = 0;
            right.setLayoutParams(rightParams);
            right.setAlpha(0.2f);

            ImageView rightOfRight = (ImageView) carouselContainer.findViewById(R.id.right_of_right);
            rightOfRight.setImageDrawable(allChildren.get(mCurrentIndex + 2).getDrawable());
            LinearLayout.LayoutParams rightOfRightParams = (LinearLayout.LayoutParams) rightOfRight.getLayoutParams();
            rightOfRightParams.width = 0;
            rightOfRightParams.height = 0;
            rightOfRightParams.topMargin = 0;
            rightOfRightParams.leftMargin = -20;
            rightOfRightParams.rightMargin = 0;
            rightOfRight.setLayoutParams(rightOfRightParams);
            rightOfRight.setAlpha(0.2f);
        }
    }

    /**
     * Animates a view's layout height through the evaluator hook. Each frame, the value
     * IntEvaluator interpolates is written into the view's layout parameters before it is handed
     * back to the animator.
     */
    private static class HeightEvaluator extends IntEvaluator {

        private View v;

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            // IntEvaluator gives start + fraction × (end - start) as an int. From 500 to 400 at
            // fraction 0.25 that is 475.
            int num = super.evaluate(fraction, startValue, endValue);
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = num;
            // Setting the parameters again asks the parent to lay out again, so the new height
            // shows on the next frame.
            v.setLayoutParams(layoutParams);
            return num;
        }

        public HeightEvaluator(View v) {
            super();
            this.v = v;
        }
    }

    /**
     * Width counterpart of HeightEvaluator. It writes each interpolated width into the view's
     * layout parameters and returns the same value.
     */
    private static class WidthEvaluator extends IntEvaluator {

        private View v;

        @Override
        public Integer evaluate(float fraction, Integer startValue, final Integer endValue) {

            final int num = super.evaluate(fraction, startValue, endValue);
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.width = num;
            v.setLayoutParams(layoutParams);
            return num;
        }

        public WidthEvaluator(View v) {
            super();
            this.v = v;
        }

    }

    /**
     * @Description: 改变四个边距值的类
     */
    private static class MarginEvaluator extends IntEvaluator {

        /**
         * The view whose margin is changed, and which of the four margins to change, chosen by one
         * of the constants below.
         */
        private View v;
        private int marginType;
        /**
         * Plain tags for the switch in evaluate, with no meaning beyond being distinct.
         */
        public static final int BOTTOM_MARGIN = 2;
        public static final int TOP_MARGIN = 1;
        public static final int LEFT_MARGIN = 3;
        public static final int RIGHT_MARGIN = 4;

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            int num = super.evaluate(fraction, startValue, endValue);
            // The cast requires the view to sit directly in a LinearLayout; initLayout makes the
            // same assumption.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
            switch (marginType) {
                case BOTTOM_MARGIN:
                    layoutParams.bottomMargin = num;
                    break;
                case TOP_MARGIN:
                    layoutParams.topMargin = num;
                    break;
                case LEFT_MARGIN:
                    layoutParams.leftMargin = num;
                    break;
                case RIGHT_MARGIN:
                    layoutParams.rightMargin = num;
                    break;
                // An unknown margin type changes no margin, but the parameters are still set again
                // below.
                default:
                    break;
            }
            v.setLayoutParams(layoutParams);
            return num;
        }

        /**
         * The margin type is fixed for the life of the evaluator, so each margin of each view
         * needs its own instance.
         */
        public MarginEvaluator(View v, int marginType) {
            super();
            this.marginType = marginType;
            this.v = v;
        }
    }

}
