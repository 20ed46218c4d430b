/*
 * Checks the PRG and P4S files that DfliConv writes for a 320x200 two-colour picture. A PRG must
 * be the hires.prg viewer resource followed by the .col and .bitm data of the same run. A P4S must
 * start with a little-endian header of tag, width, height and a mode byte, then hold deflated
 * chunks that chunks parses and inflates. Zoom4 and chessboard must be refused without writing a
 * file.
 */
package dfli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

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
		// The first two bytes give the load address 0x1001, little-endian.
		assertEquals(0x01, viewer[0]);
		assertEquals(0x10, viewer[1]);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(viewer);
		expected.write(c.bytes("pic.png.col"));
		expected.write(c.bytes("pic.png.bitm"));
		assertArrayEquals(expected.toByteArray(), c.bytes("pic.png.prg"));
	}

	@Test
	void p4sHasHeaderAndInflatableChunks() throws Exception
	{
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, 0x000000, 0xffffff);
		byte[] f = c.run("-grmode", "hires", "-p4s", "pic.png").bytes("pic.png.p4s");
		ByteBuffer header = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("P4S:", new String(f, 0, 4));
		assertEquals(320, header.getShort(4));
		assertEquals(200, header.getShort(6));
		// Hires gets mode byte 5; the next test checks the values for the other modes.
		assertEquals(5, f[8]);
		assertEquals(List.of("<ColoR>", "<BrighT>", "<PixeL>"), chunks(f));
	}

	@Test
	void p4sModeByteFollowsMode() throws Exception
	{
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, 0x000000, 0xffffff);
		String[] modes = {"hiresfli", "mc", "mcfli", "mcifli"};
		int[] bytes = {9, 6, 10, 18};
		for(int k = 0; k < modes.length; k++) {
			byte[] f = c.run("-grmode", modes[k], "-p4s", "-outprefix", modes[k], "pic.png").bytes(modes[k] + ".p4s");
			assertEquals(bytes[k], f[8], modes[k]);
			// Only mcifli adds the IFLI pixel chunk.
			assertEquals(modes[k].equals("mcifli"), chunks(f).contains("<IFLI_PixeL>"), modes[k]);
		}
	}

	@Test
	void p4sRefusesZoom4AndChessboard() throws Exception
	{
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, 0x000000, 0xffffff);
		for(String mode : new String[] {"zoom4", "chessboard"}) {
			c.run("-grmode", mode, "-p4s", "pic.png");
			assertTrue(c.err.contains(mode + " mode is not supported by PixelShop."), c.err);
			assertFalse(Files.exists(dir.resolve("pic.png.p4s")));
		}
	}

	/**
	 * Reads the chunks after the 11-byte header (size, ID, window count 0, deflated data), checks
	 * that each inflates to its size and returns their IDs.
	 */
	private static List<String> chunks(byte[] f) throws Exception
	{
		List<String> ids = new ArrayList<>();
		for(int pos = 11; pos < f.length; ) {
			int size = ByteBuffer.wrap(f, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int end = pos+4;
			while(f[end] != '>') end++;
			// The ID runs from pos+4 through end, so its length is end-pos-3: with pos 11 and
			// '<PixeL>' in bytes 15 to 21, that is 7.
			String id = new String(f, pos+4, end-pos-3);
			assertEquals(0, f[end+1], id);
			Inflater inf = new Inflater();
			inf.setInput(f, end+2, f.length-end-2);
			// The one spare byte makes a stream that inflates to more than size push n past size,
			// which fails the check.
			byte[] data = new byte[size+1];
			int n = 0;
			while(!inf.finished() && n < data.length) n += inf.inflate(data, n, data.length-n);
			assertEquals(size, n, id);
			// The bytes left over once the stream finishes are where the next chunk starts.
			pos = f.length - inf.getRemaining();
			ids.add(id);
		}
		return ids;
	}
}
