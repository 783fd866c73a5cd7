/*
 * Reads expert questions, each with its themes and expert answers, and turns them into provider
 * operations. Unlike the other parsers, it queries the resolver while reading: once per question
 * object and, when the question has an id, once per answer and per theme. Each lookup against the
 * stored rows decides between an insert and an update. The chosen operations are gathered and
 * applied in one batch at the end. Query time and batch time are summed in milliseconds and handed
 * to the display methods, and any failure, including a null resolver at the first query, sets
 * status 0.
 */
package fr.velnerel.fourmis.parser;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.ExpertReponse;
import fr.velnerel.fourmis.model.Thematique;
import fr.velnerel.fourmis.provider.FourmisContract;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ParserExpertQuestions {
    private static final boolean DEBUG = true;
    private static final String TAG = ParserExpertQuestions.class.getSimpleName();

    public Data parseAndInsert(InputStream in, ContentResolver cr) {
        return parse(in, cr);
    }

    /**
     * Every question object triggers a resolver query, so without a resolver this only succeeds
     * when "results" is empty or absent.
     */
    public Data parse(InputStream in) {
        return parse(in, null);
    }

    @SuppressLint("NewApi")
    private Data parse(InputStream in, ContentResolver cr) {
        // Milliseconds spent in all resolver queries, summed. TTAPPlyB holds the batch time, and
        // TTStart marks the start of the whole parse.
        long TTQuery = 0;
        long TTAPPlyB = 0;
        long TTStart = new Date().getTime();
        Data data = new Data();
        try {
            JsonReader jsonReader = new JsonReader(new BufferedReader(new InputStreamReader(in)));
            ArrayList<ContentProviderOperation> listProviderOperation = new ArrayList<ContentProviderOperation>();

            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                boolean isNull = (jsonReader.peek() == JsonToken.NULL);
                if (key.equals("status") && !isNull) {
                    // The description string must come first and the integer code second, or the
                    // catch sets status 0.
                    jsonReader.beginObject();
                    jsonReader.nextName();
                    data.setErreurDesc(jsonReader.nextString());
                    jsonReader.nextName();
                    data.setStatus(jsonReader.nextInt());
                    jsonReader.endObject();

                } else if (key.equals("results") && !isNull) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        // Answers and theme ids are buffered per question because they may appear
                        // before "id" in the object. They are linked to the question only once all
                        // its members have been read.
                        List<ContentValues> valuesReponses = new ArrayList<ContentValues>();
                        List<Integer> idsThematiques = new ArrayList<Integer>();
                        String idQuestion = null;
                        ContentValues cv = new ContentValues();
                        while (jsonReader.hasNext()) {
                            String key2 = jsonReader.nextName();
                            boolean isNull2 = (jsonReader.peek() == JsonToken.NULL);

                            if (key2.equals("thematiques") && !isNull2) {
                                jsonReader.beginArray();
                                while (jsonReader.hasNext()) {
                                    ContentValues cvTh = new ContentValues();
                                    Thematique.parseFromJSONReader(jsonReader, cvTh);
                                    // Only the theme's identifier is kept, and the other values
                                    // Thematique fills are dropped. If the identifier is missing
                                    // or not an integer, getAsInteger gives null and null is
                                    // added.
                                    idsThematiques.add(cvTh.getAsInteger("identifier"));
                                }
                                jsonReader.endArray();
                            } else if (key2.equals("reformulation") && !isNull2) {
                                cv.put("reformulation", jsonReader.nextString());
                            } else if (key2.equals("lastmod") && !isNull2) {
                                cv.put("lastmod", jsonReader.nextString());
                            } else if (key2.equals("question") && !isNull2) {
                                cv.put("question", jsonReader.nextString());
                            } else if (key2.equals("reponses") && !isNull2) {
                                jsonReader.beginArray();
                                while (jsonReader.hasNext()) {
                                    ContentValues cvrep = new ContentValues();
                                    ExpertReponse.parseFromJSONReader(jsonReader, cvrep);
                                    valuesReponses.add(cvrep);
                                }
                                jsonReader.endArray();
                            } else if (key2.equals("id") && !isNull2) {
                                // Kept apart from cv because it keys the answer and theme lookups
                                // below.
                                idQuestion = jsonReader.nextString();
                                cv.put("identifier", idQuestion);
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        // Every question stored by this parser gets this same type value.
                        cv.put("type", "question utilisateur");

                        // Answers and themes are linked only when the question had an id.
                        // Otherwise they are dropped.
                        if (idQuestion != null) {
                            if (!valuesReponses.isEmpty()) {
                                for (ContentValues value : valuesReponses) {
                                    // deleteReponse is reset to 0 on every incoming answer,
                                    // whether its row is new or updated.
                                    value.put("idquestion", idQuestion);
                                    value.put("deleteReponse", 0);
                                    long TStart = new Date().getTime();
                                    // Existence is checked against the stored rows, not against
                                    // operations already queued. So an answer that appears twice
                                    // in one response, and is not stored yet, is queued as two
                                    // inserts.
                                    Cursor c = cr.query(FourmisContract.ExpertReponse.CONTENT_URI, null, "identifier=? AND idquestion=?", new String[]{value.getAsString("identifier"), idQuestion}, null);
                                    if (c != null) {
                                        if (!c.moveToFirst()) {
                                            listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.ExpertReponse.CONTENT_URI).withValues(value).build());
                                        } else {
                                            // The update matches the same identifier and
                                            // idquestion pair used by the lookup, so only that
                                            // answer's row changes.
                                            listProviderOperation.add(ContentProviderOperation.newUpdate(FourmisContract.ExpertReponse.CONTENT_URI).withValues(value).withSelection("identifier=? AND idquestion=?", new String[]{value.getAsString("identifier"), idQuestion}).build());
                                        }
                                    }
                                    c.close();
                                    TTQuery += new Date().getTime() - TStart;
                                }
                            }
                            if (!idsThematiques.isEmpty()) {
                                for (int i = 0; i < idsThematiques.size(); i++) {
                                    ContentValues cvThemQuest = new ContentValues();
                                    cvThemQuest.put("idexpertquestion", idQuestion);
                                    cvThemQuest.put("idthematique", idsThematiques.get(i));
                                    int idThematique = idsThematiques.get(i).intValue();
                                    long TStart = new Date().getTime();
                                    Cursor c = cr.query(FourmisContract.ExpertQuestion.buildThematiqueUri(idQuestion), null, "idexpertquestion=? AND idthematique=?", new String[]{idQuestion, String.valueOf(idsThematiques.get(i))}, null);
                                    if (c != null) {
                                        // Theme links are only ever inserted, never updated; a
                                        // pair that already exists is left as it is.
                                        if (!c.moveToFirst()) {
                                            listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.ExpertQuestion.buildThematiqueUri(String.valueOf(idThematique))).withValues(cvThemQuest).build());
                                        }
                                        c.close();
                                    }
                                    TTQuery += new Date().getTime() - TStart;
                                }
                            }
                        }
                        long TStart = new Date().getTime();
                        // This lookup runs even without an id. String.valueOf on a null idQuestion
                        // gives the text "null", which then becomes the selection argument.
                        Cursor c = cr.query(FourmisContract.ExpertQuestion.CONTENT_URI, null, "identifier=?", new String[]{String.valueOf(idQuestion)}, null);
                        if (c != null) {
                            if (!c.moveToFirst()) {
                                // Insert when no row has this identifier; otherwise update that
                                // row with the same values. For example, a question with id "12"
                                // that is already stored gets an update selected by identifier=12.
                                listProviderOperation.add(ContentProviderOperation.newInsert(FourmisContract.ExpertQuestion.CONTENT_URI).withValues(cv).build());
                            } else {
                                listProviderOperation.add(ContentProviderOperation.newUpdate(FourmisContract.ExpertQuestion.CONTENT_URI).withValues(cv).withSelection("identifier=?", new String[]{String.valueOf(idQuestion)}).build());
                            }
                        }
                        c.close();
                        TTQuery += new Date().getTime() - TStart;
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                } else {
                    jsonReader.skipValue();
                }
            }
            // Batch time is measured apart from query time so the two can be reported separately.
            long TStartins= new Date().getTime();
            if (listProviderOperation.size() > 0) {
                cr.applyBatch(FourmisContract.CONTENT_AUTHORITY, listProviderOperation);
            }
            TTAPPlyB+= new Date().getTime() - TStartins;
        } catch (Exception e) {
            // A response that could not be read or stored is not a success
            data.setStatus(0);
        }
        long TTEnd = new Date().getTime();
        // Reached on success and on failure alike. After an exception, the sums cover only the
        // steps that ran before it.
        displayTotalTimeForDate("total",TTStart,TTEnd);
        displayTotalTimeCount("insert", TTAPPlyB);
        displayTotalTimeCount("query",TTQuery);

        return data;
    }

    /**
     * Receives a label with the start and end instants in milliseconds.
     */
    private void displayTotalTimeForDate(String text,long TTStart, long TTEnd){
    }

    /**
     * Receives a label with a summed duration in milliseconds.
     */
    private void displayTotalTimeCount(String text, long TTQuery) {
    }
}
