/*
 * Host stand-in (stubs/, see README): plays the system's side of a screen capture grant. The grant
 * is the result Intent carrying EXTRA_MEDIA_PROJECTION; stopping the projection calls its
 * callbacks' onStop on their handlers, as the system does; and, as on a device, a callback is
 * required before capture only for apps that target Android 14 or later.
 */
package robolectrichost;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    @RealObject
    private MediaProjection projection;

    /** The result Intent of a granted screen capture prompt. */
    public static Intent captureGrant() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        return new Intent().putExtras(extras);
    }

    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    @Implementation
    protected void stop() {
        Map<?, MediaProjection.Callback> records = ReflectionHelpers.getField(projection, "mCallbacks");
        for (MediaProjection.Callback record : new ArrayList<>(records.values())) {
            record.onStop(); // posts the callback's onStop to its handler
        }
    }
}
