/*
 * Builds a DancePadScreen on the first start, makes it the current display, and clears the display
 * before reporting shutdown on exit.
 */
package game;

import game.screens.DancePadScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public DancePadScreen screen;


    protected void destroyApp(boolean unconditional) {
        Display display = Display.getDisplay(this);
        display.setCurrent(null);
    }

    protected void pauseApp() {
    }

    protected void startApp() {
		// A resume after pauseApp finds screen already set and keeps the same screen.
		if (screen == null){
			createScreen();
		}
	}

	public void createScreen(){
		screen = new DancePadScreen(this);
        setScreen(screen);
	}

    public void exit(){
	    screen = null;
	    System.gc();
    	// Clearing the display must come before notifyDestroyed.
    	destroyApp(false);
	    notifyDestroyed();
	}

	public void setScreen(Displayable next){
    	Display display = Display.getDisplay(this);
    	display.setCurrent(next);
	}
	

}
