/*
 * Shows an undecorated splash window with a progress bar and decides whether to download the
 * client jar. If a local jar exists and the server's Last-Modified is not newer, or the user
 * declines the update, it launches the local jar; otherwise it starts a DownloadThread. Static
 * fields hold the paths, names and progress bar that DownloadThread reads through the
 * package-level getters.
 */
package launcher2;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class LauncherFrame extends JFrame {

	/**
	 * The "updates.url" system property overrides the base; the jar and image URLs below are built
	 * from it.
	 */
	private static String updatesUrl = System.getProperty("updates.url", "https://updates.example");
	private static String jarUrlText = updatesUrl + "/client/dclient.jar";
	private static String jarName = "dclient.jar";
	private static String appName = "Northvale";
	private static String imageUrl = updatesUrl + "/images/splash.png";

	/**
	 * The trailing slash lets homeDir + jarName form a full file path.
	 */
	private static String homeDir = System.getProperty("user.home") + "/";

	public static URL jarUrl;

	private JLabel imageLabel;
	private ImageIcon splashImage;
	private static JProgressBar progressBar;

	Thread t = null;

	public LauncherFrame() {
		super("Splash");
		File jarFile = new File(homeDir + jarName);

		try {
			jarUrl = new URL(jarUrlText);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		setSize(543, 391);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null);
		setUndecorated(true);

		try {
			splashImage = new ImageIcon(new URL(imageUrl));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		imageLabel = new JLabel(splashImage);
		add(imageLabel);

		// With no layout manager, setBounds places the parts: the 404x20 bar at (70,320) sits over
		// the bottom of the 543x391 image.
		setLayout(null);

		progressBar = new JProgressBar();

		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setStringPainted(true);

		progressBar.setForeground(Color.LIGHT_GRAY);

		imageLabel.setBounds(0, 0, 543, 391);
		add(progressBar);
		progressBar.setPreferredSize(new Dimension(310, 30));
		progressBar.setBounds(70, 320, 404, 20);

		try {

			if (jarFile.exists()) {
				URLConnection conn = jarUrl.openConnection();
				conn.connect();

				long lastModifiedJar = conn.getLastModified();
				long lastModifiedCurrent = jarFile.lastModified();

				// getLastModified returns 0 when the server sends no date, and 0 is never newer
				// than the local file's time, so the existing jar is launched.
				if (lastModifiedJar <= lastModifiedCurrent) {
					this.setVisible(true);
					// Keeps the splash on screen for three seconds before launching; this runs
					// inside the constructor.
					Thread.sleep(3000);
					launchJar();
					return;
				} else if (confirmUpdate()) {
					//Allow update to take place
				} else {
					launchJar();
					return;
				}
			}

		} catch (Exception e) {
			// Any failure during the check, such as no connection, falls through to starting the
			// download.
			e.printStackTrace();
		}

		new DownloadThread(this).start();

	}

	public final boolean confirmUpdate() {
		this.setVisible(true);

		// Only OK gives true; Cancel or closing the dialog gives false.
		int response = JOptionPane.showConfirmDialog(null, "An update is available. Do you wish to download?",
				"Update Available", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);

		if (response == JOptionPane.OK_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	public static final void launchJar() {
		try {
			// Starts the jar with "java" from the PATH, waits a second, then exits; if exec
			// throws, the exception is printed and the launcher keeps running.
			Runtime.getRuntime().exec(new String[] { "java", "-jar", homeDir + jarName });
			Thread.sleep(1000);
			System.exit(0);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}

	}

	static final String getHomeDir() {
		return homeDir;
	}

	static final String getJarName() {
		return jarName;
	}

	static final JProgressBar getProgressBar() {
		return progressBar;
	}

	static final String getAppName() {
		return appName;
	}
}
