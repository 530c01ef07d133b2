/*
 * Replaces Robolectric's own SigningInfo shadow with none, so SigningInfo answers from the real
 * SigningDetails that the platform's APK parser (or the host) gives it.
 */
package host;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowPlainSigningInfo {
}
