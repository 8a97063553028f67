// Stands in for the tracing agent's int-keyed map in insertion order, capped at a maximum size.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntKeyLinkedMap<V> {

	private int max = Integer.MAX_VALUE;
	private final LinkedHashMap<Integer, V> table = new LinkedHashMap<Integer, V>() {
		protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest) {
			return size() > max;
		}
	};

	public synchronized IntKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized V put(int key, V value) {
		return table.put(key, value);
	}

	public synchronized V get(int key) {
		return table.get(key);
	}

}
