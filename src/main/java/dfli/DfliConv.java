/*
 * Converts a raster image into bitmap, colour-memory and colour-register data for one of seven
 * paletted graphic modes, and saves it as raw binaries, a PNG preview, a chunked P4S file or a PRG
 * file built from a bundled per-mode loader. main parses the options, loads a 128-entry palette,
 * then scales and grabs the source pixels. It then runs one mode converter, which fills the static
 * colorRams, bitmaps and raster arrays (and image when a PNG is wanted) that the save methods read
 * afterwards. Each converter copies the pixels into a padded RGB row buffer, chooses colours by
 * minimising summed colour distance, and encodes the result while Floyd-Steinberg error diffusion
 * runs in that same buffer. All state is static and the scratch arrays are shared between methods,
 * so only one conversion can be in progress at a time.
 */
package dfli;

import com.keypoint.PngEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import javax.swing.ImageIcon;

import osbaldeston.image.BMP;

public class DfliConv
{
	/* Variables */
	private static int METRIC = 1;//0 - manhattan (abs(r1-r2)+abs(g1-g2)+abs(b1-b2)) : 1 - euclides

	/**
	 * Filled by loadPalette, which main calls before any converter. palPower is r+g+b of each
	 * entry and is used only to order colour pairs so that the dimmer colour comes first.
	 */
	private static int[] paletteR, paletteG, paletteB, palPower;//Plus 4 palette
	private static Color[] palette;
	
	/* Options stuff */
	private static int DEFAULT = -1;
	
	/**
	 * Read only by hiresConv, to choose between findBestColorBF and findBestColorHeuristic.
	 */
	private static int CSMETHOD_BF = 0;//Brute force
	private static int CSMETHOD_HEUR = 1;//Heuristic
	private static int csMethod = DEFAULT;
	
	/**
	 * Selects getBlockError or getBlockErrorWithShades inside both pair searches. mciFliConv
	 * always forces the shades variant.
	 */
	private static int CFMETHOD_NORMAL = 0;//Normal color fitting (Plus 4 palette only)
	private static int CFMETHOD_SHADES = 1;//With shades for increase color gamut
	private static int cfMethod = DEFAULT;
	
	private static int DITHER_NONE = 0;
	private static int DITHER_FS = 1;//Floyd-Steinberg dithering
	/**
	 * Equals 9, so every per-pixel test for DITHER_FS fails. With pre-dithering, predither
	 * quantises the image once and the later passes add no further error diffusion.
	 */
	private static int DITHER_PRE_FS = 8+DITHER_FS;//Pre Floyd-Steinberg dithering (only color at current location)
	/**
	 * Set by -correct. Only hiresConv calls correct(), which snaps each block to blends of its
	 * chosen pair before the bits are decided.
	 */
	private static boolean correct = false;
	/**
	 * Weight on the distance between the two candidate colours, which getBlockErrorWithShades adds
	 * to a block's error. With 0.25, a pair 100 apart starts with a penalty of 25.
	 */
	private static double ncfact = 0.25;//Value to normalize color fitting distance with

	/**
	 * Must be known before conversion, because each converter creates image only when this is
	 * true, and drawPixel writes into it.
	 */
	private static boolean pngSave = false;
	private static int dither = DEFAULT;
	
	/* Picture variables */
	private static int MAXITER = 1;//Number of iterations in MC, MCFLI and MCIFLI modes
	/**
	 * Usable palette indices: 0, plus every index below 128 whose low nibble is non-zero, giving 1
	 * + 8*15 = 121 entries in ascending order. Every colour search iterates over this table
	 * instead of over 0..127.
	 */
	private static int[] palIndex = new int[121];
	static {
		int i = 0;
		for(int k = 0; k < 128; k++)
			if(k == 0 || k%16 > 0) palIndex[i++] = k;
	}

   /**
    * Outputs of the conversion. A mode that leaves one of them null has it skipped by every saver.
    */
   private static byte[] colorRams, bitmaps, raster;
	private static Image image;
	/**
	 * Bit masks for pixel columns 0..7 of a bitmap byte, most significant bit first.
	 */
	private static int[] bits = new int[] { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    /**
     * Mode codes for convertDLine: MC processes eight lines per call, and the two FLI codes
     * process two lines per call.
     */
    private static int MODE_MCIFLI = 0x00;//MCIFLI - Multi Color Interlaced FLI
    private static int MODE_MCFLI = 0x01;//MCFLI - Multi Color FLI
    private static int MODE_MC = 0x02;//MC - Multi Color

	/* Temporary buffers, etc. */
	private static Random rand = new Random(System.currentTimeMillis());
	/**
	 * Scratch cell colours shared by findBestColorsMCFLI (the first two) and findBestColorsMCI
	 * (all four). Each call refills them before use.
	 */
	private static int[] wcolor01 = new int[40], wcolor02 = new int[40], wcolor11 = new int[40], wcolor12 = new int[40];
	/**
	 * Scratch register candidates: MC uses index 0, MCFLI indices 0-1 and MCI indices 0-3.
	 * findBestColorsMCI also uses wff15 as the output of its seeding pair search.
	 */
	private static int[] wff15 = new int[4], wff16 = new int[4];
	/**
	 * Nine blends of a colour pair, rebuilt by every getBlockErrorWithShades call.
	 */
	private static int[] shadeR = new int[9], shadeG = new int[9], shadeB = new int[9];
	/**
	 * Holds up to eight block rows of ten pixels (8 plus one padding pixel on each side) at three
	 * ints per pixel: 3*10*8 = 240.
	 */
	private static int[] workbuff = new int[240];
	/**
	 * dist indexes this table with a sum of squared channel differences, so every channel value
	 * passed to dist must lie in 0..255.
	 */
	private static int[] sqrt = new int[195076];//sqr(255)+sqr(255)+sqr(255)+1
	static {//Create lookup table
		// Each entry is the floor of the square root, for example sqrt[50] is 7.
		for(int k = 0; k < sqrt.length; k++) sqrt[k] = (int)Math.sqrt(k);
	}
   
	/**
	 * Options are parsed, the palette is loaded, one mode is converted and the results are saved,
	 * after which the JVM exits with status 0. Each reported error exits with status 1 instead.
	 */
	public static void main(String[] args) throws IOException
	{
		/* Parameters */
		String inFile = null;//Name (filename) of source file
		String palFile = null;//Name (filename) of palette file (PAL)
		String outPrefix = null;//Prefix of output file
		String grMode = "";//Graphic mode
		boolean scale = true;
		boolean binSave = false;
		boolean prgSave = false;
		boolean p4sSave = false;
		
		/* Arguments processing */
		if(args.length == 0) printHelpPage();
		// Arguments are scanned left to right. An option that takes a value consumes the following
		// argument by advancing k, and the first argument not starting with a dash becomes the
		// input file; any later such arguments are ignored.
		for(int k = 0; k < args.length; k++)
			if(args[k].startsWith("-")) {//Command
				if(args[k].equals("-help")) printHelpPage();
				else if(args[k].equals("-pal")) palFile = args[++k];
				else if(args[k].equals("-grmode")) grMode = args[++k].toLowerCase();
				else if(args[k].equals("-colorsearch") || args[k].equals("-cs")) {
					String m = args[++k];
					if(m.equals("bf"))
						csMethod = CSMETHOD_BF;
					else if(m.equals("heur"))
						csMethod = CSMETHOD_HEUR;
					else {
						System.err.println("Unknown color search algorithm: " + m);
						System.exit(1);
					}
				} else if(args[k].equals("-colorfitting") || args[k].equals("-cf")) {
					String m = args[++k];
					if(m.startsWith("n"))
						cfMethod = CFMETHOD_NORMAL;
					else if(m.startsWith("s"))
						cfMethod = CFMETHOD_SHADES;
					else {
						System.err.println("Unknown color fitting method: " + m);
						System.exit(1);
					}
				} else if(args[k].equals("-correct"))
					correct = true;
				else if(args[k].equals("-dither")) {
					// Values starting with y, or exactly fs, select in-pass dithering. Values
					// starting with pre select pre-dithering, and anything else turns dithering
					// off.
					String p = args[++k].toLowerCase();
					if(p.startsWith("y") || p.equals("fs"))
						dither = DITHER_FS;
					else if(p.startsWith("pre"))
						dither = DITHER_PRE_FS;
					else dither = DITHER_NONE;
				} else if(args[k].equals("-noscale"))
					scale = false;
				else if(args[k].equals("-png"))
					pngSave = true;
				else if(args[k].equals("-prg"))
					prgSave = true;
				else if(args[k].equals("-p4s"))
					p4sSave = true;
				else if(args[k].equals("-bin"))
					binSave = true;
				else if(args[k].equals("-ncfact"))
					ncfact = Double.parseDouble(args[++k]);
				else if(args[k].equals("-outprefix"))
					outPrefix = args[++k];
				else {
					System.err.println("Unknown option: " + args[k]);
					System.exit(1);
				}
			} else {//Input filename
				if(inFile == null)
					inFile = args[k];
			}
		if(inFile == null) {
			System.err.println("No input file");
			System.exit(1);
		}
		
		// Without -outprefix, output names extend the full input name; for example pic.png gives
		// pic.png.prg.
		if(outPrefix == null) outPrefix = inFile;
		
		// Must run before every converter, since they all read the palette arrays.
		loadPalette(palFile);
		
		// The name is normalised to chessboard because savePrg and saveP4S act on grMode, and
		// savePrg loads the resource named after it.
		if(grMode.startsWith("ch")) {//Chessboard mode
			grMode = "chessboard";
			Image img = loadImage(inFile);
			if(scale) img = img.getScaledInstance(160,  100, Image.SCALE_SMOOTH);//Scale to chessboard bounds (160x100)
			int[] dat = decodeImage(img, 160, 100);
			/* Initialize settings */
			if(dither == DEFAULT) dither = DITHER_FS;
			chessboardConv(dat);
		} else if(grMode.equals("zoom4")) {//Zoom 4 mode
			Image img = loadImage(inFile);
			if(scale) img = img.getScaledInstance(80,  50, Image.SCALE_SMOOTH);//Scale to half of screen (80x50)
			int[] dat = decodeImage(img, 80, 50);
			/* Initialize settings */
			if(dither == DEFAULT) dither = DITHER_FS;
			zoom4Conv(dat);
		} else if(grMode.equals("hires")) {//Normal HiRes mode
			Image img = loadImage(inFile);
			if(scale) img = img.getScaledInstance(320, 200, Image.SCALE_SMOOTH);//Scale to bounds of screen (320x200)
			int[] dat = decodeImage(img, 320, 200);
			/* Initialize settings */
			if(csMethod == DEFAULT) csMethod = CSMETHOD_BF;
			if(cfMethod == DEFAULT) cfMethod = CFMETHOD_SHADES;
			if(dither == DEFAULT) dither = DITHER_FS;
			hiresConv(dat, false);
		} else if(grMode.equals("hiresfli")) {//HiRes FLI mode
			Image img = loadImage(inFile);
			if(scale) img = img.getScaledInstance(320, 200, Image.SCALE_SMOOTH);//Scale to bounds of screen (320x200)
			int[] dat = decodeImage(img, 320, 200);
			/* Initialize settings */
			if(csMethod == DEFAULT) csMethod = CSMETHOD_BF;
			if(cfMethod == DEFAULT) cfMethod = CFMETHOD_SHADES;
			if(dither == DEFAULT) dither = DITHER_FS;
			hiresConv(dat, true);
		} else if(grMode.equals("mc")) {//Normal MC mode
			Image img = loadImage(inFile);
			// With -noscale the width is still halved, because these modes have half the
			// horizontal resolution. decodeImage then grabs a fixed 160x200 area.
			if(scale) img = img.getScaledInstance(160,  200, Image.SCALE_SMOOTH);//Scale to MC bounds (160x200)
			else img = img.getScaledInstance(img.getWidth(null)/2, img.getHeight(null), Image.SCALE_SMOOTH);
			int[] dat = decodeImage(img, 160, 200);
			/* Initialize settings */
			if(csMethod == DEFAULT) csMethod = CSMETHOD_BF;
			if(cfMethod == DEFAULT) cfMethod = CFMETHOD_NORMAL;
			if(dither == DEFAULT) dither = DITHER_FS;
			mcConv(dat);
		} else if(grMode.equals("mcfli")) {//Normal MCFLI mode
			Image img = loadImage(inFile);
			if(scale) img = img.getScaledInstance(160,  200, Image.SCALE_SMOOTH);//Scale to MCFLI bounds (160x200)
			else img = img.getScaledInstance(img.getWidth(null)/2, img.getHeight(null), Image.SCALE_SMOOTH);
			int[] dat = decodeImage(img, 160, 200);
			/* Initialize settings */
			if(csMethod == DEFAULT) csMethod = CSMETHOD_BF;
			if(cfMethod == DEFAULT) cfMethod = CFMETHOD_NORMAL;
			if(dither == DEFAULT) dither = DITHER_PRE_FS;
			mcFliConv(dat);
		} else if(grMode.equals("mcifli")) {//MCIFLI mode
			Image img = loadImage(inFile);
			if(scale) img = img.getScaledInstance(320, 200, Image.SCALE_SMOOTH);//Scale to bounds of screen (320x200)
			int[] dat = decodeImage(img, 320, 200);
			/* Initialize settings */
			cfMethod = CFMETHOD_SHADES;//Normal color fitting not supported in MCIFLI mode
			// mciFliConv seeds its search with findBestColorHeuristic directly, so csMethod needs
			// no default here.
			if(dither == DEFAULT) dither = DITHER_PRE_FS;
			mciFliConv(dat);
		} else {
			System.err.println("Unknown graphic mode: " + grMode);
			System.exit(1);
		}
		
		if(!binSave && !pngSave && !prgSave && !p4sSave) prgSave = true;//If no format selected, then use PRG as default
		if(binSave) {//Save BIN output
			if(colorRams != null) saveFile(colorRams, outPrefix + ".col");
			if(bitmaps != null) saveFile(bitmaps, outPrefix + ".bitm");
			if(raster != null) saveFile(raster, outPrefix + ".rast");
		}
		// image is non-null here because the converter created it when pngSave was already set.
		if(pngSave)
			saveFile(new PngEncoder(image, false, 0, 9).pngEncode(), outPrefix + ".png");
		// saveP4S itself reports and skips the chessboard and zoom4 modes.
		if(p4sSave) {//Save PixelShop P4S
			System.out.println("Saving " + outPrefix + ".p4s" + " ...");
			saveP4S(outPrefix + ".p4s", grMode);
		}
		if(prgSave) {//Save PRG output
			System.out.println("Saving " + outPrefix + ".prg" + " ...");
			savePrg(outPrefix + ".prg", grMode);
		}
		
		System.out.println("Done!");//End of program
		System.exit(0);
	}
	
	/**
	 * Runs only for pre-dithering. It replaces each pixel, in row-major order, with its nearest
	 * usable palette colour and spreads the error to unvisited neighbours with weights 7, 3, 5 and
	 * 1 out of 16. The later cell search therefore sees a picture made only of palette colours.
	 */
	private static void predither(int[][] buffer)
	{
		if(dither != DITHER_PRE_FS) return;
		
		// The buffer has one spare row and one padding pixel on each side, so these recover the
		// real size; for example, 201 rows of 3*(160+2) ints give 200 rows by 160 columns.
		int height = buffer.length-1;
		int width = buffer[0].length/3-2;
		
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++) {
				/* Get current location */
				int j = 3*x+3;
				int r = buffer[y][j+0], g = buffer[y][j+1], b = buffer[y][j+2];
				/* Find best color */
				int bc = 0;
				int be = Integer.MAX_VALUE;
				for(int k = 0; k < palIndex.length; k++) {
					int i = palIndex[k];
					int e = dist(r, g, b, paletteR[i], paletteG[i], paletteB[i]);
					if(e < be) {be = e; bc = i;}
				}
				/* Replace color */
				buffer[y][j+0] = paletteR[bc]; buffer[y][j+1] = paletteG[bc]; buffer[y][j+2] = paletteB[bc];
				/* Compute error and propagate */
				int dr = r-paletteR[bc], dg = g-paletteG[bc], db = b-paletteB[bc];
				// Integer division truncates toward zero. An error of 20 sends 8, 3, 6 and 1 to
				// the four neighbours, while an error of 2 sends nothing.
				int norm = 16;//7+3+5+1
				buffer[y][j+3] = fit(buffer[y][j+3]+(dr*7)/norm); buffer[y][j+4] = fit(buffer[y][j+4]+(dg*7)/norm); buffer[y][j+5] = fit(buffer[y][j+5]+(db*7)/norm);
				buffer[y+1][j-3] = fit(buffer[y+1][j-3]+(dr*3)/norm); buffer[y+1][j-2] = fit(buffer[y+1][j-2]+(dg*3)/norm); buffer[y+1][j-1] = fit(buffer[y+1][j-1]+(db*3)/norm);
				buffer[y+1][j+0] = fit(buffer[y+1][j+0]+(dr*5)/norm); buffer[y+1][j+1] = fit(buffer[y+1][j+1]+(dg*5)/norm); buffer[y+1][j+2] = fit(buffer[y+1][j+2]+(db*5)/norm);
				buffer[y+1][j+3] = fit(buffer[y+1][j+3]+(dr)/norm); buffer[y+1][j+4] = fit(buffer[y+1][j+4]+(dg)/norm); buffer[y+1][j+5] = fit(buffer[y+1][j+5]+(db)/norm);
			}
	}
	
	/**
	 * Prints the bundled usage text and exits, so nothing after -help, or after an empty argument
	 * list, runs.
	 */
	private static void printHelpPage() throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(getResourceAsStream("usage.txt")));
		String line;
		while((line = in.readLine()) != null) System.out.println(line);
		System.exit(0);
	}
	
	/**
	 * The PRG is the mode's bundled loader resource, copied byte by byte, followed by whichever of
	 * colorRams, bitmaps and raster exist, in that fixed order.
	 */
	private static void savePrg(String file, String grmode) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		InputStream prgIn = getResourceAsStream(grmode + ".prg");
		int b;
		while((b = prgIn.read()) >= 0) out.write(b);
		if(colorRams != null) out.write(colorRams);
		if(bitmaps != null) out.write(bitmaps);
		if(raster != null) out.write(raster);
		out.close();
	}
	
	/**
	 * Writes a header followed by chunks. Each chunk is a 32-bit little-endian uncompressed size,
	 * an ASCII ID, a zero window count and a separate deflate stream. Every data row is followed
	 * by zero padding, labelled as an empty second window.
	 */
	private static void saveP4S(String filename, String grmode) throws IOException
	{
		if(grmode.startsWith("ch") || grmode.equals("zoom4")) {
			System.err.println(grmode + " mode is not supported by PixelShop.");
			return;
		}
		
		// Zero block long enough for the largest padding write, which is 1000 bytes.
		byte[] zero = new byte[1024];
		
		FileOutputStream out = new FileOutputStream(filename);
		
		/* Write header stuff */
		out.write("P4S:".getBytes());
		writeWord(out, 320);//Width
		writeWord(out, 200);//Height
		// Mode byte examples: hires 1+4 = 5, hiresfli 1+8 = 9, mc 2+4 = 6, mcfli 2+8 = 10, mcifli 2+16 = 18.
		int mode = 0;
		if(grmode.startsWith("hires")) mode++;
		if(grmode.startsWith("mc")) mode += 2;
		if(grmode.startsWith("mci")) mode += 16;
		else if(grmode.endsWith("fli")) mode += 8;
		else mode += 4;
		out.write(mode);//Mode of image
		// Only plain MC has a single register pair, stored in raster[0] and raster[1]; every other
		// mode writes two zeros.
		if(grmode.equals("mc")) {
			out.write(raster[0]);
			out.write(raster[1]);
		} else {
			out.write(0);
			out.write(0);
		}
		
		/* Write color RAMs */
		writeDWord(out, 3000);//Size
		out.write("<ColoR>".getBytes());//ID
		out.write(0);//Window count
		// The declared size 3000 is the uncompressed length: 25 rows of 40 data bytes plus 80
		// padding bytes. finish() ends the deflate stream without closing out, so the next chunk
		// follows directly.
		DeflaterOutputStream zout = new DeflaterOutputStream(out);
		for(int k = 0; k < 25; k++) {
			// Reads bank 0 from offset 1024 on, where the converters pack the colours' low
			// nibbles.
			zout.write(colorRams, 1024+k*40, 40);//Color RAM
			zout.write(zero, 0, 2*40);//Window 2 (empty)
		}
		zout.finish();
		
		/* Write brightness */
		writeDWord(out, 3000);//Size
		out.write("<BrighT>".getBytes());//ID
		out.write(0);//Window count
		zout = new DeflaterOutputStream(out);
		for(int k = 0; k < 25; k++) {
			// Reads bank 0's first 1000 bytes, where the converters pack the colours' high
			// nibbles.
			zout.write(colorRams, k*40, 40);//Brightness
			zout.write(zero, 0, 2*40);//Window 2 (empty)
		}
		zout.finish();
		
		/* Write pixels info */
		writeDWord(out, 192000);//Size
		out.write("<PixeL>".getBytes());//ID
		out.write(0);//Window count
		// The size 192000 is 200 rows of 320 one-byte pixels plus 640 padding bytes.
		zout = new DeflaterOutputStream(out);
		// HiRes writes 1 for a clear bitmap bit, which selects the dimmer first colour of the
		// pair, and 0 for a set bit. The MC branch writes the raw bit, so each multicolour pixel
		// appears as its two bits in two adjacent bytes.
		if(grmode.startsWith("hires")) {//Normal and HiRes FLI
			for(int y = 0; y < 200; y++) {
				for(int x = 0; x < 320; x++)//Pixel
					zout.write((bitmaps[(y/8)*320+(y%8)+(x/8)*8]&bits[x&7]) == 0 ? 1 : 0);
				zout.write(zero, 0, 640);//Window 2 (empty)
			}
		} else {//MC and MCFLI
			for(int y = 0; y < 200; y++) {
				for(int x = 0; x < 320; x++)//Pixel
					zout.write((bitmaps[(y/8)*320+(y%8)+(x/8)*8]&bits[x&7]) == 0 ? 0 : 1);
				zout.write(zero, 0, 640);//Window 2 (empty)
			}
		}
		zout.finish();
		
		if(grmode.endsWith("fli")) {//Write FLI data
			/* Write color RAMs */
			writeDWord(out, 27000);//Size
			out.write("<FLI_ColoR>".getBytes());//ID
			out.write(0);//Window count
			zout = new DeflaterOutputStream(out);
			// FLI chunks cover banks 1 to 3 only, because bank 0 went into the base chunks. Each
			// bank contributes 25*120 bytes plus 6000 bytes of padding, and 3*9000 = 27000.
			for(int fram = 1; fram < 4; fram++) {
				for(int k = 0; k < 25; k++) {
					zout.write(colorRams, 2048*fram+1024+k*40, 40);//Color RAM
					zout.write(zero, 0, 2*40);//Window 2 (empty)
				}
				for(int k = 0; k < 6; k++)
					zout.write(zero, 0, 1000);//Empty windows
			}
			zout.finish();
			
			/* Write brightness */
			writeDWord(out, 27000);//Size
			out.write("<FLI_BrighT>".getBytes());//ID
			out.write(0);//Window count
			zout = new DeflaterOutputStream(out);
			for(int fram = 1; fram < 4; fram++) {
				for(int k = 0; k < 25; k++) {
					zout.write(colorRams, 2048*fram+k*40, 40);//Brightness
					zout.write(zero, 0, 2*40);//Window 2 (empty)
				}
				for(int k = 0; k < 6; k++)
					zout.write(zero, 0, 1000);//Empty windows
			}
			zout.finish();
			
			// MCFLI stores two register bytes per line, so line y's FF15 is raster[2y] and its
			// FF16 is raster[2y+1].
			if(grmode.equals("mcfli")) {
				for(int k = 0; k < 2; k++) {
					writeDWord(out, 200);//Size
					out.write(("<FLI_FF1" + (5+k) + ">").getBytes());//ID
					out.write(0);//Window count
					zout = new DeflaterOutputStream(out);
					for(int y = 0; y < 200; y++)
						zout.write(raster[y*2+k]);
					zout.finish();
				}
			}
			
			/* Write FLICOLOR IFLI */
			if(grmode.endsWith("mcifli")) {
				/* Write FF15 and FF16 */
				for(int k = 0; k < 2; k++) {
					writeDWord(out, 200);//Size
					out.write(("<FLI_FF1" + (5+k) + ">").getBytes());//ID
					out.write(0);//Window count
					zout = new DeflaterOutputStream(out);
					// MCIFLI stores four bytes per line. The even offsets hold the first bitmap
					// page's FF15 and FF16, read here, and the odd offsets hold the second page's,
					// read by the IFLI chunks below.
					for(int y = 0; y < 200; y++)
						zout.write(raster[y*4+2*k]);
					zout.finish();
				}
				
				/* Write color RAMs */
				writeDWord(out, 27000);//Size
				out.write("<IFLI_ColoR>".getBytes());//ID
				out.write(0);//Window count
				zout = new DeflaterOutputStream(out);
				for(int fram = 1; fram < 4; fram++) {
					for(int k = 0; k < 25; k++) {
						// The IFLI chunks read the same structures from the second halves of
						// colorRams and bitmaps, which mciFliConv fills for odd pixel columns.
						zout.write(colorRams, 8192+2048*fram+1024+k*40, 40);//Color RAM
						zout.write(zero, 0, 2*40);//Window 2 (empty)
					}
					for(int k = 0; k < 6; k++)
						zout.write(zero, 0, 1000);//Empty windows
				}
				zout.finish();
				
				/* Write brightness */
				writeDWord(out, 27000);//Size
				out.write("<IFLI_BrighT>".getBytes());//ID
				out.write(0);//Window count
				zout = new DeflaterOutputStream(out);
				for(int fram = 1; fram < 4; fram++) {
					for(int k = 0; k < 25; k++) {
						zout.write(colorRams, 8192+2048*fram+k*40, 40);//Brightness
						zout.write(zero, 0, 2*40);//Window 2 (empty)
					}
					for(int k = 0; k < 6; k++)
						zout.write(zero, 0, 1000);//Empty windows
				}
				zout.finish();
				
				/* Write pixels info */
				writeDWord(out, 192000);//Size
				out.write("<IFLI_PixeL>".getBytes());//ID
				out.write(0);//Window count
				zout = new DeflaterOutputStream(out);
				for(int y = 0; y < 200; y++) {
					for(int x = 0; x < 320; x++)//Pixel
						zout.write((bitmaps[8192+(y/8)*320+(y%8)+(x/8)*8]&bits[x&7]) == 0 ? 0 : 1);
					zout.write(zero, 0, 640);//Window 2 (empty)
				}
				zout.finish();
				
				/* Write IFLI FF15 and FF16 */
				for(int k = 0; k < 2; k++) {
					writeDWord(out, 200);//Size
					out.write(("<IFLI_FF1" + (5+k) + ">").getBytes());//ID
					out.write(0);//Window count
					zout = new DeflaterOutputStream(out);
					for(int y = 0; y < 200; y++)
						zout.write(raster[y*4+2*k+1]);
					zout.finish();
				}
			}
		}
		
		out.close();
	}
	
	private static void writeWord(OutputStream out, int i) throws IOException
	{
		// Little-endian: 320 is written as 0x40, then 0x01.
		out.write(i&0xff);
		out.write((i>>8)&0xff);
	}
	
	private static void writeDWord(OutputStream out, int i) throws IOException
	{
		// Low 16 bits first, so 192000 (0x0002EE00) becomes the bytes 00 EE 02 00.
		writeWord(out, i&0xffff);
		writeWord(out, i>>16);
	}
	
	/**
	 * Writes the whole array, replacing any existing file of that name.
	 */
	private static void saveFile(byte[] dat, String filename) throws IOException
	{
		System.out.println("Saving " + filename + " ...");
		FileOutputStream out = new FileOutputStream(filename);
		out.write(dat);
		out.close();
	}
	
	/**
	 * Resolves the name relative to this class's package on the class path, and returns null when
	 * the resource is missing.
	 */
	private static final InputStream getResourceAsStream(String name) {
		return DfliConv.class.getResourceAsStream(name);
	}	
	
	/**
	 * Reads the first 384 numeric tokens, skipping any other tokens, as 128 RGB triples. They come
	 * from the given file or, when file is null, from the bundled palette resource; the palette
	 * arrays are then rebuilt.
	 */
	public static Color[] loadPalette(String file) throws IOException
	{
		InputStream in = file != null ? new FileInputStream(file) : getResourceAsStream("plus4.pal");
		
		paletteR = new int[128]; paletteG = new int[128]; paletteB = new int[128];
		palPower = new int[128];
		palette = new Color[128];
		int[] pal = new int[384];

		StreamTokenizer st = new StreamTokenizer(in);
		for(int k = 0; k < 384; k++) {
			while(st.nextToken() != StreamTokenizer.TT_NUMBER);
			pal[k] = (int)st.nval;
		}
		in.close();
					
		for(int k = 0; k < 128; k++) {
			paletteR[k] = pal[3*k];
			paletteG[k] = pal[3*k+1];
			paletteB[k] = pal[3*k+2];
			palPower[k] = pal[3*k] + pal[3*k+1] + pal[3*k+2];
			palette[k] = new Color(pal[3*k], pal[3*k+1], pal[3*k+2]);
		}
		
		return palette;
	}
	
	/**
	 * Zoom4 mode (80x50)
	 * 
	 * @param dat Source image
	 */
	private static void zoom4Conv(int[] dat)
	{
		// 4096 bytes: two 2048-byte banks, one for each row parity inside a cell.
		colorRams = new byte[4096];
		
		if(pngSave) image = new BufferedImage(80, 50, BufferedImage.TYPE_INT_ARGB);

		/* Convert */
		System.out.println("Converting ...");
		// One spare row and a one-pixel border on each side let error diffusion write to x-1, x+1
		// and y+1 without bounds checks.
		int[][] buffer = new int[50+1][];
		for(int k = 0; k < buffer.length; k++) buffer[k] = new int[3*(80+2)];
		
		for(int x = 0; x < 80; x++)
			for(int y = 0; y < 50; y++) {
				Color c = new Color(dat[y*80 + x]);
				buffer[y][3*(x+1)+0] = c.getRed();
				buffer[y][3*(x+1)+1] = c.getGreen();
				buffer[y][3*(x+1)+2] = c.getBlue();
			}
		
        // Multipliers that place a value in the low (0x01) or high (0x10) nibble.
        int[] mul = new int[]{0x01, 0x10};
		for(int y = 0; y < 50; y++) {
			System.out.print((y*2) + "%\r");
			for(int x = 0; x < 80; x++) {
				int j = 3*x+3;
				int r = buffer[y][j+0], g = buffer[y][j+1], b = buffer[y][j+2];
				
				/* Search for best color */
				int bc = 0, be = Integer.MAX_VALUE;
				for(int k = 0; k < palIndex.length; k++) {
					int i = palIndex[k];
					int e = dist(r, g, b, paletteR[i], paletteG[i], paletteB[i]);
					if(e < be) {be = e; bc = i;}
				}
				
				if(pngSave) drawPixel(x, y, bc);
				
				// Each colour-memory cell covers 2 by 2 pixels: px picks the nibble and py picks
				// the 2048-byte bank. Example x=3, y=5: cx=1, px=1, cy=2, py=1, so pos = 1 + 80 +
				// 2048 = 2129.
				int cx = x/2, px = x%2;
				int cy = y/2, py = y%2;
				int pos = cx + 40*cy + 2048 * py;
				// The colour's high nibble goes into the bank's first half (low nibble for even x,
				// high for odd x), and its low nibble into the second half with the nibble order
				// reversed. The += relies on the zeroed array and on each nibble being written
				// once; its implicit narrowing keeps the byte's bit pattern.
				int c0 = bc/16, c1 = bc%16;
				colorRams[pos] += c0*mul[px];
				colorRams[pos+1024] += c1*mul[1 - px];
				
				// Only DITHER_FS diffuses here. This mode never calls predither, so selecting
				// pre-dithering leaves it undithered.
				if(dither == DITHER_FS) {
					int dr = r-paletteR[bc], dg = g-paletteG[bc], db = b-paletteB[bc];
					int norm = 16;//7+3+5+1
					buffer[y][j+3] = fit(buffer[y][j+3]+(dr*7)/norm); buffer[y][j+4] = fit(buffer[y][j+4]+(dg*7)/norm); buffer[y][j+5] = fit(buffer[y][j+5]+(db*7)/norm);
					buffer[y+1][j-3] = fit(buffer[y+1][j-3]+(dr*3)/norm); buffer[y+1][j-2] = fit(buffer[y+1][j-2]+(dg*3)/norm); buffer[y+1][j-1] = fit(buffer[y+1][j-1]+(db*3)/norm);
					buffer[y+1][j+0] = fit(buffer[y+1][j+0]+(dr*5)/norm); buffer[y+1][j+1] = fit(buffer[y+1][j+1]+(dg*5)/norm); buffer[y+1][j+2] = fit(buffer[y+1][j+2]+(db*5)/norm);
					buffer[y+1][j+3] = fit(buffer[y+1][j+3]+(dr)/norm); buffer[y+1][j+4] = fit(buffer[y+1][j+4]+(dg)/norm); buffer[y+1][j+5] = fit(buffer[y+1][j+5]+(db)/norm);
				}
			}
		}
		System.out.println("100%");
	}
	
	/**
	 * Chessboard mode (160x100)
	 * 
	 * @param dat Source image
	 */
	private static void chessboardConv(int[] dat)
	{
		// Eight 2048-byte banks, indexed by the row inside the cell and the parity of the column.
		colorRams = new byte[4*4096];
		
		if(pngSave) image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_ARGB);

		/* Convert */
		System.out.println("Converting ...");
		int[][] buffer = new int[100+1][];
		for(int k = 0; k < buffer.length; k++) buffer[k] = new int[3*(160+2)];
		
		for(int x = 0; x < 160; x++)
			for(int y = 0; y < 100; y++) {
				Color c = new Color(dat[y*160 + x]);
				buffer[y][3*(x+1)+0] = c.getRed();
				buffer[y][3*(x+1)+1] = c.getGreen();
				buffer[y][3*(x+1)+2] = c.getBlue();
			}
		
        int[] mul = new int[]{0x01, 0x10};
		for(int y = 0; y < 100; y++) {
			// With 100 rows, the row number is already the percentage.
			System.out.print(y + "%\r");
			for(int x = 0; x < 160; x++) {
				int j = 3*x+3;
				int r = buffer[y][j+0], g = buffer[y][j+1], b = buffer[y][j+2];
				
				/* Search for best color */
				int bc = 0, be = Integer.MAX_VALUE;
				for(int k = 0; k < palIndex.length; k++) {
					int i = palIndex[k];
					int e = dist(r, g, b, paletteR[i], paletteG[i], paletteB[i]);
					if(e < be) {be = e; bc = i;}
				}
				
				if(pngSave) drawPixel(x, y, bc);
				
				// Cells span 4 by 4 pixels. py selects one of four banks, odd columns add four
				// more, and px/2 then picks the nibble. Example x=6, y=9: cx=1, px=2, cy=2, py=1,
				// so pos = 1 + 80 + 2048 = 2129, and px becomes 1, the high nibble of the first
				// byte.
				int cx = x/4, px = x%4;
				int cy = y/4, py = y%4;
				int pos = cx + 40*cy + 2048 * (py + 4 * (px % 2));
				px = px/2;
				int c0 = bc/16, c1 = bc%16;
				colorRams[pos] += c0*mul[px];
				colorRams[pos+1024] += c1*mul[1 - px];
				
				if(dither == DITHER_FS) {
					int dr = r-paletteR[bc], dg = g-paletteG[bc], db = b-paletteB[bc];
					int norm = 16;//7+3+5+1
					buffer[y][j+3] = fit(buffer[y][j+3]+(dr*7)/norm); buffer[y][j+4] = fit(buffer[y][j+4]+(dg*7)/norm); buffer[y][j+5] = fit(buffer[y][j+5]+(db*7)/norm);
					buffer[y+1][j-3] = fit(buffer[y+1][j-3]+(dr*3)/norm); buffer[y+1][j-2] = fit(buffer[y+1][j-2]+(dg*3)/norm); buffer[y+1][j-1] = fit(buffer[y+1][j-1]+(db*3)/norm);
					buffer[y+1][j+0] = fit(buffer[y+1][j+0]+(dr*5)/norm); buffer[y+1][j+1] = fit(buffer[y+1][j+1]+(dg*5)/norm); buffer[y+1][j+2] = fit(buffer[y+1][j+2]+(db*5)/norm);
					buffer[y+1][j+3] = fit(buffer[y+1][j+3]+(dr)/norm); buffer[y+1][j+4] = fit(buffer[y+1][j+4]+(dg)/norm); buffer[y+1][j+5] = fit(buffer[y+1][j+5]+(db)/norm);
				}
			}
		}
		System.out.println("100%");
	}
	
	/**
	 * HiRes and HiRes FLI modes
	 * 
	 * @param dat Source image
	 * @param fli HiRes FLI mode is used
	 */
	private static void hiresConv(int[] dat, boolean fli)
	{
        /* Variables */
		int newColors;//Number of rows sharing one color pair (8 or 2)
		// FLI takes a new colour pair every 2 rows, stored across four 2048-byte banks. Plain
		// HiRes takes one pair per 8 by 8 cell, stored in 1024 + 1024 bytes.
		if(fli) {
		   colorRams = new byte[8192];
		   newColors = 2;
		} else {
		   colorRams = new byte[2048];
		   newColors = 8;
		}
		// 8000 bytes: 40 by 25 cells of 8 bytes, one bit per pixel.
		bitmaps = new byte[8000];
		
		if(pngSave) image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_ARGB);
		
		/* Convert */
		int[][] buffer = new int[200+1][];//One extra row for error propagation
		for(int k = 0; k < buffer.length; k++) buffer[k] = new int[3*(320+2)];
		for(int x = 0; x < 320; x++)
			for(int y = 0; y < 200; y++) {
				Color c = new Color(dat[y*320 + x]);
				buffer[y][3*(x+1)+0] = c.getRed();
				buffer[y][3*(x+1)+1] = c.getGreen();
				buffer[y][3*(x+1)+2] = c.getBlue();
			}
		
		// Has no effect unless pre-dithering is selected.
		predither(buffer);
		
		int[] bestColor = new int[2];
		
		System.out.println("Converting ...");
		int[] color0 = new int[40], color1 = new int[40];
		for(int y = 0; y < 200; y++) {
			System.out.print((y/2) + "%\r");
			for(int x = 0; x < 320; x++) {
				// A column keeps its pair in color0/color1 until the next pair row, so the rows in
				// between reuse it.
				int ci0 = color0[x/8], ci1 = color1[x/8];
				/* Find best global color and put it to color RAM */
				if((y % newColors == 0) && (x % 8 == 0)) {//8 pixels-block
					// The pair search covers the next newColors rows of this 8-pixel column, whose
					// pixels already carry error diffused from the rows above.
					if(csMethod == CSMETHOD_BF)
						findBestColorBF(buffer, x, y, newColors, bestColor);
					else if(csMethod == CSMETHOD_HEUR)
						findBestColorHeuristic(buffer, x, y, newColors, bestColor);
					else {
						System.out.println("Unknown method!");
						System.exit(1);
					}
					// correct() rewrites the block's pixels in the buffer as blends of the pair,
					// changing the values the bit decisions below see.
					if(correct) correct(buffer, x, y, newColors, bestColor);
					// Ordering by r+g+b keeps the dimmer colour as ci0, the colour of a clear bit.
					if(palPower[bestColor[0]] > palPower[bestColor[1]]) {
						int temp = bestColor[0]; bestColor[0] = bestColor[1]; bestColor[1] = temp;
					}
					color0[x/8] = ci0 = bestColor[0]; color1[x/8] = ci1 = bestColor[1];
					/* Put global color to RAM */
					if(fli) {
						// Bank (y/2)%4 holds this pair row within each character row. Example
						// x=17, y=10: 2 + 2048 + 40 = 2090.
						int cri = x/8 + (y/2)%4*2048 + (y/8)*40;
						// The first byte holds ci0's high nibble in its high nibble and ci1's high
						// nibble (ci1/16, 0..7) in its low nibble. The byte at +1024 holds ci0's
						// low nibble low and ci1's low nibble high. Example: ci0=0x32 and ci1=0x71
						// give 0x37 and 0x12.
						colorRams[cri] = (byte)((ci0 & 0x0f0) + ci1/16);
						colorRams[cri + 1024] = (byte)((ci0 & 0x00f) + (ci1 & 0x00f) * 16);
					} else {
						int cri = x/8 + (y/8)*40;
						colorRams[cri] = (byte)((ci0 & 0x0f0) + ci1/16);
						colorRams[cri + 1024] = (byte)((ci0 & 0x00f) + (ci1 & 0x00f) * 16);
					}
				}
				
				/* Define best color and correct palette */
				int j = 3*(x+1);//x-coordinate of current pixel
				int r = fit(buffer[y][j+0]), g = fit(buffer[y][j+1]), b = fit(buffer[y][j+2]);
				int err0 = dist(r, g, b, paletteR[ci0], paletteG[ci0], paletteB[ci0]);
				int err1 = dist(r, g, b, paletteR[ci1], paletteG[ci1], paletteB[ci1]);
				// Ties go to ci1.
				int bci = (err0 < err1 ? ci0 : ci1);
				// Bitmap bytes are ordered by cell: each 8 by 8 cell is 8 consecutive bytes, and a
				// row of cells is 320 bytes. Example x=17, y=10: 16 + 320 + 2 = 338, with mask
				// 0x40.
				int bmi = x/8*8 + y/8*320 + y%8;//Index in bitmap buffer
				bitmaps[bmi] |= err0 < err1 ? 0 : bits[x%8];
				
				if(pngSave) drawPixel(x, y, bci);
				
				/* Compute error and propagate */
				if(dither == DITHER_FS) {
					int dr = r-paletteR[bci], dg = g-paletteG[bci], db = b-paletteB[bci];
					int norm = 16;//7+3+5+1
					buffer[y][j+3] = fit(buffer[y][j+3]+(dr*7)/norm); buffer[y][j+4] = fit(buffer[y][j+4]+(dg*7)/norm); buffer[y][j+5] = fit(buffer[y][j+5]+(db*7)/norm);
					buffer[y+1][j-3] = fit(buffer[y+1][j-3]+(dr*3)/norm); buffer[y+1][j-2] = fit(buffer[y+1][j-2]+(dg*3)/norm); buffer[y+1][j-1] = fit(buffer[y+1][j-1]+(db*3)/norm);
					buffer[y+1][j+0] = fit(buffer[y+1][j+0]+(dr*5)/norm); buffer[y+1][j+1] = fit(buffer[y+1][j+1]+(dg*5)/norm); buffer[y+1][j+2] = fit(buffer[y+1][j+2]+(db*5)/norm);
					buffer[y+1][j+3] = fit(buffer[y+1][j+3]+(dr)/norm); buffer[y+1][j+4] = fit(buffer[y+1][j+4]+(dg)/norm); buffer[y+1][j+5] = fit(buffer[y+1][j+5]+(db)/norm);
				}
			}
		}
		System.out.println("100%");
	}
	
	/**
	 * MC mode
	 * 
	 * @param dat Source image
	 */
	private static void mcConv(int[] dat)
	{
		/* Variables */
	   colorRams = new byte[2048];//Global and window color RAM of current frame
	   bitmaps = new byte[8192];
	   // MC has one register pair for the whole picture.
	   raster = new byte[2];//Color raster (FF15 and FF16)
	   
	   // The preview is 320 wide because convertDLine draws each multicolour pixel twice
	   // horizontally.
	   if(pngSave) image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_ARGB);
	   
	   /* Convert */
	   int[][] buffer = new int[200+1][];
	   for(int k = 0; k < buffer.length; k++) buffer[k] = new int[3*(160+2)];
	   
	   for(int x = 0; x < 160; x++)
		   for(int y = 0; y < 200; y++) {
			   Color c = new Color(dat[y*160 + x]);
			   buffer[y][3*(x+1)+0] = c.getRed();
			   buffer[y][3*(x+1)+1] = c.getGreen();
			   buffer[y][3*(x+1)+2] = c.getBlue();
		   }
	   predither(buffer);
	   
	   System.out.println("Converting ...");

	   int[][] color1 = new int[25][40], color2 = new int[25][40];
	   int[] ff15 = new int[1], ff16 = new int[1];
	   // The whole-image search returns one register pair plus a colour pair for each 4 by 8 cell.
	   findBestColorsMC(buffer, color1, color2, ff15, ff16);
	   if(palPower[ff15[0]] > palPower[ff16[0]]) {
		   int temp = ff15[0]; ff15[0] = ff16[0]; ff16[0] = temp;
	   }
	   raster[0] = (byte)ff15[0]; raster[1] = (byte)ff16[0];
	   for(int y = 0; y < 25; y++) {
		   for(int x = 0; x < 40; x++) {
			   if(palPower[color1[y][x]] > palPower[color2[y][x]]) {
				   int temp = color1[y][x]; color1[y][x] = color2[y][x]; color2[y][x] = temp;
			   }
			   // Same nibble packing as HiRes, with color2 in the first colour's role. Example:
			   // color1=0x15 and color2=0x43 give 0x41 and 0x53.
			   colorRams[40*y + x] = (byte)((color2[y][x] & 0x0f0) + color1[y][x]/16);
			   colorRams[40*y + x + 1024] = (byte)((color2[y][x] & 0x00f) + 16 * (color1[y][x] & 0x00f));
		   }
		   // The picture is converted one cell row at a time, eight lines per call. Error diffused
		   // into the next cell row's first line carries over, because the full buffer is used.
		   convertDLine(buffer, y*8, 0, 160, color1[y], color2[y], null, null, ff15, ff16, MODE_MC, true);
	   }
	}
	
	/**
	 * MCFLI mode
	 * 
	 * @param dat Source image
	 */
	private static void mcFliConv(int[] dat)
	{
		/* Variables */
	   colorRams = new byte[8192];//Global and window color RAMs
	   bitmaps = new byte[8192];
	   raster = new byte[400];//Color raster (FF15 and FF16)
	   
	   if(pngSave) image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_ARGB);
	   
	   /* Convert */
	   int[][] buffer = new int[200+1][];
	   for(int k = 0; k < buffer.length; k++) buffer[k] = new int[3*(160+2)];
	   
	   for(int x = 0; x < 160; x++)
		   for(int y = 0; y < 200; y++) {
			   Color c = new Color(dat[y*160 + x]);
			   buffer[y][3*(x+1)+0] = c.getRed();
			   buffer[y][3*(x+1)+1] = c.getGreen();
			   buffer[y][3*(x+1)+2] = c.getBlue();
		   }
	   predither(buffer);
	   
	   System.out.println("Converting ...");

	   int[] color1 = new int[40], color2 = new int[40], ff15 = new int[2], ff16 = new int[2];
	   
	   // Two-line bands are solved and converted in order, so each band's search sees the error
	   // diffused from the band above.
	   for(int y = 0; y < 200; y += 2) {
		   System.out.print((y/2) + "%\r");
		   findBestColorsMCFLI(buffer, y, color1, color2, ff15, ff16);
		   // Band y uses bank (y/2)%4 and cell row y/8. Example y=10: 2048 + 40 = 2088.
		   int mem = (y/2)%4*2048 + (y/8)*40;//Index in color RAM
		   for(int k = 0; k < 40; k++) {
			   if(palPower[color1[k]] > palPower[color2[k]]) {
				   int temp = color1[k]; color1[k] = color2[k]; color2[k] = temp;
			   }
			   colorRams[mem+k] = (byte)((color2[k] & 0x0f0) + color1[k]/16);//FLICOLOR1 and FLICOLOR2
			   colorRams[mem+k + 1024] = (byte)((color2[k] & 0x00f) + 16 * (color1[k] & 0x00f));//Background color and FLICOLOR3
		   }
		   for(int k = 0; k < 2; k++)
			   if(palPower[ff15[k]] > palPower[ff16[k]]) {
				   int temp = ff15[k]; ff15[k] = ff16[k]; ff16[k] = temp;
			   }
		   // Four bytes per band: both registers of line y, then both registers of line y+1.
		   raster[2*y+0] = (byte)ff15[0]; raster[2*y+1] = (byte)ff16[0];
		   raster[2*y+2] = (byte)ff15[1]; raster[2*y+3] = (byte)ff16[1];
		   
		   convertDLine(buffer, y, 0, 160, color1, color2, null, null, ff15, ff16, MODE_MCFLI, true);
	   }
	   System.out.println("100%");
	}
	
	/**
	 * MCIFLI mode
	 * 
	 * @param dat Source image
	 */
	private static void mciFliConv(int[] dat)
	{
		/* Variables */
	   colorRams = new byte[16384];
	   // Two 8192-byte pages: page 0 for even pixel columns, page 1 (offset 8192) for odd ones.
	   bitmaps = new byte[16384];
	   raster = new byte[800];//Color raster (FF15 and FF16)
	   
	   if(pngSave) image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_ARGB);
	   
	   /* Convert */
	   int[][] buffer = new int[200+1][];
	   for(int k = 0; k < buffer.length; k++) buffer[k] = new int[3*(320+2)];
	   
	   for(int x = 0; x < 320; x++)
		   for(int y = 0; y < 200; y++) {
			   Color c = new Color(dat[y*320 + x]);
			   buffer[y][3*(x+1)+0] = c.getRed();
			   buffer[y][3*(x+1)+1] = c.getGreen();
			   buffer[y][3*(x+1)+2] = c.getBlue();
		   }
	   predither(buffer);
	   
	   System.out.println("Converting ...");
	   
	   int[] color01 = new int[40], color02 = new int[40], color11 = new int[40], color12 = new int[40];
	   // The register slot is the line parity plus 2 for odd columns: [0] even line and even
	   // column, [1] odd line and even column, [2] even line and odd column, [3] odd line and odd
	   // column.
	   int[] ff15 = new int[4], ff16 = new int[4];
	   
	   for(int y = 0; y < 200; y += 2) {
		   System.out.print((y/2) + "%\r");
		   findBestColorsMCI(buffer, y, color01, color02, color11, color12, ff15, ff16);
		   int mem0 = (y/2)%4*2048 + (y/8)*40;//Index in color RAM page 0
		   int mem1 = mem0 + 8192;//Index in color RAM page 1
		   for(int k = 0; k < 40; k++) {
			   if(palPower[color01[k]] > palPower[color02[k]]) {
				   int temp = color01[k]; color01[k] = color02[k]; color02[k] = temp;
			   }
			   if(palPower[color11[k]] > palPower[color12[k]]) {
				   int temp = color11[k]; color11[k] = color12[k]; color12[k] = temp;
			   }
			   colorRams[mem0+k] = (byte)((color02[k] & 0x0f0) + color01[k]/16);//FLICOLOR1 and FLICOLOR2
			   colorRams[mem1+k] = (byte)((color12[k] & 0x0f0) + color11[k]/16);
			   colorRams[mem0+k + 1024] = (byte)((color02[k] & 0x00f) + 16 * (color01[k] & 0x00f));//Background color and FLICOLOR3
			   colorRams[mem1+k + 1024] = (byte)((color12[k] & 0x00f) + 16 * (color11[k] & 0x00f));
		   }
		   for(int k = 0; k < 4; k++)
			   if(palPower[ff15[k]] > palPower[ff16[k]]) {
				   int temp = ff15[k]; ff15[k] = ff16[k]; ff16[k] = temp;
			   }
		   // Four bytes per line: FF15 of page 0, FF15 of page 1, FF16 of page 0, FF16 of page 1.
		   // The band's second line follows at 4y+4.
		   raster[4*y+0] = (byte)ff15[0]; raster[4*y+1] = (byte)ff15[2];
		   raster[4*y+2] = (byte)ff16[0]; raster[4*y+3] = (byte)ff16[2];
		   raster[4*y+4] = (byte)ff15[1]; raster[4*y+5] = (byte)ff15[3];
		   raster[4*y+6] = (byte)ff16[1]; raster[4*y+7] = (byte)ff16[3];
		   
		   // Uses the overload that implies MODE_MCIFLI, over the full 320-pixel width.
		   convertDLine(buffer, y, 0, 320, color01, color02, color11, color12, ff15, ff16, true);
	   }
	   System.out.println("100%");
	}
	
	/**
	 * Shorthand that fixes the mode to MODE_MCIFLI.
	 */
	private static int convertDLine(int[][] buffer, int y, int x0, int x1,
			int[] color01, int[] color02, int[] color11, int[] color12, int[] ff15, int[] ff16, boolean convert)
	{
		return convertDLine(buffer, y, x0, x1, color01, color02, color11, color12, ff15, ff16, MODE_MCIFLI, convert);
	}
	
	/**
	 * Maps yMax lines of pixels x0..x1-1, starting at row y, to the nearest of four candidate
	 * colours and returns the summed distance. With convert false it only measures, but dithering
	 * still rewrites the buffer, so the search callers copy fresh pixels in before each trial.
	 */
	private static int convertDLine(int[][] buffer, int y, int x0, int x1,
			   int[] color01, int[] color02, int[] color11, int[] color12, int[] ff15, int[] ff16, int mode, boolean convert)
	{
		int error = 0;

		int[] pal = new int[4];//Palette to perform dithering with
		int[] err = new int[4];
		
		// From row y, the buffer must have yMax+1 rows, since diffusion writes one line below the
		// last.
		int yMax = mode == MODE_MC ? 8 : 2;
		for(int dy = 0; dy < yMax; dy++) {
			for(int x = x0; x < x1; x++) {
				if(mode == MODE_MCIFLI) {
					// In MCIFLI, even columns use the first colour pair and odd columns the
					// second, with 8 hires pixels per cell.
					pal[1] = x%2 == 0 ? color01[x/8] : color11[x/8];
					pal[2] = x%2 == 0 ? color02[x/8] : color12[x/8];
					pal[0] = ff15[y%2 + (x%2)*2];
					pal[3] = ff16[y%2 + (x%2)*2];
				} else {
					// In MC and MCFLI, x is a multicolour column, four per cell.
					pal[1] = color01[x/4]; pal[2] = color02[x/4];
					if(mode == MODE_MCFLI) {
						// y%2 selects the line's register pair, so a band must start on an even
						// row; callers pass 0 for scratch buffers or an even band start.
						pal[0] = ff15[y%2]; pal[3] = ff16[y%2];
					} else {//MODE_MC
						pal[0] = ff15[0]; pal[3] = ff16[0];
					}
				}
				
				int j = 3*(x+1);//x-coordinate of current pixel
				int r = buffer[y][j+0], g = buffer[y][j+1], b = buffer[y][j+2];
			
				/* Define best color and correct palette */
				err[0] = dist(r, g, b, paletteR[pal[0]], paletteG[pal[0]], paletteB[pal[0]]);
				err[1] = dist(r, g, b, paletteR[pal[1]], paletteG[pal[1]], paletteB[pal[1]]);
				err[2] = dist(r, g, b, paletteR[pal[2]], paletteG[pal[2]], paletteB[pal[2]]);
				err[3] = dist(r, g, b, paletteR[pal[3]], paletteG[pal[3]], paletteB[pal[3]]);
				// Ties prefer index 1, then 2, then 0, then 3, because each later test needs a
				// strictly smaller error.
				int bpi = 1;//Best palette index
				if(err[2] < err[bpi]) bpi = 2;
				if(err[0] < err[bpi]) bpi = 0;
				if(err[3] < err[bpi]) bpi = 3;
				error += err[bpi];
				int bci = pal[bpi];//Best color index
				if(convert) {//Draw pixel
					if(mode == MODE_MCIFLI) {
						// The offset (x%2)*8192 sends odd columns to the second bitmap page.
						int bmi = x/8*8 + y/8*320 + y%8 + ((x%2)*1024)*8;//Index in bitmap buffer
						// A mask at an odd position is the low bit of a 2-bit field, so
						// multiplying it by bpi (0..3) fills the field. For example, x=4 or x=5
						// use 0x04, and bpi 3 sets 0x0C. This needs zeroed bitmaps and a single
						// convert pass per pixel.
						bitmaps[bmi] |= bpi * bits[(x&7) | 0x01];//00 - first color, 11 - last color
						if(pngSave) drawPixel(x, y, bci);
					} else {
						// Four multicolour pixels per byte. For example, x=1 uses bits[3]=0x10, so
						// bpi 2 sets 0x20.
						int bmi = x/4*8 + y/8*320 + y%8;
						bitmaps[bmi] |= bpi * bits[((2*x)&7) | 0x01];
						if(pngSave) {drawPixel(2*x, y, bci); drawPixel(2*x+1, y, bci);}
					}
				}
			
				/* Dithering */
				if(dither == DITHER_FS) {
					int dr = r-paletteR[bci], dg = g-paletteG[bci], db = b-paletteB[bci];
					int norm = 16;//7+3+5+1
					buffer[y][j+3] = fit(buffer[y][j+3]+(dr*7)/norm); buffer[y][j+4] = fit(buffer[y][j+4]+(dg*7)/norm); buffer[y][j+5] = fit(buffer[y][j+5]+(db*7)/norm);
					buffer[y+1][j-3] = fit(buffer[y+1][j-3]+(dr*3)/norm); buffer[y+1][j-2] = fit(buffer[y+1][j-2]+(dg*3)/norm); buffer[y+1][j-1] = fit(buffer[y+1][j-1]+(db*3)/norm);
					buffer[y+1][j+0] = fit(buffer[y+1][j+0]+(dr*5)/norm); buffer[y+1][j+1] = fit(buffer[y+1][j+1]+(dg*5)/norm); buffer[y+1][j+2] = fit(buffer[y+1][j+2]+(db*5)/norm);
					buffer[y+1][j+3] = fit(buffer[y+1][j+3]+(dr)/norm); buffer[y+1][j+4] = fit(buffer[y+1][j+4]+(dg)/norm); buffer[y+1][j+5] = fit(buffer[y+1][j+5]+(db)/norm);
				}
			}
			// y is local, so the caller's row is unchanged.
			y++;
		}
		return error;
	}
	
	/**
	 * Sets one preview pixel in the palette colour by drawing a one-point line. It needs image,
	 * which exists only when pngSave is set.
	 */
	private static void drawPixel(int x, int y, int ci)
	{
		Graphics gr = image.getGraphics();
		gr.setColor(palette[ci]);
		gr.drawLine(x, y, x, y);
	}
	
	/**
	 * Alternating search for MC. Starting from random cell colours, it picks FF15 and then FF16
	 * over the whole image, then the two colours of each 4 by 8 cell, and keeps the combination
	 * with the lowest total error over MAXITER rounds. Because rand is seeded from the clock,
	 * results can differ between runs.
	 */
	private static void findBestColorsMC(int[][] pic, int[][] color1, int[][] color2, int[] ff15, int[] ff16)
	{
        /* Variables */
		int[][] wcolor1 = new int[25][], wcolor2 = new int[25][];
		for(int y = 0; y < 25; y++) {
			wcolor1[y] = new int[40];
			wcolor2[y] = new int[40];
			for(int x = 0; x < 40; x++) {
				wcolor1[y][x] = palIndex[rand.nextInt(palIndex.length)];
				wcolor2[y][x] = palIndex[rand.nextInt(palIndex.length)];
			}
		}
			
		// picb holds one cell row with the error diffused so far by cells already fixed; buff is
		// the scratch copy that each trial overwrites. Nine rows allow for diffusion below the
		// eighth line.
		int[][] picb = new int[9][];
		int[][] buff = new int[9][];
		for(int k = 0; k < 9; k++) {buff[k] = new int[3*(160+2)]; picb[k] = new int[3*(160+2)];}
			
		int bestError = Integer.MAX_VALUE;
			
			for(int iter = 0; iter < MAXITER; iter++) {
				System.out.println("Iteration: " + iter);
				/* Update best FF15 and FF16 */
				for(int subIter = 0; subIter < 2; subIter++) {
					int sBestError = Integer.MAX_VALUE, bci = 0;
					// Each register candidate is scored over all 25 cell rows, each reloaded from
					// pic so that diffusion from earlier trials does not leak in.
					for(int c = 0; c < 121; c++) {
						System.out.print((int)((121.0*subIter+c)/(2.0*121.0)*50) + "%\r");
						int ci = palIndex[c];
						if(subIter % 2 == 0) wff15[0] = ci; else wff16[0] = ci;
						int err = 0;
						/* Get error */
						for(int y = 0; y < 25; y++) {
							for(int dy = 0; dy < 8; dy++)
								System.arraycopy(pic[8*y+dy], 3, buff[dy], 3, 480);
							err += convertDLine(buff, 0, 0, 160, wcolor1[y], wcolor2[y], null, null, wff15, wff16, MODE_MC, false);
						}
						/* Is it best color? */
						if(err < sBestError) {sBestError = err; bci = ci;}
					}
					if(subIter % 2 == 0) wff15[0] = bci; else wff16[0] = bci;
				}
			
				for(int y = 0; y < 25; y++) {
					for(int dy = 0; dy < 8; dy++)
						System.arraycopy(pic[8*y+dy], 3, picb[dy], 3, 480);
						
					for(int x = 0; x < 40; x++) {
						// The second half of the progress display runs from 50 to 99 percent, two
						// steps per cell row.
						if(x % 20 == 0) System.out.print((50 + 2*y + x/20) + "%\r");
						for(int subIter = 0; subIter < 2; subIter++) {//Update best FLICOLOR1 and FLICOLOR2
							int blockBErr = Integer.MAX_VALUE, bci = 0;
							for(int c = 0; c < 121; c++) {
								int ci = palIndex[c];
								if(subIter == 0) wcolor1[y][x] = ci; else wcolor2[y][x] = ci;
								// Only this cell's 12 ints (4 pixels) per row are reloaded,
								// because the 4-pixel trial reads nothing else.
								for(int dy = 0; dy < 8; dy++)
									System.arraycopy(picb[dy], 3+12*x, buff[dy], 3+12*x, 12);
								int e = convertDLine(buff, 0, 4*x, 4*x+4, wcolor1[y], wcolor2[y], null, null, wff15, wff16, MODE_MC, false);
								if(e < blockBErr) {blockBErr = e; bci = ci;}
							}
							if(subIter == 0) wcolor1[y][x] = bci; else wcolor2[y][x] = bci;
						}
						// Re-running the chosen colours on picb pushes this cell's diffused error
						// into the cell to its right, so that cell's search sees it.
						convertDLine(picb, 0, 4*x, 4*x+4, wcolor1[y], wcolor2[y], null, null, wff15, wff16, MODE_MC, false);
					}
				}
				System.out.println("100%");
				
				/* Test solution */
				int err = 0;
				for(int y = 0; y < 25; y++) {
					for(int dy = y == 0 ? 0 : 1; dy < 9; dy++)//Vertically synchronized
						System.arraycopy(pic[8*y+dy], 3, buff[dy], 3, 480);
					err += convertDLine(buff, 0, 0, 160, wcolor1[y], wcolor2[y], null, null, wff15, wff16, MODE_MC, false);
					// buff[8], now holding the next cell row's first line plus the error diffused
					// into it, becomes buff[0] for the next row.
					int[] temp = buff[0]; buff[0] = buff[8]; buff[8] = temp;
				}
				// With MAXITER at 1, the first solution is always kept.
				if(err < bestError) {
					bestError = err;
					for(int y = 0; y < 25; y++) {
						System.arraycopy(wcolor1[y], 0, color1[y], 0, 40);
						System.arraycopy(wcolor2[y], 0, color2[y], 0, 40);
					}
					ff15[0] = wff15[0]; ff16[0] = wff16[0];
				}
			}
	}
	
	/**
	 * Per-band version of the MC search. It finds two register pairs (one per line) and a colour
	 * pair for each of the 40 cells across two lines, then copies the best result found into the
	 * output arrays.
	 */
	private static void findBestColorsMCFLI(int[][] pic, int y, int[] color1, int[] color2, int[] ff15, int[] ff16)
	{
		for(int k = 0; k < 40; k++) {
			wcolor01[k] = palIndex[rand.nextInt(palIndex.length)];
			wcolor02[k] = palIndex[rand.nextInt(palIndex.length)];
		}
		
		int[][] picb = new int[3][];
		int[][] buff = new int[3][];
		for(int k = 0; k < 3; k++) {buff[k] = new int[3*(160+2)]; picb[k] = new int[3*(160+2)];}
		
		int bestError = Integer.MAX_VALUE;
		
		for(int iter = 0; iter < MAXITER; iter++) {
			/* Choose random FF15[0], FF15[1], FF16[0] and FF16[1] */
			for(int k = 0; k < 2; k++) {
				wff15[k] = rand.nextInt(palIndex.length); wff16[k] = rand.nextInt(palIndex.length);
			}
			/* Update FF15[0], FF15[1], FF16[0] and FF16[1] */
			for(int subIter = 0; subIter < 4; subIter++) {
				// The four sub-iterations update FF15[0], FF16[0], FF15[1] and FF16[1] in that
				// order, holding the rest fixed.
				int sBestError = Integer.MAX_VALUE, bci = 0;
				for(int c = 0; c < 121; c++) {
					int ci = palIndex[c];
					if(subIter % 2 == 0) wff15[subIter/2] = ci; else wff16[subIter/2] = ci;
					// Both lines of the band are reloaded before each trial, because
					// convertDLine's dithering overwrote them.
					System.arraycopy(pic[y], 3, buff[0], 3, 480);
					System.arraycopy(pic[y+1], 3, buff[1], 3, 480);
					int err = convertDLine(buff, 0, 0, 160, wcolor01, wcolor02, null, null, wff15, wff16, MODE_MCFLI, false);
					if(err < sBestError) {sBestError = err; bci = ci;}
				}
				if(subIter % 2 == 0) wff15[subIter/2] = bci; else wff16[subIter/2] = bci;
			}
			
			/* Update best FLICOLOR1 and FLICOLOR2 */
			System.arraycopy(pic[y+0], 3, picb[0], 3, 480);
			System.arraycopy(pic[y+1], 3, picb[1], 3, 480);
			// Cells are improved left to right: colour 1 first, then colour 2 with colour 1 fixed.
			for(int k = 0; k < 40; k++) {//Update block-by-block
				for(int subIter = 0; subIter < 2; subIter++) {
					int blockBErr = Integer.MAX_VALUE, bci = 0;
					for(int c = 0; c < 121; c++) {
						int ci = palIndex[c];
						if(subIter == 0) wcolor01[k] = ci; else wcolor02[k] = ci;
						System.arraycopy(picb[0], 3+12*k, buff[0], 3+12*k, 12);
						System.arraycopy(picb[1], 3+12*k, buff[1], 3+12*k, 12);
						int e = convertDLine(buff, 0, 4*k, 4*k+4, wcolor01, wcolor02, null, null, wff15, wff16, MODE_MCFLI, false);
						if(e < blockBErr) {blockBErr = e; bci = ci;}
					}
					if(subIter == 0) wcolor01[k] = bci; else wcolor02[k] = bci;
				}
				// Propagates the accepted cell's error into picb, as in findBestColorsMC.
				convertDLine(picb, 0, 4*k, 4*k+4, wcolor01, wcolor02, null, null, wff15, wff16, MODE_MCFLI, false);
			}
			
			/* Test solution */
			System.arraycopy(pic[y], 3, buff[0], 3, 480);
			System.arraycopy(pic[y+1], 3, buff[1], 3, 480);
			int err = convertDLine(buff, 0, 0, 160, wcolor01, wcolor02, null, null, wff15, wff16, MODE_MCFLI, false);
			if(err < bestError) {
				bestError = err;
				System.arraycopy(wcolor01, 0, color1, 0, 40); System.arraycopy(wcolor02, 0, color2, 0, 40);
				System.arraycopy(wff15, 0, ff15, 0, 2); System.arraycopy(wff16, 0, ff16, 0, 2);
			}
		}
	}
	
	/**
	 * MCIFLI search for a two-line band. Each 8-pixel cell gets two colour pairs (for even and odd
	 * columns), and four register pairs cover the line and column parities. The cell colours are
	 * seeded from the heuristic pair search, and the registers start random.
	 */
	private static void findBestColorsMCI(int[][] pic, int y, int[] color01, int[] color02, int[] color11, int[] color12, int[] ff15, int[] ff16)
	{
		for(int k = 0; k < 40; k++) {//Use best color pair of block (8 pixels) as initial colors
			// Seeds both column pairs with the block's best two-row pair. wff15 serves only as the
			// output here and is refilled below.
			findBestColorHeuristic(pic, 8 * k, y, wff15);
			wcolor01[k] = wcolor11[k] = wff15[0];
			wcolor02[k] = wcolor12[k] = wff15[1];
		}
		
		int[][] picb = new int[3][]; picb[0] = new int[3*(320+2)]; picb[1] = new int[3*(320+2)]; picb[2] = new int[3*(320+2)];
		int[][] buff = new int[3][]; buff[0] = new int[3*(320+2)]; buff[1] = new int[3*(320+2)]; buff[2] = new int[3*(320+2)];
		
		int bestError = Integer.MAX_VALUE;
			
        for(int iter = 0; iter < MAXITER; iter++) {
        	/* Choose random FF15[0], FF15[1], FF15[2], FF15[3] and FF16[0], FF16[1], FF16[2], FF16[3] */
			for(int k = 0; k < 4; k++) {
				wff15[k] = rand.nextInt(palIndex.length); wff16[k] = rand.nextInt(palIndex.length);
			}
			/* Update FF15[0], FF15[1], FF15[2], FF15[3] and FF16[0], FF16[1], FF16[2], FF16[3] */
			for(int subIter = 0; subIter < 8; subIter++) {
				int sBestError = Integer.MAX_VALUE, bci = 0;
				for(int c = 0; c < 121; c++) {
					int ci = palIndex[c];
					// Eight sub-iterations: even ones set wff15[subIter/2] and odd ones set
					// wff16[subIter/2], so all four register pairs are revisited.
					if(subIter % 2 == 0) wff15[subIter/2] = ci; else wff16[subIter/2] = ci;
					System.arraycopy(pic[y], 3, buff[0], 3, 960);
					System.arraycopy(pic[y+1], 3, buff[1], 3, 960);
					int err = convertDLine(buff, 0, 0, 320, wcolor01, wcolor02, wcolor11, wcolor12, wff15, wff16, false);
					if(err < sBestError) {sBestError = err; bci = ci;}
				}
				if(subIter % 2 == 0) wff15[subIter/2] = bci; else wff16[subIter/2] = bci;
			}
			
			System.arraycopy(pic[y+0], 3, picb[0], 3, 960);
			System.arraycopy(pic[y+1], 3, picb[1], 3, 960);
			for(int k = 0; k < 40; k++) {
				for(int subIter = 0; subIter < 4; subIter++) {//Update block-by-block
					int blockBErr = Integer.MAX_VALUE, bci = 0;
					for(int c = 0; c < 121; c++) {
						int ci = palIndex[c];
						// Cell colours are updated in the order 01, 11, 02, 12, so each pair's
						// first colour is settled before either second colour.
						if(subIter == 0) wcolor01[k] = ci;
						else if(subIter == 1) wcolor11[k] = ci;
						else if(subIter == 2) wcolor02[k] = ci;
						else if(subIter == 3) wcolor12[k] = ci;
						// 24 ints are 8 hires pixels, the span of one cell in this mode.
						System.arraycopy(picb[0], 3+24*k, buff[0], 3+24*k, 24);
						System.arraycopy(picb[1], 3+24*k, buff[1], 3+24*k, 24);
						int e = convertDLine(buff, 0, 8*k, 8*k+8, wcolor01, wcolor02, wcolor11, wcolor12, wff15, wff16, false);
						if(e < blockBErr) {blockBErr = e; bci = ci;}
					}
					if(subIter == 0) wcolor01[k] = bci;
					else if(subIter == 1) wcolor11[k] = bci;
					else if(subIter == 2) wcolor02[k] = bci;
					else if(subIter == 3) wcolor12[k] = bci;
				}
				convertDLine(picb, 0, 8*k, 8*k+8, wcolor01, wcolor02, wcolor11, wcolor12, wff15, wff16, false);
			}
			
			/* Test solution */
			System.arraycopy(pic[y], 3, buff[0], 3, 960);
			System.arraycopy(pic[y+1], 3, buff[1], 3, 960);
			int err = convertDLine(buff, 0, 0, 320, wcolor01, wcolor02, wcolor11, wcolor12, wff15, wff16, false);
			if(err < bestError) {
				bestError = err;
				System.arraycopy(wcolor01, 0, color01, 0, 40); System.arraycopy(wcolor02, 0, color02, 0, 40);
				System.arraycopy(wcolor11, 0, color11, 0, 40); System.arraycopy(wcolor12, 0, color12, 0, 40);
				System.arraycopy(wff15, 0, ff15, 0, 4); System.arraycopy(wff16, 0, ff16, 0, 4);
			}
        }
	}
	
	/**
	 * Find best color pair by brute force
	 * 
	 * @param pic Source image
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 * @param yMax Number of rows
	 * @param bestColor Best color
	 */
	private static void findBestColorBF(int[][] pic, int x, int y, int yMax, int[] bestColor)
	{
		int bestError = Integer.MAX_VALUE;
		bestColor[0] = 0; bestColor[1] = 0;
		
		int[] color = new int[2];//Current color to perform calculations with
			
		// Tries every unordered pair of distinct usable colours, 121*120/2 = 7260 candidates.
		// Passing bestError lets the error functions stop early, and a tie keeps the earlier pair.
		for(int c0 = 0; c0 < 120; c0++) {
			color[0] = palIndex[c0];
			for(int c1 = c0+1; c1 < 121; c1++) {
				color[1] = palIndex[c1];
				int error;
				if(cfMethod == CFMETHOD_SHADES)
					error = getBlockErrorWithShades(pic, x, y, yMax, bestError, color);
				else if(cfMethod == CFMETHOD_NORMAL)
					error = getBlockError(pic, x, y, yMax, bestError, color);
				else
					throw new RuntimeException("Unknown color fitting method.");
				// A candidate stopped early returns an error of at least bestError, so it can
				// never win here.
				if(bestError > error) {
					bestError = error;
					bestColor[0] = color[0];
					bestColor[1] = color[1];
				}
			}
		}
	}
	
	/**
	 * Find best color pair by heuristic search
	 * 
	 * @param pic Source image
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 * @param bestColor Best color
	 */
	private static void findBestColorHeuristic(int[][] pic, int x, int y, int[] bestColor)
	{
		// Two-row form, used to seed findBestColorsMCI.
		findBestColorHeuristic(pic, x, y, 2, bestColor);
	}
	
	/**
	 * Find best color pair by heuristic search
	 * 
	 * @param pic Source image
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 * @param yMax Number of rows
	 * @param bestColor Best color
	 */
	private static void findBestColorHeuristic(int[][] pic, int x, int y, int yMax, int[] bestColor)
	{
		// Coordinate descent that starts with index 0 for both colours. Even passes vary the first
		// colour with the second fixed, and odd passes vary the second; it stops after a pass
		// without improvement or after 16 passes. It may return the same colour twice.
		int bestError = Integer.MAX_VALUE;
		bestColor[0] = 0; bestColor[1] = 0;
		
		int[] color = new int[2];//Current color to perform calculations with
		
		boolean cont = true;
		for(int iter = 0; cont && iter < 16; iter++) {
			cont = false;
			for(int c = 0; c < 121; c++) {
				if(iter % 2 == 0) {
					color[0] = palIndex[c]; color[1] = bestColor[1];
				} else {
					color[0] = bestColor[0]; color[1] = palIndex[c];
				}
				int error;
				if(cfMethod == CFMETHOD_SHADES)
					error = getBlockErrorWithShades(pic, x, y, yMax, bestError, color);
				else if(cfMethod == CFMETHOD_NORMAL)
					error = getBlockError(pic, x, y, yMax, bestError, color);
				else
					throw new RuntimeException("Unknown color fitting method.");
				if(bestError > error) {
					bestError = error;
					bestColor[0] = color[0];
					bestColor[1] = color[1];
					cont = true;
				}
			}
		}
	}
	
	/**
	 * Get block color fitting error with shades
	 * 
	 * @param pic Source image
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 * @param yMax Number of rows
	 * @param bestError Maximum acceptable error
	 * @param color Color to perform calculations with
	 * @return Error value
	 */
	private static int getBlockErrorWithShades(int[][] pic, int x, int y, int yMax, int bestError, int[] color)
	{
		int color0r = paletteR[color[0]], color0g = paletteG[color[0]], color0b = paletteB[color[0]];
		int color1r = paletteR[color[1]], color1g = paletteG[color[1]], color1b = paletteB[color[1]];
		
		// The pair's own distance times ncfact is the starting error, which favours close pairs;
		// colours 80 apart with 0.25 start at 20.
		int error = (int)(dist(color0r, color0g, color0b, color1r, color1g, color1b) * ncfact);
			
		/* Get shades */
		for(int w = 0; w <= 8; w++) {
			// Nine blends from color0 (w=0) to color1 (w=8). For example, red channels 0 and 200
			// give 0, 25, 50, ... 200.
			shadeR[w] = (color0r*(8-w) + color1r*w)/8;
			shadeG[w] = (color0g*(8-w) + color1g*w)/8;
			shadeB[w] = (color0b*(8-w) + color1b*w)/8;
		}
			
		// Stops once the running error reaches bestError, so a rejected pair's returned value is
		// only a lower bound. No dithering is simulated here.
		for(int dy = 0; dy < yMax && error < bestError; dy++)
			for(int dx = 0; dx < 8 && error < bestError; dx++) {
				int e = Integer.MAX_VALUE;
				for(int w = 0; w <= 8; w++) {
					int ce = dist(pic[y+dy][3*(x+dx+1)+0], pic[y+dy][3*(x+dx+1)+1], pic[y+dy][3*(x+dx+1)+2], shadeR[w], shadeG[w], shadeB[w]);
					// Scans the blends from color0 and stops at the first one farther away than
					// the previous one, keeping the last non-increasing distance.
					if(ce > e) break;
					e = ce;
				}
				error += e;
			}
		
		return error;
	}
	
	/**
	 * Get block color fitting error
	 * 
	 * @param pic Source image
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 * @param yMax Number of rows
	 * @param bestError Maximum acceptable error
	 * @param color Color to perform calculations with
	 * @return Error value
	 */
	private static int getBlockError(int[][] pic, int x, int y, int yMax, int bestError, int[] color)
	{
		int color0r = paletteR[color[0]], color0g = paletteG[color[0]], color0b = paletteB[color[0]];
		int color1r = paletteR[color[1]], color1g = paletteG[color[1]], color1b = paletteB[color[1]];
		
		int error = 0;
		
		// Rows are copied in full even when the error loop stops early; padding columns are
		// written by diffusion but never read.
		for(int dy = 0; dy < yMax; dy++)//Copy block rows into work buffer (10 pixels per row with padding)
			System.arraycopy(pic[y+dy], x*3+3, workbuff, 3+30*dy, 3*8);
		
		for(int dy = 0; dy < yMax && error < bestError; dy++)
			for(int dx = 0; dx < 8 && error < bestError; dx++) {
				// Pixel (dx, dy) sits at column dx+1 of a ten-pixel row.
				int i = 3*(dx+1+10*dy);
				int r = workbuff[i+0], g = workbuff[i+1], b = workbuff[i+2];
				int e0 = dist(r, g, b, color0r, color0g, color0b);
				int e1 = dist(r, g, b, color1r, color1g, color1b);
				int dr, dg, db;
				// Ties go to color1.
				if(e0 < e1) {error += e0; dr = r - color0r; dg = g - color0g; db = b - color0b;}
				else {error += e1; dr = r - color1r; dg = g - color1g; db = b - color1b;}
				// Simulates Floyd-Steinberg inside the block, so the pair is judged on its
				// dithered result. No error is sent below the block's last row.
				if(dither == DITHER_FS) {
					workbuff[i+3] = fit(workbuff[i+3]+(dr*7)/16); workbuff[i+4] = fit(workbuff[i+4]+(dg*7)/16); workbuff[i+5] = fit(workbuff[i+5]+(db*7)/16);
					if(dy < yMax-1) {
						// Offsets 27, 30 and 33 address the pixels below-left, below and
						// below-right, one 30-int row down.
						workbuff[i+27] = fit(workbuff[i+27]+(dr*3)/16); workbuff[i+28] = fit(workbuff[i+28]+(dg*3)/16); workbuff[i+29] = fit(workbuff[i+29]+(db*3)/16);
						workbuff[i+30] = fit(workbuff[i+30]+(dr*5)/16); workbuff[i+31] = fit(workbuff[i+31]+(dg*5)/16); workbuff[i+32] = fit(workbuff[i+32]+(db*5)/16);
						workbuff[i+33] = fit(workbuff[i+33]+(dr*1)/16); workbuff[i+34] = fit(workbuff[i+34]+(dg*1)/16); workbuff[i+35] = fit(workbuff[i+35]+(db*1)/16);
					}
				}
			}
		
		return error;
	}
	
	/**
	 * Replaces each pixel of the block with the nearest of the nine blends of the chosen pair,
	 * using the same early-stopping scan as getBlockErrorWithShades. The new values stay in the
	 * shared buffer and feed later diffusion.
	 */
	private static void correct(int[][] pic, int x, int y, int yMax, int[] bestColor)
	{
		int color0 = bestColor[0], color1 = bestColor[1];
		int color0r = paletteR[color0], color0g = paletteG[color0], color0b = paletteB[color0];
		int color1r = paletteR[color1], color1g = paletteG[color1], color1b = paletteB[color1];
		
		for(int dy = 0; dy < yMax; dy++)
			for(int dx = 0; dx < 8; dx++) {
				int e = Integer.MAX_VALUE, bw = 0;
				for(int w = 0; w <= 8; w++) {
					int r = (color0r*(8-w) + color1r*w)/8;
					int g = (color0g*(8-w) + color1g*w)/8;
					int b = (color0b*(8-w) + color1b*w)/8;
					int ce = dist(pic[y+dy][3*(x+dx+1)+0], pic[y+dy][3*(x+dx+1)+1], pic[y+dy][3*(x+dx+1)+2], r, g, b);
					if(ce > e) break;
					e = ce; bw = w;
				}
				pic[y+dy][3*(x+dx+1)+0] = (color0r*(8-bw) + color1r*bw)/8;
				pic[y+dy][3*(x+dx+1)+1] = (color0g*(8-bw) + color1g*bw)/8;
				pic[y+dy][3*(x+dx+1)+2] = (color0b*(8-bw) + color1b*bw)/8;
			}
	}
	
	/**
	 * Clamps a channel to 0..255. Every diffusion write goes through it, which keeps dist's table
	 * index in range.
	 */
	private static final int fit(int v)
	{
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
	
	/**
	 * Both metrics return integers. For example, channel differences (3,4,0) give 5 and (1,1,0)
	 * give 1.
	 */
	private static final int dist(int r0, int g0, int b0, int r1, int g1, int b1)
	{
		// METRIC is 1, so distances are Euclidean and truncated through the sqrt table.
		if(METRIC == 0)
			return Math.abs(r0-r1) + Math.abs(g0-g1) + Math.abs(b0-b1);
		else
			return sqrt[sqr(r0-r1)+sqr(g0-g1)+sqr(b0-b1)];
	}
	
	private static final int sqr(int i)
	{
		return i*i;
	}
	
	/**
	 * Grabs a w by h block of packed ARGB pixels in row-major order, at index y*w+x. The
	 * converters read them with new Color(int), which ignores alpha. An interruption prints the
	 * stack trace and exits.
	 */
	private static int[] decodeImage(Image img, int w, int h)
	{
		int[] datRGB = new int[w*h];
		PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, datRGB, 0, w);
		try {
			pg.grabPixels();
		} catch(InterruptedException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return datRGB;
	}
	
	private static Image loadImage(String file)
	{
		System.out.println("Loading " + file + " ...");
		
		// Any name ending in .bmp, in any letter case, goes to the BMP reader. Everything else
		// goes through ImageIcon, which loads synchronously and reports a load status.
		if(file.toLowerCase().endsWith(".bmp")) {//That's a BMP file
			return new BMP(new File(file)).getImage();
		}
	
		try {
			ImageIcon icon = new ImageIcon(file);
			if(icon.getImageLoadStatus() != MediaTracker.COMPLETE) throw new IOException();//Missing or unreadable file
			return icon.getImage();
		} catch(Exception e) {
			System.err.println("Error during loading " + file);
			System.exit(1);
			// Never reached at run time, because System.exit does not return; the return satisfies
			// the method's type.
			return null;
		}
	}
}
