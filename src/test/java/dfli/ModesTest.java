package dfli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ModesTest
{
	static final int A = 0x25, B = 0x6b;//Palette indices of the picture's left and right halves

	@TempDir
	Path dir;

	@ParameterizedTest
	@CsvSource({
		"hires, 320, 200, 2048, 8000, 0",
		"hiresfli, 320, 200, 8192, 8000, 0",
		"mc, 320, 200, 2048, 8192, 2",
		"mcfli, 320, 200, 8192, 8192, 400",
		"mcifli, 320, 200, 16384, 16384, 800",
		"zoom4, 80, 50, 4096, 0, 0",
		"chessboard, 160, 100, 16384, 0, 0"})
	void convertsTwoColourPicture(String mode, int w, int h, int colLength, int bitmLength, int rastLength) throws Exception
	{
		int[] pal = Conv.palette();
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, pal[A], pal[B]);
		c.run("-grmode", mode, "-png", "-bin", "pic.png");
		assertEquals(0, c.exit, c.err);
		byte[] col = c.bytes("pic.png.col");
		byte[] bitm = bitmLength > 0 ? c.bytes("pic.png.bitm") : null;
		byte[] rast = rastLength > 0 ? c.bytes("pic.png.rast") : null;
		assertEquals(colLength, col.length);
		if(bitm != null) assertEquals(bitmLength, bitm.length);
		else assertFalse(Files.exists(dir.resolve("pic.png.bitm")));
		if(rast != null) assertEquals(rastLength, rast.length);
		else assertFalse(Files.exists(dir.resolve("pic.png.rast")));
		BufferedImage png = c.image("pic.png.png");
		assertEquals(w, png.getWidth());
		assertEquals(h, png.getHeight());
		Conv.assertHalves(png, pal[A], pal[B]);
		int xScale = mode.equals("mc") || mode.equals("mcfli") ? 2 : 1;//MC pixels are two PNG pixels wide
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				assertEquals(png.getRGB(x, y) & 0xffffff, pal[decode(mode, col, bitm, rast, x/xScale, y)], mode + " " + x + "," + y);
	}

	/**
	 * The palette index of pixel x, y in the BIN data, by the layout that the mode's method writes.
	 */
	static int decode(String mode, byte[] col, byte[] bitm, byte[] rast, int x, int y)
	{
		int frame = (y/2)%4*2048;//FLI: one frame per 2-row line pair
		switch(mode) {
			case "hires":
			case "hiresfli": {
				int cri = x/8 + (y/8)*40 + (mode.equals("hires") ? 0 : frame);
				boolean set = (bitm[x/8*8 + y/8*320 + y%8] & (0x80 >> x%8)) != 0;
				return set ? second(col, cri) : first(col, cri);
			}
			case "mc":
			case "mcfli": {
				int cri = x/4 + (y/8)*40 + (mode.equals("mc") ? 0 : frame);
				int r = mode.equals("mc") ? 0 : 2*y;
				int[] slots = {rast[r], second(col, cri), first(col, cri), rast[r+1]};
				return slots[(bitm[x/4*8 + y/8*320 + y%8] >> (6 - 2*(x%4))) & 3];
			}
			case "mcifli": {
				int page = (x%2)*8192;//Odd columns come from the second page
				int cri = x/8 + (y/8)*40 + frame + page;
				int[] slots = {rast[4*y + x%2], second(col, cri), first(col, cri), rast[4*y + 2 + x%2]};
				return slots[(bitm[x/8*8 + y/8*320 + y%8 + page] >> (6 - 2*((x&7)/2))) & 3];
			}
			case "zoom4":
				return nibbles(col, x/2 + 40*(y/2) + 2048*(y%2), x%2);
			default://chessboard
				return nibbles(col, x/4 + 40*(y/4) + 2048*(y%4 + 4*(x%2)), (x%4)/2);
		}
	}

	/**
	 * The colour whose luminance is the high nibble of the attribute byte and whose colour is the
	 * low nibble of the colour byte 1024 further on.
	 */
	static int first(byte[] col, int cri)
	{
		return (col[cri] & 0xf0) + (col[cri+1024] & 0x0f);
	}

	/**
	 * The colour whose luminance is the low nibble of the attribute byte and whose colour is the
	 * high nibble of the colour byte.
	 */
	static int second(byte[] col, int cri)
	{
		return (col[cri] & 0x0f)*16 + ((col[cri+1024] >> 4) & 0x0f);
	}

	/**
	 * Zoom4 and chessboard: half 0 has the luminance in the low nibble and the colour in the high
	 * nibble of the byte 1024 further on, half 1 the reverse.
	 */
	static int nibbles(byte[] col, int pos, int half)
	{
		return ((col[pos] >> 4*half) & 0x0f)*16 + ((col[pos+1024] >> (4 - 4*half)) & 0x0f);
	}
}
