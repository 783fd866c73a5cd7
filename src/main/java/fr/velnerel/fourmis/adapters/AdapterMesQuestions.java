/*
 * Binds a cursor of the user's questions to list rows, each showing the question text rendered as
 * HTML, a readable status label and, at the start of a group, a header. Column indexes are read
 * from the cursor in the constructor and read again in swapCursor, so they always describe the
 * cursor that bindView and isEnabled read. newView inflates a row and keeps its views in a
 * ViewHolder tag that bindView reuses. Headers come out once per group only when answered rows
 * come before the others in the cursor. A row can be clicked only if its status is the answered
 * code and its reply text is not blank.
 */
package fr.velnerel.fourmis.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.velnerel.fourmis.FourmisItemHeaderQuestion;
import fr.velnerel.fourmis.R;

public class AdapterMesQuestions extends CursorAdapter {

    /**
     * Holds the row's views, found once in newView and attached as the view tag, so that bindView
     * does not search the layout on each bind.
     */
    protected class ViewHolder {
        protected TextView mTextViewQuestion;
        protected TextView mTextViewStatus;
        protected FourmisItemHeaderQuestion mHeader;
    }

    protected final Context mContext;

    /**
     * Kept apart from the cursor held by the superclass because isEnabled moves it by position;
     * swapCursor keeps the two the same.
     */
    protected Cursor mCursor;

    /**
     * getColumnIndex gives -1 when the cursor has no such column, and every reader checks for -1
     * before calling getString.
     */
    protected int mColumnQuestion;
    protected int mColumnStatus;
    protected int mColumnReformulation;
    protected int mColumnReponse;

    public AdapterMesQuestions(Context context, Cursor c) {
        super(context, c, 0);
        mColumnQuestion = c.getColumnIndex("question");
        mColumnStatus = c.getColumnIndex("status");
        mColumnReformulation = c.getColumnIndex("reformulation");
        // swapCursor looks up the same four keys, so a changed column name must be changed in both
        // places.
        mColumnReponse = c.getColumnIndex("repopnse");
        mContext = context;
        mCursor = c;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Gestion de l'affichage : le header n'est affiché qu'en tête de chaque groupe de questions
        boolean needSeparatorRepondu = false;
        boolean needSeparatorNonRepondu = false;
        // Example: statuses [answered, answered, other, other] give the answered header at 0, no
        // header at 1, the other header at 2 and none at 3. If row 0 is not answered, the other
        // header is shown at 0 instead.
        int pos = cursor.getPosition();
        if (pos == 0) {// Premier
            // item
            // dans la
            // liste
            if (mColumnStatus != -1) {
                String status = cursor.getString(mColumnStatus);
                if (context.getString(R.string.order_repondu).equals(status)) {
                    needSeparatorRepondu = true;
                } else {
                    needSeparatorNonRepondu = true;
                }
            }
        } else {
            if (mColumnStatus != -1) {
                String status = cursor.getString(mColumnStatus);
                // A null status counts as not answered, as in the display code below.
                if (!context.getString(R.string.order_repondu).equals(status)) {
                    // On regarde si on n'est
                    // pas au premier item non
                    // repondu
                    cursor.moveToPosition(pos - 1);
                    status = cursor.getString(mColumnStatus);
                    if (context.getString(R.string.order_repondu).equals(status)) {// L'élément
                        // précédent
                        // à le
                        // statut
                        // repondu
                        // Il faut donc afficher le header
                        needSeparatorNonRepondu = true;
                    }
                    // The cursor is shared with the caller, and the getString calls below read its
                    // current row, so without moving back the previous row's question and status
                    // would be shown here.
                    cursor.moveToPosition(pos);
                }
            }
        }

        if (mColumnQuestion != -1) {
            // The question column is passed through Html.fromHtml, so any markup it holds is shown
            // as styled text and not as raw tags.
            holder.mTextViewQuestion.setText(Html.fromHtml(cursor.getString(mColumnQuestion)));
        } else {
            holder.mTextViewQuestion.setText("");
        }
        if (mColumnStatus != -1) {
            String status = cursor.getString(mColumnStatus);
            if (status != null) {
                holder.mTextViewStatus.setText(getStatus(status));
            } else {
                holder.mTextViewStatus.setText("");
            }
        } else {
            holder.mTextViewStatus.setText("");
        }

        // Rows are recycled, so the header must be set to GONE explicitly, or a row that once
        // headed a group would keep showing it.
        if (needSeparatorNonRepondu) {
            holder.mHeader.setVisibility(View.VISIBLE);
            holder.mHeader.setTexte(mContext.getString(R.string.vos_autres_questions));
        } else if (needSeparatorRepondu) {
            holder.mHeader.setVisibility(View.VISIBLE);
            holder.mHeader.setTexte(mContext.getString(R.string.reponses_a_vos_questions));
        } else {
            holder.mHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_item_liste_question, parent, false);
        holder.mTextViewQuestion = (TextView) view.findViewById(R.id.textview_question_item);
        holder.mTextViewStatus = (TextView) view.findViewById(R.id.textview_question_status_item);
        holder.mHeader = (FourmisItemHeaderQuestion) view.findViewById(R.id.header_question);

        view.setTag(holder);

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Moves the shared cursor to the asked position and returns false when the cursor is null
        // or closed, the status column is missing, the status is null or not the answered code, or
        // the reply is blank. Example: answered with reply "  " gives a trimmed length of 0, so
        // the result is false. With no reply column, every answered row is enabled.
        boolean result = false;
        if ((mCursor != null) && (!mCursor.isClosed())) {
            mCursor.moveToPosition(position);
            String status;
            if (mColumnStatus != -1) {
                status = mCursor.getString(mColumnStatus);
                if (status != null) {
                    if (status.equals(mContext.getString(R.string.order_repondu))) {
                        if (mColumnReponse != -1) {
                            String rep = mCursor.getString(mColumnReponse);
                            if ((rep == null) || (rep.trim().length() <= 0)) {
                                return result;
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Indexes are read before super.swapCursor so that the binds it triggers use the new
        // cursor's columns; newCursor must not be null, since getColumnIndex is called on it.
        mCursor = newCursor;
        mColumnQuestion = newCursor.getColumnIndex("question");
        mColumnStatus = newCursor.getColumnIndex("status");
        mColumnReformulation = newCursor.getColumnIndex("reformulation");
        mColumnReponse = newCursor.getColumnIndex("repopnse");
        return super.swapCursor(newCursor);
    }

    /**
     * Compares the code with six code resources and returns the matching label. A code matching
     * none of them, such as the answered code unless it equals one of the six, gives an empty
     * string.
     */
    protected String getStatus(String statusJson) {
        String result = "";
        if (statusJson.equals(mContext.getString(R.string.order_attente))) {
            result = mContext.getString(R.string.attente);
        } else if (statusJson.equals(mContext.getString(R.string.order_modvalide))) {
            result = mContext.getString(R.string.modvalide);
        } else if (statusJson.equals(mContext.getString(R.string.order_horssujet))) {
            result = mContext.getString(R.string.horssujet);
        } else if (statusJson.equals(mContext.getString(R.string.order_attenteexpert))) {
            result = mContext.getString(R.string.attenteexpert);
        } else if (statusJson.equals(mContext.getString(R.string.order_modsupprime))) {
            result = mContext.getString(R.string.modsupprime);
        } else if (statusJson.equals(mContext.getString(R.string.order_reponseattente))) {
            result = mContext.getString(R.string.reponseattente);
        }
        return result;
    }

}
