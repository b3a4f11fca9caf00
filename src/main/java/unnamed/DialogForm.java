package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The help and about forms. While a form is up Main.suppressMenu keeps the main loop from putting
 * the pause canvas in its place, until the game canvas is shown again; Back shows the canvas
 * again and calls the current screen's resume hook (onResume).
 */
public class DialogForm implements CommandListener {
	public static DialogForm instance;
	private Displayable previous;

	/** The help form. */
	public static void open() {
		// -2 is below 100, so this always opens the help form.
		openAt(-2);
	}

	/** Below 100 the help form (the lines of text group 8), from 100 on the about form. */
	public static void openAt(int index) {
		if (instance == null) instance = new DialogForm();
		// Remembered so Back returns to it; anything that is not a GameView falls back to
		// Main.canvas.
		instance.previous = Main.display.getCurrent();
		Form form;
		if (index < 100) {
			form = new Form(Texts.getText(6, 2));
			// Fewer than nine text groups give an empty help form instead of an index error.
			String[] lines = Texts.texts.length > 8 ? Texts.texts[8] : new String[0];
			for (int i = 0; i < lines.length; i++) form.append(new StringItem(null, lines[i] + "\n"));
		} else {
			form = new Form(Texts.getText(6, 3));
			String[] keys = { "MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor" };
			for (int i = 0; i < keys.length; i++) {
				String value = Main.instance.getAppProperty(keys[i]);
				// Properties absent from the descriptor are left out rather than shown as null.
				if (value != null) form.append(new StringItem(null, value + "\n"));
			}
		}
		form.addCommand(CommandBar.menuCommand);
		form.setCommandListener(instance);
		Main.suppressMenu = true;
		Main.instance.showForm(form);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (previous instanceof GameView) Main.instance.showCanvas((GameView) previous);
		else Main.instance.showCanvas(Main.canvas);
		// Dropped so the form no longer holds the old screen after Back.
		previous = null;
		// The resume hook runs only while the play canvas is current and a screen is set.
		if (Main.canvas == Main.playCanvas && GameSession.screenManager != null
				&& GameSession.screenManager.currentScreen != null) {
			GameSession.screenManager.currentScreen.onResume();
		}
	}
}
