/*
 * Keeps a fixed pool of 32 slots, each keyed by an IntTuple4 copied from a pet's behavior. A key
 * that is not nonzero marks the slot as empty. getSlot returns the slot whose key matches, or else
 * recycles an empty slot or the one with the smallest absolute priority.
 */
package unnamed;

public class SlotPool
{
	public SlotPool()
	{
		for (int i = 0; i < this.slots.length; i++)
		{
			this.slots[i] = new Slot();
		}
	}

	/**
	 * Never returns null, but may reset a slot another pet was using.
	 */
	public Slot getSlot(Pet pet)
	{
		int idx = indexFor(pet);
		return this.slots[idx];
	}

	private int indexFor(Pet pet)
	{
		// Scan for matching slot
		for (int i = 0; i < slots.length; i++)
		{
			if (this.slots[i].key.matches(pet.behavior))
			{
				return i;
			}
		}

		// No match - evict and assign
		int idx = findVictim();
		Slot slot = this.slots[idx];
		slot.reset();
		slot.key.copyFrom(pet.behavior);
		return idx;
	}

	/**
	 * Ties keep the earliest index. Priorities 5, -3 and 4 evict index 1, since its absolute value
	 * is 3.
	 */
	private int findVictim()
	{
		// Prefer an empty slot
		for (int i = 0; i < this.slots.length; i++)
		{
			if (!this.slots[i].key.isNonZero())
			{
				return i;
			}
		}

		// Fall back: evict slot with lowest priority
		int lowestIdx = 0;
		int priority = Math.abs(this.slots[0].priority);

		for (int i = 1; i < slots.length; i++)
		{
			Slot slot = this.slots[i];
			if (Math.abs(slot.priority) < priority)
			{
				lowestIdx = i;
				priority = Math.abs(slots[i].priority);
			}
		}

		this.slots[lowestIdx].reset();
		return lowestIdx;
	}

	/**
	 * Only non-empty slots age. A priority of 0 becomes 1024 and -300 becomes 724.
	 */
	public void ageSlots()
	{
		for (int i = 0; i < this.slots.length; i++)
		{
			Slot slot = this.slots[i];
			// Skip empty slots
			if (slot.key.isNonZero())
			{
				slot.priority += 1024;
				if (slot.priority > 1024)
				{
					slot.priority = 1024;
				}
			}
		}
	}

	public Slot[] slots = new Slot[32];

	public class Slot
	{
		public IntTuple4 key;
		public long lastUsed;
		public int priority; // capped at 1024

		Slot()
		{
			this.key = new IntTuple4();
			reset();
		}

		public void reset()
		{
			this.key.clear();
			this.lastUsed = -3600000L;
			this.priority = 0;
		}
	}
}
