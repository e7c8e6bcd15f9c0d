/*
 * Stand-in for the JavaScript mobile runtime's handle on a JavaScript object ("this" of a call).
 */
package org.appcelerator.kroll;

public class KrollObject {
}
