/*
 * Holds four ints with helpers that fill them randomly, stream them as four ints in index order,
 * copy, zero, test for any non-zero entry and compare them element by element.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class IntTuple4 {
	public int[] values = new int[4];

	public IntTuple4() {
		this.clear();
	}

	/**
	 * Each entry's range is whatever RenderUtil.randomUpTo gives for 32000.
	 */
	public void randomize() {
		for (int i = 0; i < 4; i++)
			this.values[i] = RenderUtil.randomUpTo(32000);
	}

	public void readFrom(DataInputStream in) throws Exception {
		for (int i = 0; i < 4; i++)
			this.values[i] = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws Exception {
		for (int i = 0; i < 4; i++)
			out.writeInt(this.values[i]);
	}

	public void copyFrom(IntTuple4 other) {
		for (int i = 0; i < 4; i++)
			this.values[i] = other.values[i];
	}

	public void clear() {
		for (int i = 0; i < 4; i++)
			this.values[i] = 0;
	}

	public boolean isNonZero() {
		for (int i = 0; i < 4; i++) { if (this.values[i] != 0) return true; }
		return false;
	}

	public boolean matches(IntTuple4 other) {
		for (int i = 0; i < 4; i++)
			if (other.values[i] != this.values[i]) return false;
		return true;
	}
}
