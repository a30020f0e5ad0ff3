/*
 * Replaces Robolectric's class-loading configuration for each test method with one that differs in
 * a single package.
 */
package com.fenvovio.crosscheck;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient kept out of the sandbox, so that DefaultHttpClient works in it.
 */
public class CrossCheckTestRunner extends RobolectricTestRunner {
	public CrossCheckTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder starts from the default configuration and only adds the exclusion, so
		// classes under org.apache.http. are loaded without Robolectric's instrumentation.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
