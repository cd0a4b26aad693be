package com.fenvedex;

/**
 * Collects the references between stored objects (source id to target id), as the garbage
 * collector finds them. References may be added in any order and while an iterator runs; each
 * iterator sees the references added before it was created, grouped by source id.
 */
public class EventSink {

	private long[] sources = new long[256];
	private long[] targets = new long[256];
	private int count;

	/**
	 * Records that the object sourceId refers to the object targetId.
	 */
	public synchronized void addReference(long sourceId, long targetId) {
		if (count == sources.length) {
			long[] newSources = new long[count << 1];
			long[] newTargets = new long[count << 1];
			System.arraycopy(sources, 0, newSources, 0, count);
			System.arraycopy(targets, 0, newTargets, 0, count);
			sources = newSources;
			targets = newTargets;
		}
		sources[count] = sourceId;
		targets[count] = targetId;
		count++;
	}

	/**
	 * The number of references recorded.
	 */
	public synchronized long getSize() {
		return count;
	}

	public synchronized void close() {
		sources = new long[256];
		targets = new long[256];
		count = 0;
	}

	/**
	 * Returns a ChunkIterator over the source ids in ascending order.
	 */
	public synchronized IdCursor iterator() {
		// Sorted copies leave the arrays being filled alone.
		long[] s = new long[count];
		long[] t = new long[count];
		System.arraycopy(sources, 0, s, 0, count);
		System.arraycopy(targets, 0, t, 0, count);
		new PairSorter(s, t).sort();
		return new ChunkIterator(s, t);
	}

	private static final class PairSorter extends AbstractSorter {

		private final long[] keys;
		private final long[] values;

		PairSorter(long[] keys, long[] values) {
			this.keys = keys;
			this.values = values;
		}

		protected int size() {
			return keys.length;
		}

		protected boolean inOrder(int i, int j) {
			return keys[i] < keys[j];
		}

		protected void swap(int i, int j) {
			long k = keys[i];
			keys[i] = keys[j];
			keys[j] = k;
			long v = values[i];
			values[i] = values[j];
			values[j] = v;
		}

		protected void moveItem(int i, int j) {
			long k = keys[i];
			long v = values[i];
			System.arraycopy(keys, j, keys, j + 1, i - j);
			System.arraycopy(values, j, values, j + 1, i - j);
			keys[j] = k;
			values[j] = v;
		}
	}

	/**
	 * Iterates the source ids in ascending order, each once; currentChunk() holds the targets of
	 * the current source. nextId() returns -1 at the end.
	 */
	public static final class ChunkIterator extends ObjectIdentity implements IdCursor {

		private final long[] sources;
		private final long[] targets;
		private int index;
		private final LongList chunk = new LongList(16);

		ChunkIterator(long[] sources, long[] targets) {
			this.sources = sources;
			this.targets = targets;
		}

		public boolean hasNext() {
			return index < sources.length;
		}

		public long nextId() {
			chunk.clear();
			if (index >= sources.length) {
				objectId = -1;
				return -1;
			}
			long source = sources[index];
			while (index < sources.length && sources[index] == source) {
				chunk.add(targets[index++]);
			}
			objectId = source;
			return source;
		}

		/**
		 * The targets referred to by the current source id.
		 */
		public LongList currentChunk() {
			return chunk;
		}

		public void close() {
			index = sources.length;
		}
	}

}
