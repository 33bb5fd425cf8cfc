/*
 * Lays out children at absolute x/y offsets inside padding, and hosts the drawing view inside a
 * scroll view that it installs as the activity's content. The constructor forces a non-fullscreen,
 * untitled window and creates the scroll view and the drawing view, but adds only the drawing view
 * as a child. When a changed layout makes UilDisplay accept the non-fullscreen size, onLayout
 * marks the size as determined and applies the stored fullscreen choice. It then sets the scroll
 * view as content and moves this layout into it. Every changed layout also sends an
 * IPC_SCREEN_CHANGE message carrying the display width and height.
 */
package com.ixnotec.nmc.sihome;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class SiLayout extends ViewGroup {

    /**
     * Becomes true in onLayout once UilDisplay accepts the non-fullscreen size; until then
     * setFullscreen only records the wanted mode.
     */
    private boolean isNfsDetermined = false;
    private boolean isFullscreen = false;
	private SiView view;
	private SiScrollView scrollView;

	public SiLayout(SiActivity context) {
		super(context);
		this.setWillNotDraw(false);

        // The window starts non-fullscreen so the first layout sees the non-fullscreen area;
        // requestWindowFeature has to run before any content is set on the activity.
        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        context.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The scroll view stays empty until onLayout adds this layout to it, which is what the
		// child-count checks in invalidate and postInvalidate test for.
		this.scrollView = new SiScrollView(context);
		this.view = new SiView(context);
		this.addView(view);
	}

	public SiView getView() {
		return this.view;
	}

	public SiScrollView getScrollView() {
		return this.scrollView;
	}

    /**
     * This method forces the scroll view to re-measure its scroll size.
     */
    @Override
    public void invalidate() {
        SiLog.e("SiLayout::invalidate >>> ... ");
        // MeasureSpec 0 is UNSPECIFIED with size 0, so children report the size they want; before
        // onLayout fills the scroll view, this group remeasures itself instead.
        if(this.scrollView!=null && this.scrollView.getChildCount() > 0) {
            this.scrollView.measure(0, 0);
            this.scrollView.requestLayout();
            this.scrollView.invalidate();
        } else {
            super.measure(0,0);
            super.requestLayout();
            super.invalidate();
        }
    }

    @Override
    public void postInvalidate() {
        SiLog.e("SiLayout::postInvalidate >>> ... ");
        // Once the scroll view holds this layout, its invalidate override first applies any
        // pending scroll delta, scrolling instead of plainly redrawing when one is pending.
        if(this.scrollView!=null && this.scrollView.getChildCount() > 0) {
            this.scrollView.invalidate();
        } else {
            super.invalidate();
        }
    }

    /**
     * Flags are always swapped in pairs, clearing the opposite one first, because the constructor
     * sets FLAG_FORCE_NOT_FULLSCREEN and the two would otherwise both be set; onLayout calls this
     * again with the stored value once the size is known.
     */
    public void setFullscreen(boolean fullscreen, SiActivity context) {
        this.isFullscreen = fullscreen;

        if(this.isNfsDetermined) {
            if(this.isFullscreen) {
                context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }

            UilDisplay.getInstance().setFullscreen(this.isFullscreen);
            // Remeasures the scroll view so its scroll range follows the display size UilDisplay
            // now reports.
            this.scrollView.measure(0, 0);
            this.scrollView.requestLayout();
            this.scrollView.invalidate();
        }
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured size is the farthest right and bottom edge among non-GONE children, plus
		// padding; for example, a child at x=10 measuring 300 wide with padding 5 on each side
		// gives a width of 320 before resolveSize fits it to the spec.
		final int count = getChildCount();
		int maxHeight = 0;
		int maxWidth = 0;

		measureChildren(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final LayoutParams lp =
						(LayoutParams) child.getLayoutParams();

				final int childRight = lp.x + child.getMeasuredWidth();
				final int childBottom = lp.y + child.getMeasuredHeight();

				maxWidth = Math.max(maxWidth, childRight);
				maxHeight = Math.max(maxHeight, childBottom);
			}
		}

		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

		setMeasuredDimension(
				resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without parameters wrap their content and sit at offset 0,0.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        SiLog.enter("SiLayout::onLayout >>> values: " + l + "," + t + "," + r + "," + b);

        if(changed) {
            // Update UilDisplay with current size
            if(UilDisplay.getInstance().setNonFullscreenSize(b-t, r-l)) {
                this.isNfsDetermined = true;

                try {
                    // Now that the size is known, the fullscreen choice stored earlier is applied
                    // to the window and to UilDisplay.
                    this.setFullscreen(isFullscreen, SiActivity.getInstance());
                    SiLog.e("SiLayout::onLayout >>> Adding ScrolView ... ");
                    // The order matters: the scroll view becomes the content, is emptied, and only
                    // then receives this layout as its single child.
                    SiActivity.getInstance().setContentView(this.scrollView);
                    this.scrollView.removeAllViews();
                    this.scrollView.addView(this);

                } catch (SiActivityException sae) {
                    SiLog.e("Failed to get SiActivity instance: " + sae.toString());
                }
            }
        }

        // Runs after the size handling above so the width and height sent come from UilDisplay's
        // updated values.
        if(changed) {
            try {
                SiActivity.SiActivityIpc ipc = SiActivity.getInstance().new SiActivityIpc(SiActivityToServiceIpc.IPC_SCREEN_CHANGE);
                ipc.putInt("width", UilDisplay.getInstance().getWidth());
                ipc.putInt("height", UilDisplay.getInstance().getHeight());
                ipc.send();
            } catch (SiActivityException sae) {
                SiLog.e("Failed to get SiActivity instance: " + sae.toString());
            }
        }

        final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				LayoutParams lp =
						(LayoutParams) child.getLayoutParams();

				// Each child is placed at its absolute offset shifted by the padding, sized to
				// what onMeasure measured.
				int childLeft = getPaddingLeft() + lp.x;
				int childTop = getPaddingTop() + lp.y;
				child.layout(childLeft, childTop,
						childLeft + child.getMeasuredWidth(),
						childTop + child.getMeasuredHeight());
			}
		}
		SiLog.exit("SiLayout::onLayout");
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Parameters of any other type are converted by generateLayoutParams, which keeps width
		// and height and leaves x and y at 0.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/**
	 * Per-child layout information associated with SiLayout.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * The absolute left position of the child in pixels.
		 */
		public int x;

		/**
		 * The absolute top position of the child in pixels.
		 */
		public int y;

		/**
		 * Creates a new set of layout parameters with the specified values.
		 *
		 * @param width Width of the child
		 * @param height Height of the child
		 * @param x The absolute X position of the child in pixels
		 * @param y The absolute Y position of the child in pixels
		 */
		public LayoutParams(int width, int height, int x, int y) {
			super(width, height);
			this.x = x;
			this.y = y;
		}

		/**
		 * Copies only width and height from the source; x and y keep their default of 0.
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		/* (non-Javadoc)
		 * @see android.view.ViewGroup.LayoutParams#debug(java.lang.String)
		 */
		@Override
		public String debug(String output) {
			return output + "Absolute.LayoutParams={width=" +
					sizeToString(width) + ", height=" +
					sizeToString(height)+ " x=" + x + " y=" + y + "}";
		}

		/**
		 * WRAP_CONTENT and FILL_PARENT are shown by name; any other value, such as 120, is shown
		 * as its number.
		 */
		protected static String sizeToString(int size) {
			if (size == WRAP_CONTENT) {
				return "wrap-content";
			} else if (size == FILL_PARENT) {
				return "fill-parent";
			}
			return String.valueOf(size);
		}
	}

}
