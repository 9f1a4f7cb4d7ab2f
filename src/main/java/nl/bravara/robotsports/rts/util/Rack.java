package nl.bravara.robotsports.rts.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Rack is a container that holds objects identified by a unique identifier,
 * of which at most N are kept active. Once N entries are active, entries
 * with a new identifier are stored but not made active.
 * </p><p>
 * The number of items inside the rack may be reduced if a RackFilter is specified
 * and a certain tuple of the type does not meet the specified criteria.
 * </p><p>
 * Entries that are not delivered again within the expiry (in nanoseconds)
 * are dropped, which frees their place.
 * </p>
 */
public class Rack<S, T> {
	
	/**
	 * Holds every stored entry; active is a subset of at most maxActive entries, in the order they
	 * became active.
	 */
	private final Map<S, RackEntry<S, T>> entryMap;
	private final ArrayList<RackEntry<S, T>> active;
	private final int maxActive;
	private final long expiry;
	private RackFilter<T> filter;
	private RackFilter<T> currentFilter;
	
	public static final class RackEntry<S, T> {
		
		private final S id;
		private long timestamp;
		private T entry;
		
		RackEntry(S id, T entry) {
			this.id = id;
			update(entry);
		}
		
		public S getId() {
			return id;
		}
		
		public long getTimestamp() {
			return timestamp;
		}
		
		public T getEntry() {
			return entry;
		}
		
		void update(T entry) {
			this.timestamp = System.nanoTime();
			this.entry = entry;
		}
		
		/**
		 * Equality uses the id only, so contains and remove on the active list match entries by
		 * id.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof RackEntry)) {
				return false;
			}
			RackEntry r = (RackEntry) o;
			return this.id.equals(r.id);
		}
		
		@Override
		public int hashCode() {
			int hash = 5;
			hash = 29 * hash + (this.id != null ? this.id.hashCode() : 0);
			return hash;
		}
	}
	
	public Rack(int maxActive, long expiry) {
		this.maxActive = maxActive;
		this.expiry = expiry;
		this.active = new ArrayList<>();
		this.entryMap = new HashMap<>();
	}
	
	public synchronized void setFilter(RackFilter<T> filter) {
		this.filter = filter;
	}
	
	public synchronized void deliver(S id, T entry) {
		// Expiring first frees the places of silent entries before this delivery is counted.
		expire();
		// a changed filter invalidates everything stored so far
		if (currentFilter != filter) {
			currentFilter = filter;
			active.clear();
			entryMap.clear();
		}
		
		// A rejected entry also removes anything stored earlier under the same id.
		if (currentFilter != null && !currentFilter.accept(entry)) {
			if (entryMap.containsKey(id)) {
				RackEntry r = entryMap.remove(id);
				active.remove(r);
			}
			return;
		}
		
		RackEntry r;
		if (entryMap.containsKey(id)) {
			r = entryMap.get(id);
			r.update(entry);
		} else {
			r = new RackEntry(id, entry);
			entryMap.put(id, r);
		}
		
		if (active.contains(r)) {
			return;
		}
		
		// When the rack is full the entry stays stored but inactive. It only becomes active if
		// delivered again after a place has freed up.
		if (active.size() < maxActive) {
			active.add(r);
		}
	}
	
	public synchronized List<RackEntry<S, T>> getActive() {
		expire();
		// Returns a copy, so callers can iterate without holding the lock.
		return (List) active.clone();
	}
	
	public synchronized List<RackEntry<S, T>> getAll() {
		// No expiry runs here, so entries past their expiry can still be returned.
		return new ArrayList<>(entryMap.values());
	}
	
	private void expire() {
		long now = System.nanoTime();
		Iterator<RackEntry<S, T>> it = entryMap.values().iterator();
		while (it.hasNext()) {
			RackEntry<S, T> r = it.next();
			// Expiry is in nanoseconds; an entry exactly at the limit is kept.
			if (now - r.getTimestamp() > expiry) {
				it.remove();
				active.remove(r);
			}
		}
	}
	
}
