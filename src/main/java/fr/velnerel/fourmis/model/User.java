package fr.velnerel.fourmis.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import fr.velnerel.fourmis.OKDatabaseColumn;

/**
 * User
 */
public class User extends OKDatabaseElement {
    //Attribut
    @SerializedName("email")
    @OKDatabaseColumn("email")
    private String mEmail;

    @SerializedName("pseudo")
    @OKDatabaseColumn("pseudo")
    private String mPseudo;

    @SerializedName("ref")
    @OKDatabaseColumn("ref")
    private String mRef;

    /**
     * The field is a boxed Boolean, and initFromCursor gives false for any stored value other than
     * 1.
     */
    @SerializedName("senddata")
    @OKDatabaseColumn("senddata")
    private Boolean mSendData;

    public User(){
    }

    public User(Cursor c) {
        initFromCursor(c);
    }

    /**
     Accesseurs et modifieurs
     */
    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getPseudo() {
        return mPseudo;
    }

    public void setPseudo(String mPseudo) {
        this.mPseudo = mPseudo;
    }

    public String getRef() {
        return mRef;
    }

    public void setRef(String mRef) {
        this.mRef = mRef;
    }

    public Boolean getSendData() {
        return mSendData;
    }

    public void setSendData(Boolean mSendData) {
        this.mSendData = mSendData;
    }

    /**
     Fonction pour tester l'égalité de deux utilisateurs

     @param o l'objet a tester
     @return boolean true si les deux utilisateurs sont egaux, sinon false
     */
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o != null && o.getClass() == this.getClass()) {
            User user = (User) o;

            // The Boolean values are compared with ==, by reference, not by value.
            if (TextUtils.equals(this.getEmail(), user.getEmail()) && TextUtils.equals(this.getPseudo(), user.getPseudo()) && TextUtils.equals(user.getRef(), this.getRef()) && user.getSendData() == this.getSendData()) {
                isEqual = true;
            }
        }
        return isEqual;
    }
}
