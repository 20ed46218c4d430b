/*
 * Runs DfliConv through Conv in a temporary folder: no arguments must print the bundled usage text
 * and exit with 0, and each bad argument list must exit with 1 and leave a matching message on
 * standard error.
 */
package dfli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CliTest
{
	@TempDir
	Path dir;

	@Test
	void noArgumentsPrintsHelpPage() throws Exception
	{
		Conv c = new Conv(dir).run();
		String usage = new String(Conv.class.getResourceAsStream("usage.txt").readAllBytes());
		assertEquals(0, c.exit);
		assertEquals(usage.replace("\n", System.lineSeparator()), c.out);
	}

	@Test
	void badArgumentsExitWithMessage() throws Exception
	{
		// Each row is the expected message followed by the arguments; missing.png is never created
		// in the folder.
		String[][] cases = {
			{"Unknown option: -foo", "-foo"},
			{"Unknown graphic mode: vga", "-grmode", "vga", "pic.png"},
			{"Unknown color search algorithm: fast", "-cs", "fast"},
			{"Unknown color fitting method: exact", "-cf", "exact"},
			{"No input file", "-grmode", "hires"},
			{"Error during loading missing.png", "-grmode", "hires", "-png", "missing.png"}};
		for(String[] cs : cases) {
			Conv c = new Conv(dir).run(Arrays.copyOfRange(cs, 1, cs.length));
			assertEquals(1, c.exit, cs[0]);
			assertTrue(c.err.contains(cs[0]), c.err);
		}
	}
}
