/*
 * Downloads the client jar from LauncherFrame.jarUrl into a ".part" file in the home directory and
 * updates the shared static progress bar after each chunk. After the loop it renames the file to
 * the jar name. Whether or not the download worked, it then calls LauncherFrame.launchJar, which
 * starts the jar and exits this JVM.
 */
package launcher2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

class DownloadThread extends Thread {

	final LauncherFrame frame;

	DownloadThread(LauncherFrame frame) {
		this.frame = frame;
	}

	public final void run() {
		OutputStream outStream = null;
		URLConnection uConn = null;
		InputStream is = null;

		try {
			uConn = LauncherFrame.jarUrl.openConnection();
			is = uConn.getInputStream();
			File part = new File(LauncherFrame.getHomeDir() + LauncherFrame.getJarName() + ".part");
			outStream = new BufferedOutputStream(
					new FileOutputStream(part));
			byte[] buffer = new byte[1024];
			int bytesRead;
			long totalBytes = 0;

			int fileSize = uConn.getContentLength();

			while ((bytesRead = is.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
				totalBytes += bytesRead;
				// Percent is bytes so far over the reported length, e.g. 512000 of 1024000 gives
				// 0.5 * 100 = 50.
				int percentComplete = (int) (((double) totalBytes / fileSize) * 100);

				LauncherFrame.getProgressBar().setValue(percentComplete);
				LauncherFrame.getProgressBar()
						.setString(
								(percentComplete < 99) ? "Downloading "
										+ LauncherFrame.getAppName() + " - "
										+ percentComplete + "%" : "Complete");
			}
			outStream.close();
			// getContentLength returns -1 when the length is unknown. In that case, or when every
			// byte arrived, the part file replaces the jar; otherwise the old jar stays as it was.
			if (fileSize < 0 || totalBytes == fileSize) {
				Files.move(part.toPath(), part.toPath().resolveSibling(LauncherFrame.getJarName()),
						StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				if (is != null) {
					is.close();
				}
				if (outStream != null) {
					outStream.close();
				}

				// Runs after success or failure alike, so launch follows a one-second pause either
				// way.
				Thread.sleep(1000);
				LauncherFrame.launchJar();
			} catch (IOException | InterruptedException e) {
			}
		}
	}
}
