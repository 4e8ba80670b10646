/*
 * Loads bundled files from the classpath through this class's class loader, either as raw streams
 * or as decoded images.
 */
package pl.galmelix.szafirhost.resources;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class Res {
	public static InputStream getStream(final String filename) {
		return Res.class.getClassLoader().getResourceAsStream(filename);
	}

	public static Image getImage(final String filename) {
		// ImageIO.read leaves the stream open
		try (InputStream in = getStream(filename)) {
			return ImageIO.read(in);
		} catch (IOException e) {
			// A read failure is printed and reported as a null image.
			e.printStackTrace();
			return null;
		}
	}
}
