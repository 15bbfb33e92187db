package com.allarel.tahsin.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Scales the dimensions of an ImageView to maintain the aspect ratio of the
 * image it displays. The ImageView can also be limited relative to a reference
 * <code>View</code> by specifying the ID of the reference view (
 * <code>parentId</code>) and the ratios by which to scale its dimensions
 * (height and/or width). This permits adjustments such as keeping the
 * ImageView smaller than its parent, minus its padding.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Bit field indicating that an element can be scaled along the X-axis.
	 */
	private final static int SCALE_WIDTH = 0x2;

	/**
	 * Bit field indicating that an element can be scaled along the Y-axis.
	 */
	private final static int SCALE_HEIGHT = 0x1;

	/**
	 * Whether to scale the height of the view.
	 */
	@SuppressWarnings("unqualified-field-access")
	private final boolean scaleHeight;

	/**
	 * Whether to scale the width of the view.
	 */
	@SuppressWarnings("unqualified-field-access")
	private final boolean scaleWidth;

	/**
	 * The ID of the view whose dimensions, scaled by the ratios, limit the
	 * dimensions of this view.
	 */
	@SuppressWarnings("unqualified-field-access")
	private final int parentId;

	/**
	 * Amount to scale the reference view's width.
	 */
	@SuppressWarnings("unqualified-field-access")
	private final double widthRatio;

	/**
	 * Amount to scale the reference view's height.
	 */
	@SuppressWarnings("unqualified-field-access")
	private final double heightRatio;

	/**
	 * Initializes and fetches configuration from the XML layout definition.
	 * 
	 * @param context
	 *            A <code>Context</code> instance.
	 * @param attrs
	 *            An <code>AttributeSet</code> instance.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Initializes and fetches configuration from the XML layout definition.
	 * 
	 * @param context
	 *            A <code>Context</code> instance.
	 * @param attrs
	 *            An <code>AttributeSet</code> instance.
	 * @param defStyle
	 *            A style defined in the XML.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		// Initialize fields.
		final TypedArray imageViewStyles = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 0x1 of attribute 0 enables height scaling and bit 0x2 enables width scaling. A value
		// of 3 enables both, and a missing attribute reads as 0, which enables neither.
		this.scaleHeight = (imageViewStyles.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & SCALE_HEIGHT) == SCALE_HEIGHT;
		this.scaleWidth = (imageViewStyles.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & SCALE_WIDTH) == SCALE_WIDTH;
		// -1 means no reference view, and onMeasure then skips the ancestor search.
		this.parentId = imageViewStyles.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Both ratios default to 1.0. When both stay at 1.0, the reference view is ignored even if
		// parentId is set.
		this.widthRatio = imageViewStyles.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = imageViewStyles.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Recycle only after every attribute has been read; the array must not be used after this.
		imageViewStyles.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// Calculate the width and height of the view by factoring the padding
		// into the maximum dimensions allowed by the interface.
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop()
				+ this.getPaddingBottom();

		// These limits cover the content area only, and padding is added back when the exact specs
		// are built. For example, a 400px width spec with 16px padding on each side gives 368.
		double maxWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
		double maxHeight = (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

		// If requested, limit the dimensions of this view to the
		// dimensions of the view given by parentId.
		if ((this.parentId != View.NO_ID)
				&& ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			// Walks up through all ancestors, not just the direct parent, until it finds a view
			// whose ID is parentId or runs out of parents.
			View parent = (View) this.getParent();
			boolean found = false;

			while ((parent != null) && !found) {
				if (parent.getId() == this.parentId) {
					found = true;
				} else {
					parent = (View) parent.getParent();
				}
			}

			// If it was possible to find the parent view with the given ID,
			// limit the dimensions of the view to the scaled dimensions of
			// that view.
			if (found && (parent != null)) {
				// Attempt to use the dimensions provided in the XML layout for
				// the parent view. If that was defined in terms of fill_parent
				// or
				// wrap_content, defer to the dimensions of the view in pixels.
				final ViewGroup.LayoutParams parentLayout = parent
						.getLayoutParams();

				if (parentLayout != null) {
					// A fixed layout size takes priority. match_parent and wrap_content are
					// negative constants, so they fall back to the measured size. For example, a
					// width of 600 with ratio 0.5 and 32px padding gives 268.
					final double parentMaxWidth = ((parentLayout.width > 0) ? parentLayout.width
							: parent.getMeasuredWidth())
							* this.widthRatio - paddingWidth;
					final double parentMaxHeight = ((parentLayout.height > 0) ? parentLayout.height
							: parent.getMeasuredHeight())
							* this.heightRatio - paddingHeight;

					// Update one or both of the maximum dimensions if
					// appropriate.
					if ((parentMaxWidth > 0) && (maxWidth > parentMaxWidth)) {
						maxWidth = parentMaxWidth;
					}

					if ((parentMaxHeight > 0) && (maxHeight > parentMaxHeight)) {
						maxHeight = parentMaxHeight;
					}
				}
			}
		}

		// Determine how the image is to be scaled.
		final Drawable drawable = this.getDrawable();

		if (drawable != null) {
			double intrinsicWidth;
			double intrinsicHeight;

			// If the height and width of the view can be scaled, fit the
			// drawable into the available space while keeping its aspect
			// ratio.
			if (this.scaleHeight && this.scaleWidth) {
				// Fetch intrinsic width and height to figure out the scaling of
				// this drawable.
				intrinsicWidth = drawable.getIntrinsicWidth();
				intrinsicHeight = drawable.getIntrinsicHeight();

				// Protect against division by zero.
				if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
					// No information available to scale this drawable, so there
					// is nothing else to do.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

					return;
				}

				// Scale the dimensions to fit the aspect ratio of the drawable
				// as determined from the zoom content ratio.
				final double zoomRatio = Math.min(Math.abs(maxWidth
						/ intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));

				intrinsicWidth *= zoomRatio;
				intrinsicHeight *= zoomRatio;

				// Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY forces this
				// size regardless of the incoming specs.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5
						+ intrinsicWidth) + paddingWidth,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						(int) (0.5 + intrinsicHeight) + paddingHeight,
						MeasureSpec.EXACTLY));
			} else {
				// At most one of the dimensions will be scaled. Determine which
				// dimension will be based on what dimension is allowed to be
				// scaled.
				if (this.scaleHeight) {
					// Fetch the intrinsic dimensions of the drawable.
					intrinsicWidth = drawable.getIntrinsicWidth();

					if (intrinsicWidth <= 0) {
						// No information available to scale this drawable, so
						// there is nothing else to do.
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);

						return;
					}

					// Scale this drawable's dimensions based on the width.
					intrinsicHeight = maxWidth
							* drawable.getIntrinsicHeight() / intrinsicWidth;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) (0.5 + intrinsicHeight) + paddingHeight,
							MeasureSpec.EXACTLY));
				} else if (this.scaleWidth) {
					// The only scalable dimension is the width.
					intrinsicHeight = drawable.getIntrinsicHeight();

					if (intrinsicHeight <= 0) {
						// No information available to scale this drawable, so
						// there is nothing else to do.
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);

						return;
					}

					// Scale this drawable's dimensions based on the height.
					intrinsicWidth = maxHeight
							* drawable.getIntrinsicWidth() / intrinsicHeight;

					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (0.5 + intrinsicWidth) + paddingWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// Neither dimension is to be scaled.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		} else {
			// We have no drawable to inspect to figure out how this Image View
			// is to be drawn, so there is nothing else to do.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
