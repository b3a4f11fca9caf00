/*
 * A Block owned by a pet whose title is the pet's name followed by the base title. Activating it
 * changes to screen 2 with a flag for map 6 and makes the owner the current pet. load and save use
 * one stream layout and must stay in step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SaveableEntity
extends Block {
	public Pet owner;
	public int[] extraIds;
	public String baseName;
	public Block[] children;
	public int childCount;
	public boolean dirty;
	private int state = 0;

	public SaveableEntity(Pet owner) {
		super(1);
		// Keeps the title the superclass set, so buildName can run again without repeating the
		// pet's name.
		baseName = title;
		this.owner = owner;
		buildName();
	}

	public void buildName() {
		title = new StringBuffer().append(owner.name).append(baseName).toString();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void activate() {
		super.activate();
		GameSession.screenManager.changeScreen(2, new int[]{GameSession.levelCache.level.mapIndex == 6 ? 1 : 0});
		GameSession.level.currentPet = owner;
	}

	public void load(DataInputStream in)
	throws Exception {
		// Layout: x, y, state and child count, then the children and extra ids only when the count
		// is non-zero, matching the order save writes them.
		setPosition(in.readInt(), in.readInt());
		state = in.readInt();
		childCount = in.readInt();
		if (childCount == 0) {
			return;
		}
		children = new Block[childCount];
		for (int n = 0; n < childCount; ++n) {
			children[n] = Block.readFrom(in);
		}
		extraIds = new int[in.readInt()];

		for (int i = 0; i < extraIds.length; ++i) {
			extraIds[i] = in.readInt();
		}
	}

	public void save(DataOutputStream out)
	throws Exception {
		out.writeInt(tileX);
		out.writeInt(tileY);
		out.writeInt(state);
		out.writeInt(childCount);
		if (childCount == 0) {
			return;
		}
		for (int n = 0; n < childCount; ++n) {
			children[n].writeTo(out);
		}
		out.writeInt(extraIds.length);
		for (int i = 0; i < extraIds.length; ++i) {
			out.writeInt(extraIds[i]);
		}
	}
}
