/*
 * Native bootstrap hook that Titanium calls to register this external module.
 */
package com.lorlalor.ti.module.androidskincheck;

import org.appcelerator.kroll.KrollExternalModule;

public class AndroidskincheckBootstrap implements KrollExternalModule
{

	@Override
	public void bootstrap() {
     	nativeBootstrap();
	}
	private native void nativeBootstrap();
}
