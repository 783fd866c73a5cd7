package fr.velnerel.fourmis;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Section header of the question screens ("Réponses à vos questions", "Réponse").
 */
public class FourmisItemHeaderQuestion extends FourmisItem {

	/**
	 * Inflated from layouts; adds nothing to FourmisItem's behaviour.
	 */
	public FourmisItemHeaderQuestion(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}
}
