package fr.velnerel.fourmis;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's ContentResolver, as Android's: a change to a uri also reaches the observers of the
 * uris below it (a change to .../fourmi reaches a cursor on .../fourmi/fiche).
 */
@Implements(ContentResolver.class)
public class ShadowDescendantsContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        // The base delivers to observers of the uri itself; the loop below adds those registered
        // on uris under it.
        super.notifyChange(uri, observer, flags);
        // Robolectric's private observer list and entry fields are read by name, so a rename there
        // breaks this shadow.
        List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
        for (Object entry : entries) {
            Uri observed = ReflectionHelpers.getField(entry, "uri");
            ContentObserver entryObserver = ReflectionHelpers.getField(entry, "observer");
            // The trailing "/" keeps .../fourmi from reaching .../fourmis; the observer passed in,
            // which made the change, is not told again.
            if (observed.toString().startsWith(uri + "/") && entryObserver != observer) {
                entryObserver.dispatchChange(false, uri);
            }
        }
    }
}
