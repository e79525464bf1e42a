package inform.agent.web.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of a JPEG, GIF, PNG or BMP image: its format, its size in pixels and, where
 * the file records it, its resolution. Usage: setInput, then check, then the getters.
 */
public class ImageInfo {
	public static final int FORMAT_JPEG = 0;
	public static final int FORMAT_GIF = 1;
	public static final int FORMAT_PNG = 2;
	public static final int FORMAT_BMP = 3;

	private static final String[] FORMAT_NAMES = { "JPEG", "GIF", "PNG", "BMP" };
	private static final String[] MIME_TYPES = { "image/jpeg", "image/gif", "image/png", "image/bmp" };

	public void setInput(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/**
	 * @return true when the data starts with a known image header whose size could be read; a
	 *         truncated or unknown header gives false
	 */
	public boolean check() {
		format = -1;
		width = height = -1;
		physicalWidthDpi = physicalHeightDpi = -1;
		try {
			int b1 = in.readUnsignedByte(), b2 = in.readUnsignedByte();
			if (b1 == 0xFF && b2 == 0xD8)
				return checkJpeg();
			if (b1 == 'G' && b2 == 'I')
				return checkGif();
			if (b1 == 0x89 && b2 == 'P')
				return checkPng();
			if (b1 == 'B' && b2 == 'M')
				return checkBmp();
		} catch (IOException e) {
			// a truncated header is an unknown format
		}
		return false;
	}

	private boolean checkJpeg() throws IOException {
		while (true) {
			int marker = in.readUnsignedByte();
			if (marker != 0xFF)
				return false;
			marker = in.readUnsignedByte();
			while (marker == 0xFF)
				marker = in.readUnsignedByte();
			// standalone markers: TEM and RST0..RST7 carry no length
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
				continue;
			if (marker == 0xD9 || marker == 0xDA)
				return false;
			int length = in.readUnsignedShort() - 2;
			if (marker == 0xE0 && length >= 12) {
				byte[] app0 = new byte[length];
				in.readFully(app0);
				if (app0[0] == 'J' && app0[1] == 'F' && app0[2] == 'I' && app0[3] == 'F' && app0[4] == 0) {
					int units = app0[7] & 0xFF;
					int x = ((app0[8] & 0xFF) << 8) | (app0[9] & 0xFF);
					int y = ((app0[10] & 0xFF) << 8) | (app0[11] & 0xFF);
					// units 1: dots per inch, 2: dots per centimetre, 0: aspect ratio only
					if (units == 1) {
						physicalWidthDpi = x;
						physicalHeightDpi = y;
					} else if (units == 2) {
						physicalWidthDpi = x * 2.54;
						physicalHeightDpi = y * 2.54;
					}
				}
			} else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				// start of frame: precision, height, width
				in.readUnsignedByte();
				height = in.readUnsignedShort();
				width = in.readUnsignedShort();
				format = FORMAT_JPEG;
				return true;
			} else
				skip(length);
		}
	}

	private boolean checkGif() throws IOException {
		byte[] header = new byte[4];
		in.readFully(header);
		if (header[0] != 'F' || header[1] != '8' || (header[2] != '7' && header[2] != '9') || header[3] != 'a')
			return false;
		width = readShortLittleEndian();
		height = readShortLittleEndian();
		format = FORMAT_GIF;
		return true;
	}

	private boolean checkPng() throws IOException {
		byte[] signature = new byte[6];
		in.readFully(signature);
		if (signature[0] != 'N' || signature[1] != 'G' || signature[2] != 0x0D || signature[3] != 0x0A
				|| signature[4] != 0x1A || signature[5] != 0x0A)
			return false;
		// IHDR comes first; the resolution is in an optional pHYs chunk before the image data
		while (true) {
			int length = in.readInt();
			int type = in.readInt();
			if (type == 0x49484452) { // IHDR
				width = in.readInt();
				height = in.readInt();
				format = FORMAT_PNG;
				skip(length - 8 + 4);
			} else if (type == 0x70485973) { // pHYs
				int x = in.readInt(), y = in.readInt();
				// unit 1: pixels per metre, 0: aspect ratio only
				if (in.readUnsignedByte() == 1) {
					physicalWidthDpi = x * 0.0254;
					physicalHeightDpi = y * 0.0254;
				}
				skip(length - 9 + 4);
			} else if (type == 0x49444154 || type == 0x49454E44 || format != FORMAT_PNG) // IDAT, IEND
				return format == FORMAT_PNG;
			else
				skip(length + 4);
		}
	}

	private boolean checkBmp() throws IOException {
		skip(12);
		int headerSize = readIntLittleEndian();
		if (headerSize == 12) { // BITMAPCOREHEADER
			width = readShortLittleEndian();
			height = readShortLittleEndian();
		} else if (headerSize >= 40) {
			width = readIntLittleEndian();
			height = Math.abs(readIntLittleEndian()); // negative height: rows stored top-down
			skip(12);
			int x = readIntLittleEndian(), y = readIntLittleEndian(); // pixels per metre
			if (x > 0 && y > 0) {
				physicalWidthDpi = x * 0.0254;
				physicalHeightDpi = y * 0.0254;
			}
		} else
			return false;
		format = FORMAT_BMP;
		return true;
	}

	private int readShortLittleEndian() throws IOException {
		int b1 = in.readUnsignedByte();
		return b1 | (in.readUnsignedByte() << 8);
	}

	private int readIntLittleEndian() throws IOException {
		int low = readShortLittleEndian();
		return low | (readShortLittleEndian() << 16);
	}

	private void skip(int count) throws IOException {
		while (count > 0) {
			int skipped = in.skipBytes(count);
			if (skipped <= 0) {
				in.readUnsignedByte(); // throws at the end of the data
				skipped = 1;
			}
			count -= skipped;
		}
	}

	/** @return FORMAT_JPEG, FORMAT_GIF, FORMAT_PNG or FORMAT_BMP */
	public int getFormat() { return format; }

	public String getFormatName() { return FORMAT_NAMES[format]; }

	public String getMimeType() { return MIME_TYPES[format]; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	/** @return width in inches, or -1 when the file records no resolution */
	public double getPhysicalWidthInch() {
		return physicalWidthDpi > 0 ? width / physicalWidthDpi : -1;
	}

	/** @return height in inches, or -1 when the file records no resolution */
	public double getPhysicalHeightInch() {
		return physicalHeightDpi > 0 ? height / physicalHeightDpi : -1;
	}

	private DataInputStream in;
	private int format = -1;
	private int width = -1, height = -1;
	private double physicalWidthDpi = -1, physicalHeightDpi = -1;
}
