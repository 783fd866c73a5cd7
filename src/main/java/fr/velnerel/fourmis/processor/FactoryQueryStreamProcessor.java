package fr.velnerel.fourmis.processor;

import android.content.Context;
import android.os.Bundle;

import fr.velnerel.fourmis.R;

import java.util.Map;

public class FactoryQueryStreamProcessor {

    private static final boolean DEBUG = true;
    private static final String TAG = FactoryQueryStreamProcessor.class.getSimpleName();

    /**
     * Construit une AbstractStreamProcessorQuery en fonction du type de query donnée en paramètre
     * 
     * @param context
     *            le context à utiliser pour l'appel à {@link fr.velnerel.fourmis.processor.AbstractStreamProcessorQuery}, ne doit pas être null
     * @param queryType
     *            le type de query à construire (une constante R.string.x)
     * @param parameters
     *            les paramètres de la query
     * @param headers
     *            le header à utiliser pour la query
     * @param idQuestionToSend
     *            l'id de la question à envoyer (création de question)
     * @param bodyJson
     *            le corps json de la requête (enregistrement push)
     * @return le stream processor query correspondant ou null si aucune query n'a été construite
     */
    public static final AbstractStreamProcessorQuery buildStreamProcessorQuery(final Context context, final int queryType, final Bundle parameters, Map<
            String, String> headers, int idQuestionToSend, String bodyJson) {
        AbstractStreamProcessorQuery processorQuery = null;

        // Teste chaque query
        switch (queryType) {
            case R.string.query_badge:
                processorQuery = new ProcessorBadge(context, parameters, headers);
                break;
            // The auth and theme processors receive no headers, so any headers passed for these
            // types are dropped.
            case R.string.query_auth:
                processorQuery = new ProcessorAuth(context, parameters);
                break;
            case R.string.query_passe:
                processorQuery = new ProcessorPasse(context, parameters, headers);
                break;
            case R.string.query_expert_auteurs:
                processorQuery = new ProcessorExpertAuteurs(context, parameters, headers);
                break;
            case R.string.query_expert_thematiques:
                processorQuery = new ProcessorExpertThematique(context, parameters, headers);
                break;
            case R.string.query_add_user:
                processorQuery = new ProcessorAddUser(context, parameters, headers);
                break;
            case R.string.query_add_badge:
                processorQuery = new ProcessorAddBadge(context, parameters, headers);
                break;
            // idQuestionToSend is used only by this case and bodyJson only by the push
            // registration case. Other types ignore both.
            case R.string.query_expertcreatequestion:
                processorQuery = new ProcessorExpertCreateQuestion(context, parameters, headers, idQuestionToSend);
                break;
            case R.string.query_stats:
                processorQuery = new ProcessorStats(context, parameters, headers);
                break;
            case R.string.query_expertvisitesquestions:
                processorQuery = new ProcessorExpertVisiteQuestions(context, parameters, headers);
                break;
            case R.string.query_expert_questions:
                processorQuery = new ProcessorExpertQuestions(context, parameters, headers);
                break;
            case R.string.query_visites:
                processorQuery = new ProcessorVisites(context, parameters, headers);
                break;
            // This constructor takes headers before parameters, unlike the other processors.
            case R.string.query_expertquestionsids:
                processorQuery = new ProcessorExpertQuestionsIds(context, headers, parameters);
                break;
            case R.string.query_stats_get:
                processorQuery = new ProcessorStatsSet(context, parameters, headers);
                break;
            case R.string.query_enregistrementpush:
                processorQuery = new ProcessorEnregistrementPush(context, parameters, headers, bodyJson);
                break;
            case R.string.query_experttheme:
                processorQuery = new ProcessorExpertTheme(context, parameters);
                break;

        }

        return processorQuery;
    }
}
