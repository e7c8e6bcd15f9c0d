/*
 * Plain stand-in for the outside analytics module's bootstrap (not rebuilt); the runtime stand-in
 * never calls it.
 */
package sg.flurry;

import org.appcelerator.kroll.KrollExternalModule;

public class AndroidflurryBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
	}
}
