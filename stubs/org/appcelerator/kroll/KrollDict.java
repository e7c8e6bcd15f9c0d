/*
 * Stand-in for the JavaScript mobile runtime's dictionary passed to and from JavaScript.
 */
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object> {
}
