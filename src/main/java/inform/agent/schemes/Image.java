/*
 * Holds an image shape's bitmap (width, height, pixel bytes, pixel format, palette), its
 * transparent color, alignment, clip and reference points and four crop percentages, and moves
 * them through the tagged binary format. parse reads tags 41–50 into the fields and hands a nested
 * tag 3 stream to the parent class. writeTaggedData writes that nested parent block first, then
 * the same tags, leaving out default values. Crop percentages travel separately, inside a nested
 * tag 15 block, through readExtraTagged and writeExtraTagged. assign copies the bitmap fields into
 * another Image, and saveBitmapToStream builds a BMP file from them, using pixelFormatToColorSize
 * to turn the format code into bits per pixel.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

/**
 * Класс, определяющий геометрию изображения<br/>
 * Содержимое изображения сериализуется в виде ключ+значение
 * (в двоичной сериализации это Tag+Value соотвественно).
 */
public class Image extends Rectangle {

    /**
     * ширина битовой матрицы изображения
     */
    protected int BmpWidth = 0;
    public int getBmpWidth() {
		return BmpWidth;
	}

	public void setBmpWidth(int bmpWidth) {
		BmpWidth = bmpWidth;
	}

	public int getBmpHeight() {
		return BmpHeight;
	}

	public void setBmpHeight(int bmpHeight) {
		BmpHeight = bmpHeight;
	}

	/**
	 * ImageSize goes out as tag 44 and is used by saveBitmapToStream both as biSizeImage and as
	 * the pixel-data part of bfSize.
	 */
	public int getImageSize() {
		return ImageSize;
	}

	public void setImageSize(int imageSize) {
		ImageSize = imageSize;
	}

	public byte[] getBmp() {
		return Bmp;
	}

	public void setBmp(byte[] bmp) {
		Bmp = bmp;
	}

	/**
     * высота битовой матрицы изображения
     */
    protected int BmpHeight = 0;

    /**
     * цвет, принимаемый за прозрачный
     */
    protected Color TranspColor = null;

    /**
     * выравнивание картинки
     */
    protected int Align = 0;

    /**
     * массив точек,
     * обрамляющий маркер
     */
    protected double[] ClipPoints = null;

    /**
     * координаты опорных
     * точек 
     */
    protected double[] ReperPoints = null;

    /**
     * Размер изображения
     */
    protected int ImageSize = 0;

    /**
     * Массив,  содержащий информацию о 
     * точках изображения
     */
    protected byte[] Bmp = null;

    /**
     * формат пикселей 
     */
    protected byte PixelFormat = 0x06;

    /**
     * массив записей, определяющий палитру 
     */
    protected int[] Pallete = null;
	/**
	 * These are not part of writeTaggedData; they move only through the tag 15 block of
	 * readExtraTagged and writeExtraTagged, and start at 0.0.
	 */
	protected double LeftCropPercentage;		// левая граница обрезки, в процентах
	protected double TopCropPercentage;			// верхняя граница обрезки, в процентах
	protected double RightCropPercentage;		// правая граница обрезки, в процентах
	protected double BottomCropPercentage;		// нижняя граница обрезки, в процентах
	
	/**
	 * Inner tags used only inside the tag 15 crop block, read by a separate sub-reader, so they
	 * can overlap outer tag numbers such as 3 without conflict.
	 */
	private static final int TAG_LEFT_CROP_PERCENTAGE = 1;
	private static final int TAG_TOP_CROP_PERCENTAGE = 2;
	private static final int TAG_RIGHT_CROP_PERCENTAGE = 3;
	private static final int TAG_BOTTOM_CROP_PERCENTAGE = 4;

	private static final double EPSILON = 1.e-7;

    /**
     * Dest is cast to Image only after the parent copy, so a Dest of another class throws
     * ClassCastException with its parent fields already overwritten.
     */
    @Override
    public void assign(BaseGraphic Dest)
            throws IllegalAccessException, InstantiationException {
        super.assign(Dest);
        Image shape = (Image)Dest;
        shape.BmpWidth = BmpWidth;
        shape.BmpHeight = BmpHeight;
        shape.TranspColor = TranspColor;
        shape.Align = Align;
        shape.ImageSize = ImageSize;
        shape.PixelFormat = PixelFormat;
        // Every array is deep-copied; a null array is copied as null.
        int count = ClipPoints == null ? 0 : ClipPoints.length;
        shape.ClipPoints = ClipPoints == null ? null : new double[count];
        for(int i = 0; i < count; i++){
            shape.ClipPoints[i] = ClipPoints[i];
        }
        count = ReperPoints == null ? 0 : ReperPoints.length;
        shape.ReperPoints = ReperPoints == null ? null : new double[count];
        for(int i = 0; i < count; i++){
            shape.ReperPoints[i] = ReperPoints[i];
        }
        count = Bmp == null ? 0 : Bmp.length;
        shape.Bmp = Bmp == null ? null : new byte[count];
        for(int i = 0; i < count; i++){
            shape.Bmp[i] = Bmp[i];
        }
        count = Pallete == null ? 0 : Pallete.length;
        shape.Pallete = Pallete == null ? null : new int[count];
        for(int i = 0; i < count; i++){
            shape.Pallete[i] = Pallete[i];
        }
    }

    /**
     * Loops until getNextTag returns 0, so tags may come in any order and a repeated tag
     * overwrites the earlier value. Unknown tags match no case, and fields whose tag is absent
     * keep their current values; for example, PixelFormat stays 0x06 when tag 47 is missing.
     */
    @Override
    protected void parse(SchemeParser Parser, TaggedReader reader)
            throws IOException, TaggedReaderException {
        TaggedReader StreamReader = null;
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 3:
                    // Tag 3 carries the parent's data as the nested stream that writeTaggedData
                    // builds; a null sub-reader leaves the parent fields untouched.
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        super.parse(Parser, StreamReader);
                    }
                    break;
                case 41:
                    BmpWidth = reader.getInt();
                    break;
                case 42:
                    BmpHeight = reader.getInt();
                    break;
                case 43:
                    TranspColor = SchemeParser.parseColor(reader.getInt());
                    break;
                case 44:
                    ImageSize = reader.getInt();
                    break;
                case 45:
                    Align = reader.getInt();
                    break;
                case 46:
                    Bmp = reader.getRaw();
                    break;
                case 47:
                    PixelFormat = reader.getByte();
                    break;
                case 48:
                    // Tags 48–50 are raw blocks decoded as little-endian int or double arrays, the
                    // inverse of the LittleEndian encoders used when writing.
                    Pallete = LittleEndian.toIntArray(reader.getRaw());
                    break;
                case 49:
                    ClipPoints = LittleEndian.toDoubleArray(reader.getRaw());
                    break;
                case 50:
                    ReperPoints = LittleEndian.toDoubleArray(reader.getRaw());
                    break;
            }
        }
    }

    /**
     * Only outer tag 15 is handled here, and every other tag goes to the parent. Inner tags other
     * than 1–4 are ignored, and a missing one leaves its percentage unchanged.
     */
    protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {

        switch (tag) {
            case 15:
                TaggedReader subReader = reader.getStreamReader();

                if (subReader != null) {
                    while (subReader.getNextTag() != 0) {
                        switch (subReader.getCurrentTag()) {
                            case TAG_LEFT_CROP_PERCENTAGE:
                            {
                                LeftCropPercentage = subReader.getDouble();
                            }
                            break;

                            case TAG_TOP_CROP_PERCENTAGE:
                            {
                                TopCropPercentage = subReader.getDouble();
                            }
                            break;

                            case TAG_RIGHT_CROP_PERCENTAGE:
                            {
                                RightCropPercentage = subReader.getDouble();
                            }
                            break;

                            case TAG_BOTTOM_CROP_PERCENTAGE:
                            {
                                BottomCropPercentage = subReader.getDouble();
                            }
                            break;
                        }
                    }
                }
                break;
            default:
                super.readExtraTagged(parser, reader, tag);
                break;
        }
    }

    @Override
    protected void actualPaint(Graphics2D g2d, SchemeEngine Engine)
            throws IllegalAccessException, InstantiationException {

    }

	/**
	 * Resets ClipPoints to the bitmap's corners as x,y pairs in the order (0,0), (W,0), (W,H),
	 * (0,H); with BmpWidth 100 and BmpHeight 50 the array becomes 0,0, 100,0, 100,50, 0,50. An
	 * existing array is reused and must have length 8, which the assert checks only when
	 * assertions are enabled.
	 */
	void initClipPoints() {
		if (ClipPoints == null) {
			ClipPoints = new double[8];
		}
		assert ClipPoints.length == 8;
		ClipPoints[0] = 0.0;
		ClipPoints[1] = 0.0;
		ClipPoints[2] = BmpWidth;
		ClipPoints[3] = 0.0;
		ClipPoints[4] = BmpWidth;
		ClipPoints[5] = BmpHeight;
		ClipPoints[6] = 0.0;
		ClipPoints[7] = BmpHeight;
	}

    /**
     * Сохраняет изображение в виде битового потока. Вызов synchronize обязателен
     */
    @Override
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult)
			throws IOException {
		if (writer == null) {
			return;
		}

		// Стандартные данные фигуры, принадлежащие предку в стандартном потоке
		{
			// The parent's data is buffered first so it can be embedded as one raw tag 3 block for
			// parse to hand back to the parent; if the parent writes nothing, tag 3 is omitted.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			TaggedWriter subWriter = new TaggedWriter(os);
			super.writeTaggedData(subWriter, clipboard, simult);
			subWriter.flush();
			if (os.size() > 0) {
				writer.putRaw(3, os);
			}
		}

		// ширина битовой матрицы изображения 
		writer.putInt32(41, BmpWidth);
		
		// высоты битовой матрицы изображения
		writer.putInt32(42, BmpHeight);
		
		// Цвет, принимаемый за прозрачный
		if (TranspColor != null && TranspColor != Color.WHITE){
			// Written only when the color is set and is not the Color.WHITE constant object;
			// otherwise tag 43 is absent and parse leaves TranspColor as it was.
			SchemeUtils.writeColor(writer, 43, TranspColor);
		}
	
		// Выравнивание
		if (Align != 0) {
			writer.putInt32(45, Align);
		}
		
		// Обрамляющий маркер
		if (ClipPoints != null && ClipPoints.length > 0) {
			writer.putRaw(49,
					LittleEndian.doubleArrayToBinary(ClipPoints));
		}
		
		// Координаты опорных точек
		if (ReperPoints != null && ReperPoints.length == 4 &&
				(ReperPoints[0] != 0.0 ||
				ReperPoints[1] != 0.0 || ReperPoints[2] != 0.0 || ReperPoints[3] != 0.0)) {
			// Reference points go out only in the four-value form; arrays of any other length, or
			// four zeros, are not written.
			writer.putRaw(50,
					LittleEndian.doubleArrayToBinary(ReperPoints));
		}
		
		// Размер изображения
		writer.putInt32(44, ImageSize);
		
		// Изображение
		writer.putRaw(46, Bmp, ImageSize);
		
		// 0x06 is the field's default, so it is left out and parse keeps that default; any other
		// format goes out as a single byte.
		if (PixelFormat != 0x06) {
			writer.putInt08(47, PixelFormat);
		}
		
		// Палитра
		if (Pallete != null && Pallete.length > 0) {
			writer.putRaw(48,
					LittleEndian.intArrayToBinary(Pallete, Pallete.length));
		}
	}

	/**
	 * The parent's extra tags come first. Each percentage enters the crop buffer only when
	 * SchemeUtils.isEqual against EPSILON does not match, and when none qualify the buffer stays
	 * empty and tag 15 is not written.
	 */
	@Override
	protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {

		super.writeExtraTagged(writer);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter cropInfo = new TaggedWriter(os);

		if (!SchemeUtils.isEqual(LeftCropPercentage, EPSILON)) {
			cropInfo.putDouble(TAG_LEFT_CROP_PERCENTAGE, LeftCropPercentage);
		}

		if (!SchemeUtils.isEqual(TopCropPercentage, EPSILON)) {
			cropInfo.putDouble(TAG_TOP_CROP_PERCENTAGE, TopCropPercentage);
		}

		if (!SchemeUtils.isEqual(RightCropPercentage, EPSILON)) {
			cropInfo.putDouble(TAG_RIGHT_CROP_PERCENTAGE, RightCropPercentage);
		}

		if (!SchemeUtils.isEqual(BottomCropPercentage, EPSILON)) {
			cropInfo.putDouble(TAG_BOTTOM_CROP_PERCENTAGE, BottomCropPercentage);
		}

		cropInfo.flush();

		if (os.size() > 0) {
			writer.putRaw(15, os);
		}
	}

	@Override
    public int shapeType() {
        return 217;
    }

    private final static int version = LittleEndian.getInt(new byte[]{0x0, 0x0, 0x1d, 0x7}, 0);

    @Override
    public int shapeVersion() {
        return version;
    }    

    /**
     * Сохранение в формате BMP
     */
    public void saveBitmapToStream(java.io.ByteArrayOutputStream out) throws IOException{
        // A null stream is ignored. The output is the 14-byte file header, the 40-byte info
        // header, an optional color table and then the Bmp bytes, with every number written
        // little-endian by intToWord and intToDWord.
        if (out == null) return;
        int BITMAPFILEHEADER_SIZE = 14;
        int BITMAPINFOHEADER_SIZE = 40;

        byte[] bfType = new byte[]{(byte)'B', (byte)'M'};
        int bfSize = 0;
        int bfReserved1 = 0;
        int bfReserved2 = 0;
        int bfOffBits = BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;

        int biSize = BITMAPINFOHEADER_SIZE;
        int biWidth = BmpWidth;
        int biHeight = BmpHeight;
        int biPlanes = 1;
        int biBitCount = pixelFormatToColorSize(PixelFormat);
        int biCompression = 0;
        int biSizeImage = ImageSize;
        int biXPelsPerMeter = 0;
        int biYPelsPerMeter = 0;
        int biClrUsed = 0;
        int biClrImportant = 0;
        
        // For example, format 3 (8 bits) with a 256-entry palette moves bfOffBits from 54 to 54 +
        // 1024 = 1078, and an ImageSize of 10000 then gives a bfSize of 11078.
        if (Pallete != null && biBitCount < 16 && PixelFormat != 1) {
        	// Each palette entry takes four bytes, as intArrayToBinary writes below.
        	bfOffBits += Pallete.length * 4;
        }
        bfSize = bfOffBits + ImageSize;

        //пишем хидер
        out.write(bfType);
        out.write(intToDWord(bfSize));
        out.write(intToWord(bfReserved1));
        out.write(intToWord(bfReserved2));
        out.write(intToDWord(bfOffBits));

        out.write(intToDWord(biSize));
        out.write(intToDWord(biWidth));
        out.write(intToDWord(biHeight));
        out.write(intToWord(biPlanes));
        out.write(intToWord(biBitCount));
        out.write(intToDWord(biCompression));
        out.write(intToDWord(biSizeImage));
        out.write(intToDWord(biXPelsPerMeter));
        out.write(intToDWord(biYPelsPerMeter));        
        out.write(intToDWord(biClrUsed));
        out.write(intToDWord(biClrImportant));
        
		// палитра пишется только для форматов менее 16 бит, кроме однобитного
		if (Pallete != null
				&& biBitCount < 16
				&& PixelFormat != 1) {
			// This condition must match the one that moved bfOffBits, or the header offset would
			// not point at the pixel data.
			out.write(LittleEndian.intArrayToBinary(Pallete, Pallete.length));
        }
        //пишем само изображение
        out.write(this.Bmp);
        out.flush();
    }

    /**
     * Keeps only the low 16 bits, least significant byte first: 0x1234 becomes {0x34, 0x12}.
     */
    private static byte[] intToWord(int parValue){
        byte[] retValue = new byte[2];

        retValue[0] = (byte) (parValue     & 0xFF);
        retValue[1] = (byte) (parValue >> 8  & 0xFF);
        return retValue;
    }
    /**
     * Splits all 32 bits least significant byte first, so 1078 (0x436) becomes {0x36, 0x04, 0x00,
     * 0x00}.
     */
    private static byte[] intToDWord(int parValue){
        byte[] retValue = new byte[4];
        retValue[0] = (byte) (parValue      & 0xFF);
        retValue[1] = (byte) (parValue >> 8   & 0xFF);
        retValue[2] = (byte) (parValue >> 16  & 0xFF);
        retValue[3] = (byte) (parValue >> 24  & 0xFF);
        return retValue;
    }
    /**
     * конвертирует формат диаграммы в число бит на пиксель битмапа
     */
    
    public static short pixelFormatToColorSize(int pixelFormat){
        // Any code outside 1–6, including 0, maps to 32 bits. The default format 0x06 gives 24,
        // which is not below 16, so such bitmaps get no color table.
        switch (pixelFormat){
            case 1: return 1;

            case 2: return 4;

            case 3: return 8;

            case 4:
            case 5: return 16;

            case 6: return 24;

            default: return 32;
        }

    }
}
