package dfli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Runs DfliConv as a separate process in a folder, because main ends with System.exit.
 */
class Conv
{
	final Path dir;
	int exit;
	String out, err;

	Conv(Path dir)
	{
		this.dir = dir;
	}

	Conv run(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "dfli.DfliConv"));
		cmd.addAll(List.of(args));
		File errFile = dir.resolve("stderr.txt").toFile();
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(errFile).start();
		out = new String(p.getInputStream().readAllBytes());
		exit = p.waitFor();
		err = Files.readString(errFile.toPath());
		return this;
	}

	byte[] bytes(String name) throws Exception
	{
		return Files.readAllBytes(dir.resolve(name));
	}

	BufferedImage image(String name) throws Exception
	{
		return ImageIO.read(dir.resolve(name).toFile());
	}

	/**
	 * Writes a picture whose left half is colour a and right half colour b (RGB).
	 */
	void picture(String name, int w, int h, int a, int b) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++) img.setRGB(x, y, x < w/2 ? a : b);
		ImageIO.write(img, name.substring(name.lastIndexOf('.')+1), dir.resolve(name).toFile());
	}

	/**
	 * The 128 RGB values of dfli/plus4.pal, the palette the program reads by default.
	 */
	static int[] palette() throws Exception
	{
		StreamTokenizer st = new StreamTokenizer(new InputStreamReader(Conv.class.getResourceAsStream("plus4.pal")));
		int[] rgb = new int[128];
		for(int k = 0; k < 384; k++) {
			while(st.nextToken() != StreamTokenizer.TT_NUMBER);
			rgb[k/3] = rgb[k/3] << 8 | (int)st.nval;
		}
		return rgb;
	}

	/**
	 * Every pixel of the left half is colour left and every pixel of the right half colour right.
	 */
	static void assertHalves(BufferedImage img, int left, int right)
	{
		for(int y = 0; y < img.getHeight(); y++)
			for(int x = 0; x < img.getWidth(); x++)
				assertEquals(x < img.getWidth()/2 ? left : right, img.getRGB(x, y) & 0xffffff, x + "," + y);
	}
}
