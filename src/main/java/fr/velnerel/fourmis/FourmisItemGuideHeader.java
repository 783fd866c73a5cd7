package fr.velnerel.fourmis;

import android.content.Context;

/**
 * Section header of the guide list ("Les castes", "Les espèces courantes").
 */
public class FourmisItemGuideHeader extends FourmisItem {

	/**
	 * Built from code rather than inflated; every argument goes straight to FourmisItem.
	 */
	public FourmisItemGuideHeader(final Context pContext, final int pIdBackgroundItem, final int pIdBackgroundLogo,
			final int pIdLogoDrawable, final String pTitle) {
		super(pContext, pIdBackgroundItem, pIdBackgroundLogo, pIdLogoDrawable, pTitle);
	}
}
