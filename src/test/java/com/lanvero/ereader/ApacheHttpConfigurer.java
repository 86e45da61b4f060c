package com.lanvero.ereader;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Host part: the app's org.apache.http client is httpclient 4.5.14, but android-all holds a few
 * older org.apache.http classes (e.g. conn.ssl.SSLSocketFactory) that Robolectric's sandbox would
 * take first, which breaks https. The package is loaded from the class path instead (registered
 * in META-INF/services/org.robolectric.config.AndroidConfigurer).
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {

	public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
