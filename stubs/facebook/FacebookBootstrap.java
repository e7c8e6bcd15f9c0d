/*
 * Plain stand-in for the outside sign-in module's bootstrap (not rebuilt); the runtime stand-in
 * never calls it.
 */
package facebook;

import org.appcelerator.kroll.KrollExternalModule;

public class FacebookBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
	}
}
