/*
 * Stand-in for the JavaScript mobile runtime's module base class. fireEvent delivers an event to
 * the listeners the JavaScript side added with addEventListener; the custom module infos the app
 * registers are kept in a list.
 */
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.titanium.TiContext;

public class KrollModule {

	private static final List<KrollModuleInfo> customModuleInfoList = new ArrayList<KrollModuleInfo>();

	private final HashMap<String, List<KrollFunction>> eventListeners = new HashMap<String, List<KrollFunction>>();
	private final KrollObject krollObject = new KrollObject();
	private final TiContext tiContext = new TiContext();

	public static void addCustomModuleInfo(KrollModuleInfo info) {
		customModuleInfoList.add(info);
	}

	public static List<KrollModuleInfo> getCustomModuleInfoList() {
		return customModuleInfoList;
	}

	public void addEventListener(String eventName, KrollFunction listener) {
		List<KrollFunction> listeners = eventListeners.get(eventName);
		if (listeners == null) {
			listeners = new ArrayList<KrollFunction>();
			eventListeners.put(eventName, listeners);
		}
		listeners.add(listener);
	}

	public boolean fireEvent(String eventName, KrollDict data) {
		List<KrollFunction> listeners = eventListeners.get(eventName);
		if (listeners == null) {
			return false;
		}
		for (KrollFunction listener : listeners) {
			listener.call(krollObject, data);
		}
		return true;
	}

	public KrollObject getKrollObject() {
		return krollObject;
	}

	public TiContext getTiContext() {
		return tiContext;
	}
}
