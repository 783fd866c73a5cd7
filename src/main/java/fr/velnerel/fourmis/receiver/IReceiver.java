/*
 * Callback contract for query outcomes: success delivers a result Bundle, failure an error
 * message.
 */
package fr.velnerel.fourmis.receiver;

import android.os.Bundle;

public interface IReceiver extends IAlive {

    public void onReceiveQuerySuccess(int type, Bundle resultData);

    public void onReceiveQueryFailure(int type, String errorMessage);
}
