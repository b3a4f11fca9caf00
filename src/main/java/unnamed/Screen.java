package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks implemented by a game screen.
 */
public interface Screen {
    /**
     * Called as the screen is left (leave-time work), paired with onLeave.
     */
    void onEnter();

    void onKey(CommandBar commands);

    void onEvent(Menu command);

    void onCommand(Command kc);

    void onKeyCode(int key);

    void onPointer(int phase);

    void paint(Graphics g);

    /**
     * Called as a kept screen becomes current again (resume-time work).
     */
    void onLeave();
}
