/*
 * Checks single options of DfliConv by running it through Conv on generated pictures and
 * inspecting the PNG previews it writes. Most pictures use palette entries A and B, so an exact
 * conversion shows only those two colours. The dither tests instead use colours between palette
 * entries and compare colour counts or cell means.
 */
package dfli;

import static dfli.ModesTest.A;
import static dfli.ModesTest.B;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionsTest
{
	@TempDir
	Path dir;

	@Test
	void bmpConvertsLikePng() throws Exception
	{
		int[] pal = Conv.palette();
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, pal[A], pal[B]);
		c.picture("pic.bmp", 320, 200, pal[A], pal[B]);
		c.run("-grmode", "hires", "-png", "pic.png");
		c.run("-grmode", "hires", "-png", "pic.bmp");
		assertEquals(0, c.exit, c.err);
		// A BMP and a PNG of the same pixels must give identical previews.
		assertArrayEquals(pixels(c.image("pic.png.png")), pixels(c.image("pic.bmp.png")));
	}

	@Test
	void paletteFileGivesPreviewColours() throws Exception
	{
		StringBuilder file = new StringBuilder("/ test palette\n");
		int[] pal = new int[128];
		for(int k = 0; k < 128; k++) {
			// Red 2k, green 255-2k and blue k give 128 distinct entries; entry 0x25 (37) is 74,
			// 181, 37.
			pal[k] = (2*k) << 16 | (255 - 2*k) << 8 | k;
			file.append(2*k + " " + (255 - 2*k) + " " + k + "\n");
		}
		Files.writeString(dir.resolve("test.pal"), file);
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, pal[A], pal[B]);
		c.run("-grmode", "zoom4", "-pal", "test.pal", "-png", "pic.png");
		Conv.assertHalves(c.image("pic.png.png"), pal[A], pal[B]);
	}

	@Test
	void heuristicNormalFittingWithCorrectionReproducesPicture() throws Exception
	{
		int[] pal = Conv.palette();
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, pal[A], pal[B]);
		c.run("-grmode", "hires", "-cs", "heur", "-cf", "normal", "-correct", "-png", "pic.png");
		Conv.assertHalves(c.image("pic.png.png"), pal[A], pal[B]);
	}

	@Test
	void noscaleConvertsTopLeftOnly() throws Exception
	{
		int[] pal = Conv.palette();
		Conv c = new Conv(dir);
		c.picture("pic.png", 640, 400, pal[A], pal[B]);
		c.run("-grmode", "hires", "-noscale", "-png", "pic.png");
		// Without scaling only the top-left 320x200 area is converted, and in a 640-wide picture
		// that is columns 0 to 319, all colour A.
		Conv.assertHalves(c.image("pic.png.png"), pal[A], pal[A]);
	}

	@Test
	void ditherMixesColoursOfPlainArea() throws Exception
	{
		int[] pal = Conv.palette();
		// Clearing each channel's lowest bit keeps the sum from carrying into the next channel:
		// red 0x41 and 0x43 become 0x40 and 0x42, which sum to 0x82 and halve to 0x41.
		int between = ((pal[0x31] & 0xfefefe) + (pal[0x41] & 0xfefefe)) >> 1;//Grey halfway between two luminances
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, between, between);
		c.run("-grmode", "zoom4", "-dither", "none", "-png", "-outprefix", "none", "pic.png");
		c.run("-grmode", "zoom4", "-dither", "fs", "-png", "-outprefix", "fs", "pic.png");
		// Undithered, a plain area maps to a single colour; dithered, the leftover error must
		// bring in at least one more.
		assertEquals(1, colours(c.image("none.png")));
		assertTrue(colours(c.image("fs.png")) > 1);
	}

	@Test
	void mcDitherKeepsMeanColourOfCells() throws Exception
	{
		BufferedImage in = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < 200; y++)
			for(int x = 0; x < 320; x++) in.setRGB(x, y, (x*255/319) << 16 | (y*255/199) << 8 | 128);
		ImageIO.write(in, "png", dir.resolve("grad.png").toFile());
		Conv c = new Conv(dir).run("-grmode", "mc", "-dither", "fs", "-png", "grad.png");
		BufferedImage out = c.image("grad.png.png");
		// Mean over the 8x8 cells of the RGB distance between their mean colours: about 27 when each
		// cell's error is spread once while the colours are searched, about 31 when it is spread twice.
		double error = 0;
		for(int cy = 0; cy < 200; cy += 8)
			for(int cx = 0; cx < 320; cx += 8)
				for(int shift = 0; shift < 24; shift += 8) {
					int sum = 0;
					for(int y = cy; y < cy+8; y++)
						for(int x = cx; x < cx+8; x++) sum += (in.getRGB(x, y) >> shift & 0xff) - (out.getRGB(x, y) >> shift & 0xff);
					// This is the absolute mean difference of one channel over a cell. Below,
					// error/1000 averages the three-channel sum over the 40x25 cells, and 29 lies
					// between the two figures above.
					error += Math.abs(sum)/64.0;
				}
		assertTrue(error/1000 < 29, "" + error/1000);
	}

	@Test
	void outprefixNamesOutputs() throws Exception
	{
		Conv c = new Conv(dir);
		c.picture("pic.png", 320, 200, 0, 0);
		c.run("-grmode", "zoom4", "-outprefix", "out", "pic.png");
		assertTrue(Files.exists(dir.resolve("out.prg")));
		// The prefix replaces the input name, so no pic.png.prg is written; without it the PRG
		// takes the input's name with .prg added.
		assertFalse(Files.exists(dir.resolve("pic.png.prg")));
		c.run("-grmode", "zoom4", "pic.png");
		assertTrue(Files.exists(dir.resolve("pic.png.prg")));
	}

	private static int[] pixels(BufferedImage img)
	{
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	private static int colours(BufferedImage img)
	{
		Set<Integer> set = new HashSet<>();
		for(int p : pixels(img)) set.add(p);
		// Counts the distinct ARGB values.
		return set.size();
	}
}
