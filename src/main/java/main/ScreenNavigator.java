/*
 * Tracks the screen on display and a stack of earlier ones. show pushes the current screen before
 * switching, unless asked for the same object, and back pops and redisplays the last one, doing
 * nothing when the stack is empty.
 */
package main;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScreenNavigator {
	private Displayable current;
	private Display display;
	private Stack history;
	
	public ScreenNavigator(Display display) {
		if (display == null) {
			throw new IllegalArgumentException("Display can not be null.");
		}
		this.display = display;
		history = new Stack();
	}
	
	public final void show(Displayable screen) {
		if (current == screen) {
			return;
		}
		if (current != null) {
			history.push(current);
		}
		current = screen;
		display.setCurrent(current);
	}
	
	public final void back() {
		if (history.size() > 0) {
			current = (Displayable)history.pop();
			display.setCurrent(current);
		}
	}
}
