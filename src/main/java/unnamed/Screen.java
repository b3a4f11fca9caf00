package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks implemented by a game screen.
 */
public interface Screen {
    /**
     * Called as the screen is left (leave-time work), paired with onResume.
     */
    void onExit();

    void addCommands(CommandBar commands);

    void addMenuItems(Menu menu);

    void onCommand(Command command);

    void onMenuItem(int item);

    void tick(int delta);

    void paint(Graphics g);

    /**
     * Called as a kept screen becomes current again (resume-time work).
     */
    void onResume();
}
