/*
 * Entry point that builds the launcher frame and queues a call to show it.
 */
package launcher2;

import javax.swing.SwingUtilities;

public class Launcher {

	public static final void main(String[] arguments) {
		LauncherFrame frame = new LauncherFrame();
		frame.setVisible(true);

		SwingUtilities.invokeLater(new ShowFrameRunnable(frame));
	}

}
