/*
 * A horizontal tile: on the left, a frame holds a padded image, and beside it a title takes the
 * remaining width. Both constructors build these children in initContent first and only then apply
 * the styling, because every setter writes into those children. The XML constructor applies only
 * the attributes actually set in the layout and leaves the children's defaults otherwise. The code
 * constructor always applies all four values.
 */
package fr.velnerel.fourmis;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tile: a logo block (background colour, background drawable and logo) beside a title.
 */
public class FourmisItem extends LinearLayout {

	protected Context mContext;
	protected TextView mTextViewItemTitle;
	private FrameLayout mLayoutLogo;
	private ImageView mImageViewLogo;

	public FourmisItem(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
		mContext = pContext;
		// This must run before the attributes are read, because the setters below need the child
		// views, and setTexte has no null check.
		initContent();
		TypedArray aTypedArray = pContext.obtainStyledAttributes(pAttrs, R.styleable.FourmisItem);
		if (aTypedArray.hasValue(R.styleable.FourmisItem_backgroundItem)) {
			setBackgroundItem(aTypedArray.getResourceId(R.styleable.FourmisItem_backgroundItem, 0));
		}
		if (aTypedArray.hasValue(R.styleable.FourmisItem_colorLogo)) {
			setBackgroundColorLogo(aTypedArray.getColor(R.styleable.FourmisItem_colorLogo, 0));
		}
		if (aTypedArray.hasValue(R.styleable.FourmisItem_backgroundLogo)) {
			setBackgroundLogoDrawable(aTypedArray.getResourceId(R.styleable.FourmisItem_backgroundLogo, 0));
		}
		if (aTypedArray.hasValue(R.styleable.FourmisItem_logoDrawable)) {
			setLogoDrawableId(aTypedArray.getResourceId(R.styleable.FourmisItem_logoDrawable, 0));
		}
		if (aTypedArray.hasValue(R.styleable.FourmisItem_texte)) {
			setTexte(aTypedArray.getString(R.styleable.FourmisItem_texte));
		}
		// Releases the attribute array once every value has been read from it.
		aTypedArray.recycle();
	}

	/**
	 * @param pIdBackgroundItem drawable or colour resource of the whole tile
	 * @param pIdBackgroundLogo colour value of the logo block
	 * @param pIdLogoDrawable drawable resource of the logo
	 * @param pTitle title
	 */
	public FourmisItem(final Context pContext, final int pIdBackgroundItem, final int pIdBackgroundLogo,
			final int pIdLogoDrawable, final String pTitle) {
		super(pContext);
		mContext = pContext;
		initContent();
		// A resource id of 0 clears the tile's background, since setBackgroundResource treats 0 as
		// no background.
		setBackgroundItem(pIdBackgroundItem);
		setBackgroundColorLogo(pIdBackgroundLogo);
		setLogoDrawableId(pIdLogoDrawable);
		setTexte(pTitle);
	}

	/**
	 * Builds the logo block and the title; subclasses replace it with their own content.
	 */
	protected void initContent() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// One padding, in pixels from the dimension resource, surrounds both the logo image and
		// the title on every side.
		int aPadding = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_fourmis_item_padding_text);

		mLayoutLogo = new FrameLayout(mContext);
		mImageViewLogo = new ImageView(mContext);
		mImageViewLogo.setPadding(aPadding, aPadding, aPadding, aPadding);
		mLayoutLogo.addView(mImageViewLogo);
		// The logo block wraps its content, so its size follows the logo image plus its padding.
		addView(mLayoutLogo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mTextViewItemTitle = new TextView(mContext);
		mTextViewItemTitle.setTextColor(Color.BLACK);
		mTextViewItemTitle.setPadding(aPadding, aPadding, aPadding, aPadding);
		// A width of zero with weight 1 lets the title fill all the width left after the logo
		// block.
		addView(mTextViewItemTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	public void setTexte(final String pTitle) {
		mTextViewItemTitle.setText(pTitle);
	}

	public void setTextColor(final int pColor) {
		mTextViewItemTitle.setTextColor(pColor);
	}

	public void setBackgroundItem(final int pIdBackgroundItem) {
		setBackgroundResource(pIdBackgroundItem);
	}

	public void setBackgroundColorLogo(final int pColor) {
		// The null checks make these setters do nothing when a subclass's initContent builds no
		// logo block.
		if (mLayoutLogo != null) {
			mLayoutLogo.setBackgroundColor(pColor);
		}
	}

	public void setBackgroundLogoDrawable(final int pIdDrawable) {
		if (mImageViewLogo != null) {
			mImageViewLogo.setBackgroundResource(pIdDrawable);
		}
	}

	public void setLogoDrawableId(final int pIdDrawable) {
		if (mImageViewLogo != null) {
			mImageViewLogo.setImageResource(pIdDrawable);
		}
	}
}
