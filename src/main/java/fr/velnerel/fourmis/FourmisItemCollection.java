package fr.velnerel.fourmis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Collection header tile: the title with a "Modifier" / "OK" button on its right.
 */
public class FourmisItemCollection extends FourmisItem {

	/**
	 * The label text doubles as the mode flag: modifier_text means browsing, any other text means
	 * editing.
	 */
	private TextView mTextViewModifier;

	public FourmisItemCollection(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	@Override
	protected void initContent() {
		super.initContent();
		// The label starts as modifier_text: the collection reads its mode from it.
		mTextViewModifier = new TextView(mContext);
		mTextViewModifier.setText(mContext.getString(R.string.modifier_text));
		// The button copies the title's color and padding so the header reads as one row.
		mTextViewModifier.setTextColor(mTextViewItemTitle.getCurrentTextColor());
		int aPadding = mTextViewItemTitle.getPaddingLeft();
		mTextViewModifier.setPadding(aPadding, aPadding, aPadding, aPadding);
		addView(mTextViewModifier);
	}

	public TextView getTextViewModifier() {
		return mTextViewModifier;
	}
}
