/*
 * Checks that equals on Question, Reponse and User copes with unset text fields: a model with a
 * field set compared to one without returns false instead of throwing, and two blank Questions are
 * equal.
 */
package fr.velnerel.fourmis.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void modelsWithoutTextAreComparedWithoutFailing() {
        Question question = new Question();
        Question labelled = new Question();
        labelled.setLabel("Couleur ?");
        assertFalse(labelled.equals(question));
        assertTrue(question.equals(new Question()));

        Reponse reponse = new Reponse();
        Reponse withImage = new Reponse();
        withImage.setImage("rouge");
        assertFalse(withImage.equals(reponse));

        User user = new User();
        User named = new User();
        named.setEmail("a@b.fr");
        assertFalse(user.equals(named));
    }
}
