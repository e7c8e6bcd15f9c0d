/*
 * Stand-in for the JavaScript mobile runtime's context: it leads to the application.
 */
package org.appcelerator.titanium;

public class TiContext {

	public TiApplication getTiApp() {
		return TiApplication.getInstance();
	}
}
