// Stand-in for the client that the launcher downloads and starts (dclient.jar): it only records that it started,
// as a line appended to dclient.log beside its own jar, then exits.
import java.io.File;
import java.io.FileWriter;

public class Client {

	public static void main(String[] arguments) throws Exception {
		File jar = new File(Client.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (FileWriter log = new FileWriter(new File(jar.getParentFile(), "dclient.log"), true)) {
			log.write("started\n");
		}
	}
}
