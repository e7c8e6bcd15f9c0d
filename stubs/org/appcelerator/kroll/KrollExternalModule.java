/*
 * Stand-in for the JavaScript mobile runtime's hook of a module with native bindings.
 */
package org.appcelerator.kroll;

public interface KrollExternalModule {
	void bootstrap();
}
