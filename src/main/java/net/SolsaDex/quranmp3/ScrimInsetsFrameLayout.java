/*
 * FrameLayout variant of the scrim layouts. fitSystemWindows stores the insets and turns drawing
 * on only when a scrim exists. draw then paints the scrim in four strips over the children: top
 * and bottom at full width, left and right between them. The drawable is registered as a callback
 * only while the view is attached.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
  /**
   * Null when insetForeground is not set. Drawing then stays off and nothing is painted.
   */
  private Drawable scrim;
  private Rect insets;
  /**
   * Reused for every strip and every frame, so drawing allocates no Rect.
   */
  private Rect tempBounds = new Rect();
  private OnInsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  /**
   * The scrim comes from its insetForeground attribute. Drawing stays off until
   * fitSystemWindows supplies insets.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context.obtainStyledAttributes(
        attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (a == null) {
      return;
    }

    scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();

    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    // The superclass draws the children first, so the scrim ends up on top of them.
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrim != null) {
      int sc = canvas.save();
      // Offsetting by the scroll position keeps the strips at the visible edges when the content
      // is scrolled.
      canvas.translate(getScrollX(), getScrollY());
      // Top one
      tempBounds.set(0, 0, width, insets.top);
      scrim.setBounds(tempBounds);
      scrim.draw(canvas);
      // Bottom one
      tempBounds.set(0, height - insets.bottom, width, height);
      scrim.setBounds(tempBounds);
      scrim.draw(canvas);
      // Left one
      tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrim.setBounds(tempBounds);
      scrim.draw(canvas);
      // Right one
      tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrim.setBounds(tempBounds);
      scrim.draw(canvas);
      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A copy is stored, so later changes to the passed Rect do not move the strips.
    this.insets = new Rect(insets);
    setWillNotDraw(scrim == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // Returning true marks the insets as consumed by this view.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrim != null) {
      // Lets the drawable request redraws of this view. The callback is cleared on detach so the
      // drawable no longer refers to the view.
      scrim.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrim != null) {
      scrim.setCallback(null);
    }
  }

  public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  /**
   * Callback registered through {@link #setOnInsetsCallback(OnInsetsCallback)}.
   */
  public interface OnInsetsCallback {
  }
}
