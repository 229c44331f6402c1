package com.mivorio.dev413647.app964188;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself to keep the drawable's intrinsic aspect ratio, fitting the width, the height or
 * both, with the space optionally capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final double widthRatio;		// Fraction of the chosen parent's width the image may use
	private final double heightRatio;		// Fraction of the chosen parent's height the image may use
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;

	/**
	 * Standard constructor, with no style set.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The array is recycled once the attributes are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Bit 1 matches the width, bit 2 matches the height
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitMatch, 0) & 0x01) == 0x01);
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitMatch, 0) & 0x02) == 0x02);
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double parentAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double parentAvailableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// The ancestor is looked up only when an id is set and a ratio differs from 1; otherwise
		// the available space is the spec size minus padding.
		if ((parentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
			// Try to find the specified ancestor view
			View parent = (getParent() instanceof View) ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == parentId) {
					// See if we can calculate size constraints based on parent size
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						double parentWidth;
						double parentHeight;
						// MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit pixel
						// size is used directly; the measured size may still be 0 before the
						// ancestor has been measured.
						if (lp.width > 0) {
							// Parent is specifying a specific size
							parentWidth = lp.width;
						} else {
							// Use parent view's measured size
							parentWidth = parent.getMeasuredWidth();
						}
						// Example: ratio 0.5, ancestor width 800, padding 20 gives 0.5 * 800 - 20
						// = 380.
						parentWidth = (widthRatio * parentWidth) - paddingWidth;						
						if (lp.height > 0) {
							// Parent is specifying a specific size
							parentHeight = lp.height;
						} else {
							// Use parent view's measured size
							parentHeight = parent.getMeasuredHeight();
						}
						parentHeight = (heightRatio * parentHeight) - paddingHeight;
						// The ancestor limit only shrinks the available space and is ignored when
						// not positive; it never enlarges it.
						if ((parentWidth > 0) && (parentAvailableWidth > parentWidth)) {
							parentAvailableWidth = parentWidth;
						}
						if ((parentHeight > 0) && (parentAvailableHeight > parentHeight)) {
							parentAvailableHeight = parentHeight;
						}
					}
					// Only the nearest ancestor with the id is used.
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				
				// Work out most appropriate scaling based on intrinsic size of drawable versus parent size
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// The smaller scale fits both sides. Example: space 400x300, drawable 200x100
					// gives scales 2 and 3, so 2 is used and the content is 400x200 before
					// padding.
					double chosenScale = Double.MAX_VALUE;
					double widthScale = Math.abs(parentAvailableWidth / intrinsicWidth);
					double heightScale = Math.abs(parentAvailableHeight / intrinsicHeight);
					if (widthScale < chosenScale) {
						chosenScale = widthScale;
					}
					if (heightScale < chosenScale) {
						chosenScale = heightScale;
					}

					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					int width = (int)(0.5 + intrinsicWidth * chosenScale) + paddingWidth;
					int height = (int)(0.5 + intrinsicHeight * chosenScale) + paddingHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				} else {
					// A drawable with no intrinsic size, such as a color, returns -1 here and gets
					// default measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}				
			} else if (matchWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {				
					double intrinsicHeight = d.getIntrinsicHeight();
					// Width spec passes through unchanged. Example: 300 available, drawable
					// 200x100 gives height 150 plus padding.
					int height = (int)(0.5 + parentAvailableWidth * intrinsicHeight / intrinsicWidth) + paddingHeight;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (matchHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {				
					double intrinsicWidth = d.getIntrinsicWidth();
					// Example: 300 available, drawable 200x100 gives width 600 plus padding; the
					// height spec is kept.
					int width = (int)(0.5 + parentAvailableHeight * intrinsicWidth / intrinsicHeight) + paddingWidth;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
