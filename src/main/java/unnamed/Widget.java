/*
 * Contract for a map item that can be measured against a point, drawn, sorted by layer and Y, and
 * activated.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Widget {
	int distanceTo(int x, int y);

	void paint(Graphics graphics, int x, int y);

	void paintSelected(Graphics graphics, int x, int y, boolean selected);

	int getCenterX();

	int getCenterY();

	int getSortY();

	int getLayer();

	Command getCommand();

	boolean isActive();

	void activate();
}
