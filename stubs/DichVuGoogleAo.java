/*
 * Stand-in for the phone's Google Play services, which this machine lacks. FirebaseMessaging asks
 * them for the push token through its GmsRpc; this Robolectric shadow of GmsRpc answers instead:
 * a new token for each request, or a failure while the services are set unavailable.
 */
package stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.firebase.messaging.GmsRpc", isInAndroidSdk = false)
public class DichVuGoogleAo {

    /** Set by a test: the services answer SERVICE_NOT_AVAILABLE. */
    public static volatile boolean khongCo;
    /** Every token given. */
    public static final Set<String> DA_CAP = ConcurrentHashMap.newKeySet();

    @Implementation
    protected Task<String> getToken() {
        if (khongCo) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        // The token is built here from a random UUID and the clock, without contacting Google Play
        // services, so every call gives a different one.
        String ma = UUID.randomUUID() + ":APA91b" + Long.toHexString(System.nanoTime());
        DA_CAP.add(ma);
        return Tasks.forResult(ma);
    }
}
