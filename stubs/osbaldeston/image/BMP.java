/*
 * Replacement for the BMP reader osbaldeston.image.BMP, which no package registry serves.
 * It holds only what DfliConv.loadImage calls and hands the reading on to javax.imageio.ImageIO.
 */
package osbaldeston.image;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class BMP
{
	private Image image;

	public BMP(File file)
	{
		try {
			image = ImageIO.read(file);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		if(image == null) throw new UncheckedIOException(new IOException("Not a readable BMP file: " + file));
	}

	public Image getImage()
	{
		return image;
	}
}
