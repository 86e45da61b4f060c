package com.lanvero.ereader;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part: services are started by action (implicit intents), as the platform allows for apps
 * that target an SDK before 21 (it only logs a warning then); Robolectric refuses them at any
 * target. Use with @Config(shadows = ImplicitServiceIntents.class).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitServiceIntents extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		} else if (service.getComponent() == null && service.getPackage() == null) {
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
		}
	}
}
