/*
 * Loads a node's content from metadata, decodes it with ImageIO through a temporary file, and
 * keeps a Graphics2D on the result for later rotate, scale and translate calls. The width and
 * height script properties are served by getWidth and getHeight.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.scripts.metadata.MetadataLibrary;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WebImage extends ScriptableObject {

	private static final String[] availJSPropertiesNames = new String[] { "width", "height" };
	         /**
	          * img and g2d are set together in loadGraphics; g2d draws into img.
	          */
	         transient BufferedImage img;
	         Graphics2D g2d;

	public WebImage(Scriptable scope, double nodeid) {
		setParentScope(scope);
		for (final String s : WebImage.availJSPropertiesNames) {
			defineProperty(s, WebImage.class , 0);
		}
		loadGraphics(nodeid);
	}

	@Override
	public String getClassName() {
		return "WebImage";
	}


	public void loadGraphics ( double nodeid )
	{
		try {
			BinaryObject data = MetadataLibrary._getNodeContent ( nodeid);
			// With a null suffix the temporary file gets the default ".tmp" suffix; ImageIO
			// detects the format from the content, not from the name.
			File f = File.createTempFile( "img", null );
			String filename = f.getPath();
			try (FileOutputStream	fileOutputStream = new FileOutputStream(filename);
				 OutputStream output = new BufferedOutputStream(fileOutputStream)) {
				//copy file
				output.write(data.getInternalBuffer(), 0, data.getSize());
			}
			File ff = new File (filename);
			// ImageIO.read returns null for unrecognised image data, which is reported as such.
			img = ImageIO.read(ff);
			f.delete();
			ff.delete();
			if (img == null)
				throw new InformException("Формат изображения узла " + nodeid + " не распознан");
		}
		catch (IOException ie)
		{
			// On an I/O error the cause is rethrown, since img would stay null.
			ie.printStackTrace();
			throw new RuntimeException(ie);
		}
		// Reached only when img is non-null, because the null case throws above.
		g2d=	img.createGraphics();
	}

	public int getWidth(){
		return img.getWidth();
	}

	public int getHeight(){
		return img.getHeight();
	}

	/**
	 * rot is in degrees and is converted to radians, so 90 becomes PI/2, rotating about the point
	 * (x, y). The transform affects only later drawing through g2d, not the image size.
	 */
	public void rotate ( double rot, int x, int y )
	{
		double PI = 3.14159265358979323846;
		g2d.rotate( PI * rot / 180.0, x, y);
	}
	public void scale ( double sx, double sy )
	{
		g2d.scale( sx, sy);
	}
	public void translate ( int sx, int sy )
	{
		g2d.translate( sx, sy);
	}
}
