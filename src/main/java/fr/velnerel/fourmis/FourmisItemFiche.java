/*
 * Builds a sheet header tile whose title is moved out of the base tile's row into a vertical
 * column, with a type line beneath it. setType and setTextTypeColor write to that type line, so
 * they work only after initContent has created it.
 */
package fr.velnerel.fourmis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Sheet header tile: the species or caste name above its type.
 */
public class FourmisItemFiche extends FourmisItem {

	private TextView mTextViewType;

	public FourmisItemFiche(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	@Override
	protected void initContent() {
		super.initContent();
		// The type sits under the title, in the same column.
		removeView(mTextViewItemTitle);
		LinearLayout aLayout = new LinearLayout(mContext);
		aLayout.setOrientation(LinearLayout.VERTICAL);
		aLayout.addView(mTextViewItemTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mTextViewType = new TextView(mContext);
		// Only the left padding copies the title's, so the type text lines up with the title's
		// text.
		mTextViewType.setPadding(mTextViewItemTitle.getPaddingLeft(), 0, 0, 0);
		aLayout.addView(mTextViewType);
		// A width of 0 with weight 1 makes the column take whatever row width the other children
		// leave.
		addView(aLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	public void setType(final String pType) {
		mTextViewType.setText(pType);
	}

	public void setTextTypeColor(final int pColor) {
		mTextViewType.setTextColor(pColor);
	}
}
