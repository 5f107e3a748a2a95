/*
 * Stand-in for the starter program axstarter.jar, which is another program and not part of this
 * project. It prints its arguments and JVM options, then exits with the status that the first line
 * of axstarter-stub.plan in the working folder names (0 without one). That line may go on with
 * tab-separated NAME=CONTENT entries; each CONTENT is written as it is to the file NAME.
 */
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class AxStarterStub {

	public static void main(String[] args) throws Exception {
		System.out.println("args: " + Arrays.asList(args));
		System.out.println("jvm: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
		int status = 0;
		Path plan = Paths.get("axstarter-stub.plan");
		if (Files.isRegularFile(plan)) {
			List<String> lines = Files.readAllLines(plan, StandardCharsets.UTF_8);
			if (!lines.isEmpty()) {
				String[] items = lines.remove(0).split("\t");
				Files.write(plan, lines, StandardCharsets.UTF_8);
				status = Integer.parseInt(items[0].trim());
				for (int i = 1; i < items.length; i++) {
					int ix = items[i].indexOf('=');
					Files.write(Paths.get(items[i].substring(0, ix)), items[i].substring(ix + 1).getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		System.out.println("exit: " + status);
		System.exit(status);
	}
}
