package com.fenvedex;

/**
 * Background task that looks for the objects that are reachable from the database roots.
 */
public final class GarbageCollector extends BackgroundTask {

	private DataStore database;

	private LongSet garbage;
	private LongSet reachable;
	private EventSink visited;

	private boolean running;

	public GarbageCollector(DataStore database) {
		this.database = database;
	}

	/**
	 * Scans all existing roots to find all reachable objects.
	 */
	public void execute() throws Throwable {

		// Fresh sets are created per run, so the collector can execute again.
		reachable = new LongSet(true, false);
		garbage = new LongSet(true, false);
		visited = new EventSink();

		LongSet target = null, last = null;
		running = true;
		try {
			database.markReachableObjects(this);

			addMessage("Starting looking for reachable objects");
			target = reachable;
			// Breadth-first: each pass expands only the newly found ids and stops when a pass adds
			// nothing.
			while (!target.isEmpty()) {
				// Extract outgoing references from objects in target list:
				last = expandFrontier(target, visited);
				// The first target is the reachable set itself, which must stay open. Later
				// targets are temporary.
				if (target != reachable) {
					target.close();
				}

				// Update the reachable list and get the next target list:
				target = advanceFrontier(last);
				last.close();

				setMessage("Looking for reachable objects: " + reachable.getSize() + " found");
			}

			setMessage("Total number of reachable objects: " + reachable.getSize());

			database.deleteUnreachable(this, garbage, reachable);
		} finally {
			garbage.close();
			reachable.close();
			visited.close();
			if (target != null) {
				target.close();
			}
			if (last != null) {
				last.close();
			}
			running = false;
		}
	}

	/**
	 * Generates a list of objects referenced by objects in another list.
	 */
	private LongSet expandFrontier(LongSet visit, EventSink alreadyVisited) throws InterruptedException {

		// Prepare result set:
		LongSet set = new LongSet(true, false);

		EventSink.ChunkIterator j = (EventSink.ChunkIterator)alreadyVisited.iterator();
		MergeIterator iterator = new MergeIterator(visit.iterator(), j, 2);
		while (iterator.nextId() >= 0) {

			checkInterrupted();

			// Get chunk with results from sink:
			LongList skipped = j.currentChunk();
			long[] dereferenced = skipped.values;
			for (int z = skipped.count; z-- > 0;) {
				set.add(dereferenced[z]);
			}
		}

		return set;
	}

	/**
	 * Updates the reachable list with the specified references and returns the next target list.
	 */
	private LongSet advanceFrontier(LongSet visit) throws InterruptedException {

		LongSet target = new LongSet(false, false);

		LongSet nextReachable = new LongSet(false, false);

		// Collects ids from visit that the merge with reachable selects; the second merge then
		// produces the next reachable set.
		MergeIterator iterator = new MergeIterator(visit, reachable, 3);
		while (iterator.nextId() >= 0) {

			checkInterrupted();

			// Add value to working list:
			target.add(iterator);
		}

		// Commits add their new roots to the reachable set under the store monitor
		// (DataStore.addRootsToGc), so it is merged and replaced under that monitor too, and no
		// root added meanwhile is lost.
		synchronized (database) {
			iterator = new MergeIterator(target, reachable, 1);
			while (iterator.nextId() >= 0) {

				checkInterrupted();

				// Add value to working list:
				nextReachable.add(iterator);
			}

			// The previous reachable set is released once it is replaced.
			LongSet previous = reachable;
			reachable = nextReachable;
			previous.close();
		}

		return target;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Called by the database when the marking pass over the roots is complete. Nothing is kept
	 * beyond the sets this task already holds.
	 */
	public void completeMarking() {
	}

	/**
	 * With a runner present, this throws instead of clearing running.
	 */
	public void cancel() throws InterruptedException {
		if (runner != null) {
			throw new InterruptedException();
		}
		running = false;
	}

	/**
	 * Returns the list of unreachable objects.
	 */
	public LongSet getGarbage() {
		return garbage;
	}

	/**
	 * Returns the list of reachable objects.
	 */
	public LongSet getReachable() {
		return reachable;
	}

	public EventSink getVisited() {
		return visited;
	}

	public String toString() {
		return "Garbage Collector";
	}
}
