package fr.velnerel.fourmis;

/**
 * Écouteur d'un clic sur l'image d'une réponse
 */
public interface DrawableClickListener {

	/**
	 * Called with the id of the clicked image.
	 */
	void onDrawableClick(int idDrawable);
}
