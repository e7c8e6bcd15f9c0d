/*
 * Stand-in for the JavaScript mobile runtime's handle on a JavaScript function.
 */
package org.appcelerator.kroll;

import java.util.HashMap;

public interface KrollFunction {
	Object call(KrollObject krollObject, HashMap args);
}
