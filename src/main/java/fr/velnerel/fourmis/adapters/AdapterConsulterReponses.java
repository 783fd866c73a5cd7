package fr.velnerel.fourmis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;

/**
 * Adapter récupérant les questions posées par l'utilisateur dans un Cursor et les affichant dans une liste.
 * Toutes les questions sont affichées, qu'elles aient été répondues ou non. Si une reformulation existe,
 * elle remplace le titre de la question.
 */
public class AdapterConsulterReponses extends AdapterMesQuestions {

    /**
     * Constructeur de la classe
     * @see AdapterMesQuestions#AdapterMesQuestions(android.content.Context, android.database.Cursor)
     */
    public AdapterConsulterReponses(Context context, Cursor c) {
        super(context, c);
    }

    /**
     * Recupere les variables de la base de donnee et les affecte aux differents champs du viewHolder
     * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Recuperation du viewHolder
        ViewHolder holder = (ViewHolder) view.getTag();

        // Affichage du titre de la question
        if (mColumnQuestion != -1) {
            // Question and reformulation are HTML and go through Html.fromHtml.
            holder.mTextViewQuestion.setText(Html.fromHtml(cursor.getString(mColumnQuestion)));
        } else {
            holder.mTextViewQuestion.setText("");
        }

        // Affichage de la reformulation de la question si elle existe
        if (mColumnReformulation != -1 && cursor.getString(mColumnReformulation) != null) {
            String reformulation = cursor.getString(mColumnReformulation);
            holder.mTextViewQuestion.setText(Html.fromHtml(reformulation));
        }
        // The status is set on every row, so a recycled row never keeps another one's.
        String status = mColumnStatus != -1 ? cursor.getString(mColumnStatus) : null;
        holder.mTextViewStatus.setText(status != null ? getStatus(status) : "");
    }

    /**
     * Toutes les lignes de la liste sont activées
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
