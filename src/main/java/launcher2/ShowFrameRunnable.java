/*
 * Task that makes the launcher frame visible when Launcher queues it with invokeLater.
 */
package launcher2;

class ShowFrameRunnable implements Runnable {
	private final LauncherFrame frame;

	ShowFrameRunnable(LauncherFrame frame) {
		this.frame = frame;
	}

	public final void run() {
		frame.setVisible(true);
	}
}
