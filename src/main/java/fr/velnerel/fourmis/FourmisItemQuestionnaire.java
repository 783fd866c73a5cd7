/*
 * Builds a list item that shows the inherited title above a horizontal row made of a 0–100
 * progress bar and a "species remaining" label. The two setters write straight into views that
 * only initContent creates, so the superclass constructor must already have run initContent when
 * the constructors call them. The XML constructor reads the remaining count from the FourmisItem
 * styleable attributes. The programmatic constructor takes the count and the progress value as
 * arguments.
 */
package fr.velnerel.fourmis;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FourmisItemQuestionnaire extends FourmisItem {

	/**
	 * Kept exactly as received so getNbEspecesRestantes returns the same string; a null argument
	 * to the setter leaves the previous value in place.
	 */
	private String mNbEspecesRestantes;		// Nombre d'espèces restantes
	private TextView mTextViewNbEspecesRestantes;
	private ProgressBar mProgressBar;

	public FourmisItemQuestionnaire(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
		// Index 5 is a position in the FourmisItem styleable array, so reordering that styleable's
		// attributes changes which value is read here. The TypedArray is recycled right after the
		// single read.
		TypedArray aTypedArray = pContext.obtainStyledAttributes(pAttrs, R.styleable.FourmisItem);
		setNbEspecesRestantes(aTypedArray.getString(5));
		aTypedArray.recycle();
	}

	public FourmisItemQuestionnaire(final Context pContext, final int pIdBackgroundItem, final int pIdBackgroundLogo,
			final int pIdLogoDrawable, final String pTitle, final String pNbEspeces, final int pValueProgress) {
		super(pContext, pIdBackgroundItem, pIdBackgroundLogo, pIdLogoDrawable, pTitle);
		setNbEspecesRestantes(pNbEspeces);
		setValueProgressBar(pValueProgress);
	}

	@Override
	protected void initContent() {
		// Assigns the title view field of the superclass; the rest of the item is built around it
		// here.
		mTextViewItemTitle = new TextView(mContext);
		mTextViewItemTitle.setTextColor(Color.BLACK);
		int aPadding = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_fourmis_item_padding_text);
		mTextViewItemTitle.setPadding(aPadding, aPadding, 0, 0);

		View aView = getViewNbEspeces();

		LinearLayout aLayout = new LinearLayout(mContext);
		aLayout.setOrientation(LinearLayout.VERTICAL);
		aLayout.addView(mTextViewItemTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		aLayout.addView(aView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The column fills the item's height so the title and the progress row stay anchored to
		// the top of the item.
		this.addView(aLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private View getViewNbEspeces() {
		int aPaddingText = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_fourmis_item_padding_text);
		LinearLayout aLayout = new LinearLayout(mContext);
		aLayout.setOrientation(LinearLayout.HORIZONTAL);
		aLayout.setPadding(aPaddingText, 0, 0, 0);

		// The horizontal style is needed for a determinate bar. With max set to 100,
		// setValueProgressBar(40) fills 40 of 100 units.
		mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setPadding(0, aPaddingText, aPaddingText, aPaddingText);
		mProgressBar.setMax(100);
		mProgressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_identifier_fourmi));

		mTextViewNbEspecesRestantes = new TextView(mContext);
		mTextViewNbEspecesRestantes.setTextColor(mContext.getResources().getColor(R.color.text_header_questionnaire));

		aLayout.addView(mProgressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		aLayout.addView(mTextViewNbEspecesRestantes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		return aLayout;
	}

	public String getNbEspecesRestantes() {
		return mNbEspecesRestantes;
	}

	public void setNbEspecesRestantes(final String pNbEspecesRestantes) {
		if(pNbEspecesRestantes != null) {
			mNbEspecesRestantes = pNbEspecesRestantes;
			// Integer.parseInt throws NumberFormatException for a non-numeric string. Only "1"
			// takes the singular label, e.g. "1" gives "1 " plus espece_restante, while "0" or "3"
			// take the plural.
			if(Integer.parseInt(pNbEspecesRestantes) == 1) {
				mTextViewNbEspecesRestantes.setText(pNbEspecesRestantes + " " + mContext.getString(R.string.espece_restante));
			} else {
				mTextViewNbEspecesRestantes.setText(pNbEspecesRestantes + " " + mContext.getString(R.string.especes_restantes));
			}
		} else {
			// With no count, the label shows only the plural text with no number in front.
			mTextViewNbEspecesRestantes.setText(mContext.getString(R.string.especes_restantes));
		}
	}

	public void setValueProgressBar(final int pValue) {
		// ProgressBar clamps the value to the range 0..100 set in getViewNbEspeces.
		mProgressBar.setProgress(pValue);
	}

	public int getProgressBarValue() {
		return mProgressBar.getProgress();
	}

}
