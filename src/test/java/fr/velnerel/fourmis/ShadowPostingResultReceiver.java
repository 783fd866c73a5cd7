package fr.velnerel.fourmis;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's ResultReceiver, as Android's: a result sent from another thread reaches
 * onReceiveResult through the receiver's Handler (Robolectric's own calls it on the sending
 * thread).
 */
@Implements(ResultReceiver.class)
public class ShadowPostingResultReceiver {

    @RealObject
    private ResultReceiver mReal;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        // onReceiveResult is protected, so it is reached by reflection.
        Runnable delivery = () -> ReflectionHelpers.callInstanceMethod(mReal, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        Handler handler = ReflectionHelpers.getField(mReal, "mHandler");
        // With no Handler, delivery stays on the sending thread, as on Android.
        if (handler != null) {
            handler.post(delivery);
        } else {
            delivery.run();
        }
    }
}
