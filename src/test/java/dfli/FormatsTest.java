package dfli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatsTest
{
	@TempDir
	Path dir;

	@Test
	void prgIsViewerFollowedByData() throws Exception
	{
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, 0x000000, 0xffffff);
		c.run("-grmode", "hires", "-prg", "-bin", "pic.png");
		byte[] viewer = Conv.class.getResourceAsStream("hires.prg").readAllBytes();
		assertEquals(2049, viewer.length);
		assertEquals(0x01, viewer[0]);
		assertEquals(0x10, viewer[1]);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(viewer);
		expected.write(c.bytes("pic.png.col"));
		expected.write(c.bytes("pic.png.bitm"));
		assertArrayEquals(expected.toByteArray(), c.bytes("pic.png.prg"));
	}
}
