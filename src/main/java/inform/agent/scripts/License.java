/*
 * Builds, signs, encodes and checks license keys for a fixed set of product codes, and exposes the
 * license fields as script properties and functions. A key is Base64 text of a tagged record that
 * holds a nested tagged content record, an EdDsa signature over those content bytes and,
 * optionally, an install date. getContent turns the fields into content bytes and loadContent
 * reads them back. generateKey signs with the private key file set through setPpk.
 * setLicenseContent and checkLicence verify a key and load its content, while install only
 * verifies it and re-encodes it with the current time as the install date. All of these methods
 * write the same instance fields, and each parse first clears installDate and licenseNo.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.EdDsa;
import inform.agent.Ini;
import inform.agent.VersionInfo;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;

public class License extends SmartScriptableObject
{
//	Идентификаторы продуктов
	public static final int PRODUCT_ID_AM       = 1;
	public static final int PRODUCT_ID_PHA      = 2;
	public static final int PRODUCT_ID_AMCONSOLE = 3;
	public static final int PRODUCT_ID_PHX      = 4;
	public static final int PRODUCT_ID_RE       = 5;
	public static final int PRODUCT_ID_AVES     = 6;
	public static final int PRODUCT_ID_METADATA = 7;
	public static final int PRODUCT_ID_CLIENT_V6 = 8;

//	Типы лицензий
	public static final int LICENCE_TYPE_GENERAL= 0;
	public static final int LICENCE_TYPE_DEMO   = 1;
	public static final int LICENCE_TYPE_TRIAL  = 2;

	/**
	 * Lowest client limit effectiveClientLimit will return when a limit applies; the two trial
	 * texts below embed it, so they read "2".
	 */
	public static final int MIN_CONNECTION_COUNT = 2;

	public static final String TRIAL_AGENT_LICENSE_TEXT = "Условно-бесплатная лицензия сервера.\r\nОграничение подключений клиентов: " + MIN_CONNECTION_COUNT + " шт";
	public static final String TRIAL_METADATA_LICENSE_TEXT = "Условно-бесплатная лицензия базы данных.\r\nОграничение подключений клиентов: " + MIN_CONNECTION_COUNT + " шт";

//	Теги/поля
	public static final int TAG_LICENCE_FILE_CONTENT       = 1;
	public static final int TAG_LICENCE_FILE_SIGNATURE     = 2;
	public static final int TAG_LICENCE_FILE_INSTALL_DATE  = 3;


	public static final int TAG_LICENCE_PRODUCT         = 1;   //  номер продукта
	public static final int TAG_LICENCE_TEXT            = 2;   //  лицензионное сообщение
	public static final int TAG_LICENCE_MIN_VERSION     = 3;   //  мин. версия продукта
	public static final int TAG_LICENCE_MAX_VERSION     = 4;   //  макс. версия продукта
	public static final int TAG_LICENCE_MIN_PRODUCT_DATE= 5;   //  мин. дата продукта
	public static final int TAG_LICENCE_MAX_PRODUCT_DATE= 6;   //  макс. дата продукта
	public static final int TAG_LICENCE_MIN_LICENCE_DATE= 7;   //  начало действия лицензии
	public static final int TAG_LICENCE_MAX_LICENCE_DATE= 8;   //  окончание действия лицензии
	public static final int TAG_LICENCE_LICENCE_TYPE    = 9;   //  тип лицензии (лицензия; тест-драйв; демо)
	public static final int TAG_LICENCE_SIGN_DATE       =10;   //  дата создания лицензии
	public static final int TAG_LICENCE_CLIENT_LIMIT    =11;   //  лимит количества подключенных клиентов
	public static final int TAG_LICENCE_SOLUTION_CODE   =12;	//	идентификатор прикладного решения
	public static final int TAG_LICENCE_DATA_LIMIT      =13;	//	лимит объема данных прикладного решения


///////////////////////////////////////////////////////////////////////////////////////////////////

	@PropertyTag
	public String getText() { return text; }
	public void setText(String text) {
		this.text = text;
	}

	@PropertyTag
	public int getProductCode() { return productCode; }
	public void setProductCode(int product) {
		productCode = product;
	}

	@PropertyTag
	public String getMinVersion()
	{
		// A version of 0 means no limit. The getter shows it as an empty string and the setter
		// maps an empty value back to 0, so the value round-trips through scripts.
		if (minVersion == 0)
			return "";

		return TagVersionInfo.toString(minVersion);
	}
	public void setMinVersion(String value)
	{
		if (Strings.isVoid(value))
			minVersion = 0;
		else
			minVersion = TagVersionInfo.fromString(value);
	}

	@PropertyTag
	public String getMaxVersion()
	{
		if (maxVersion == 0)
			return "";

		return TagVersionInfo.toString(maxVersion);
	}
	public void setMaxVersion(String value)
	{
		if (Strings.isVoid(value))
			maxVersion = 0;
		else
			maxVersion = TagVersionInfo.fromString(value);
	}

	@PropertyTag
	public double getMinProductDate() { return minProductDate; }
	public void setMinProductDate(double value)	{ minProductDate = value; }

	@PropertyTag
	public double getMaxProductDate() { return maxProductDate; }
	public void setMaxProductDate(double value) { maxProductDate = value; }

	@PropertyTag
	public double getMinLicenceDate() { return minLicenceDate; }
	public void setMinLicenceDate(double value) { minLicenceDate = value; }

	@PropertyTag
	public double getMaxLicenceDate() { return maxLicenceDate; }
	public void setMaxLicenceDate(double value) { maxLicenceDate = value; }

	/**
	 * Alternate spelling of the licence-date properties; both pairs read and write the same
	 * minLicenceDate and maxLicenceDate fields.
	 */
	@PropertyTag
	public double getMinLicenseDate() { return minLicenceDate; }
	public void setMinLicenseDate(double value) { minLicenceDate = value; }

	@PropertyTag
	public double getMaxLicenseDate() { return maxLicenceDate; }
	public void setMaxLicenseDate(double value) { maxLicenceDate = value; }

	@PropertyTag
	public boolean isTrial()
	{
		return licenceType == LICENCE_TYPE_TRIAL;
	}

	@PropertyTag
	public boolean isDemo()
	{
		return licenceType == LICENCE_TYPE_DEMO;
	}

	@PropertyTag
	public boolean isGeneral()
	{
		return licenceType == LICENCE_TYPE_GENERAL;
	}

	/**
	 * Only the type code is stored. The is* properties compare it against the three constants, so
	 * a type loaded from another code makes all three false.
	 */
	@FunctionTag
	public void setTrial()
	{
		licenceType = LICENCE_TYPE_TRIAL;
	}

	@FunctionTag
	public void setDemo()
	{
		licenceType = LICENCE_TYPE_DEMO;
	}

	@FunctionTag
	public void setGeneral()
	{
		licenceType = LICENCE_TYPE_GENERAL;
	}

	@PropertyTag
	public double getSignDate() { return signDate; }

	@PropertyTag
	public String getNo() { return licenseNo; }

	@PropertyTag
	public String getPpk() { return ppkPath; }
	public void setPpk(String ppkPath) { this.ppkPath = ppkPath; }

	@FunctionTag
	public String generateKey()
	{
		ByteArrayOutputStream content = getContent();
		// The signature covers exactly the serialized content bytes. The readers verify against
		// the same raw bytes, so the content must not be re-serialized between signing and
		// verifying.
		byte[] signature = EdDsa.createSignature(ppkPath, content.internalBuffer(), content.size());

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		try
		{
			out.putRaw(TAG_LICENCE_FILE_CONTENT, content);
			out.putRaw(TAG_LICENCE_FILE_SIGNATURE, signature);

			// An install date of 0 is not written, and readers that find no tag 3 leave
			// installDate at 0.
			if (installDate != 0)
				out.putDouble(TAG_LICENCE_FILE_INSTALL_DATE, installDate);

			out.flush();
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e);
		}

		// The number is computed from the same content bytes a reader will find under tag 1, so
		// the issuer and the installer display the same number.
		calcLicenseNo(content.internalBuffer(), content.size());

		byte[] bytes = data.toByteArray();
		String result = Base64.getEncoder().encodeToString(bytes);

		return result;
	}

	/**
	 * Removes every char up to and including the space (line breaks, tabs, spaces) before
	 * decoding, so keys pasted with wrapped lines still decode; for example "QUJD\r\nREVG" becomes
	 * "QUJDREVG". The first loop avoids building a copy when nothing needs to be stripped.
	 */
	private byte[] base64LicenceToBytes(String licence)
	{
		boolean needTransform = false;
		int count = licence.length();
		for (int i = 0; i < count; i++)
		{
			char ch = licence.charAt(i);
			if (0 <= ch && ch <= ' ')
			{
				needTransform = true;
				break;
			}
		}


		if (needTransform)
		{
			StringBuilder licenceBuilder = new StringBuilder();
			int length = licence.length();
			for (int i = 0; i < length; i++)
			{
				char ch = licence.charAt(i);
				if (0 <= ch && ch <= ' ')
					continue;

				licenceBuilder.append(ch);
			}
			licence = licenceBuilder.toString();
		}

		return Base64.getDecoder().decode(licence);
	}

	/**
	 * Parses a key into this object and throws with a user message if it is malformed or lacks
	 * content or a signature. The license number is set as soon as the content tag is read, before
	 * the signature check.
	 */
	public void setLicenseContent(String licence)
	{
		installDate = 0;
		licenseNo = null;

		byte[] content   = null;
		byte[] signature = null;

		byte[] bytes = base64LicenceToBytes(licence);
		ByteArrayInputStream data = new ByteArrayInputStream(bytes);
		TaggedReader in = new TaggedReader(data, bytes.length);
		try
		{
			while (in.next())
			{
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_FILE_CONTENT: content = in.getRaw();
						calcLicenseNo(content, content.length);
						break;

					case TAG_LICENCE_FILE_SIGNATURE: signature = in.getRaw(); break;
					case TAG_LICENCE_FILE_INSTALL_DATE: installDate = in.getDouble(); break;
				}
			}
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ.");
		}

		// Both parts are required; a key that decodes but has only one of them is rejected with
		// the same message as a malformed one.
		if (content == null || signature == null)
			throw new InformException("Ключ активации не содержит лицензии. Выберите другой ключ.");

		// Verification runs before loadContent, so fields are replaced only after this call
		// returns.
		EdDsa.verifySignature(signature, signature.length, content, content.length);
		loadContent(content);
	}

	@PropertyTag
	public double getInstallDate() { return installDate; }

	@PropertyTag
	public int getClientLimit()
	{
		return clientLimit;
	}

	@PropertyTag
	public String getSolutionCode()
	{
		return solutionCode;
	}
	public void setSolutionCode(String value)
	{
		solutionCode = !Strings.isVoid(value) ? value : "";
	}

	@PropertyTag
	public double getDataLimit()
	{
		return dataLimit;
	}
	public void setDataLimit(double value)
	{
		dataLimit = (long)value;
	}


	public void setClientLimit(int clientLimit)
	{
		this.clientLimit = clientLimit;
	}

	/**
	 * A stored limit of 0 falls back to the configured Ini.MaxConnectionCount. Any non-zero result
	 * below 2 is raised to 2: a limit of 1 gives 2, while 0 with a configured 0 stays 0.
	 */
	public int effectiveClientLimit()
	{
		int effective = clientLimit == 0 ? Ini.MaxConnectionCount : clientLimit;
		if (effective != 0 && effective < MIN_CONNECTION_COUNT)
			effective = MIN_CONNECTION_COUNT;

		return effective;
	}


	/**
	 * Verifies a key and returns a new Base64 key with the same content and signature plus the
	 * current time as the install date. Any install date in the input is ignored because the
	 * switch has no case for tag 3. The fields of this object are not loaded from the content.
	 */
	public String install(String licence)
	{
		installDate = 0;
		licenseNo = null;

		byte[] content   = null;
		byte[] signature = null;

		byte[] bytes = base64LicenceToBytes(licence);
		ByteArrayInputStream inputData = new ByteArrayInputStream(bytes);
		TaggedReader in = new TaggedReader(inputData, bytes.length);
		try
		{
			while (in.next())
			{
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_FILE_CONTENT: content = in.getRaw(); break;
					case TAG_LICENCE_FILE_SIGNATURE: signature = in.getRaw(); break;
				}
			}
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ.");
		}

		if (content == null || signature == null)
			throw new InformException("Ключ активации не содержит лицензии. Выберите другой ключ.");

		EdDsa.verifySignature(signature, signature.length, content, content.length);

		// The install date sits outside the signed content, so adding it keeps the signature
		// valid.
		installDate = DateTime.currentDateTime();
		calcLicenseNo(content, content.length);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		try
		{
			out.putRaw(TAG_LICENCE_FILE_CONTENT, content);
			out.putRaw(TAG_LICENCE_FILE_SIGNATURE, signature);

			out.putDouble(TAG_LICENCE_FILE_INSTALL_DATE, installDate);
			out.flush();
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e);
		}

		return Base64.getEncoder().encodeToString(data.toByteArray());
	}

	/**
	 * Reports failure through the log and a false result rather than throwing for decode,
	 * structure and signature problems. The product check happens after loadContent, so on a
	 * product mismatch the fields already hold the other product's license.
	 */
	public boolean checkLicence(int productId, String licence)
	{
		installDate = 0;
		licenseNo = null;

		byte[] content   = null;
		byte[] signature = null;

		byte[] bytes = base64LicenceToBytes(licence);

		ByteArrayInputStream data = new ByteArrayInputStream(bytes);

		TaggedReader in = new TaggedReader(data, bytes.length);
		try
		{
			while (in.next())
			{
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_FILE_CONTENT: content = in.getRaw();
						calcLicenseNo(content, content.length);
						break;

					case TAG_LICENCE_FILE_SIGNATURE: signature = in.getRaw(); break;
					case TAG_LICENCE_FILE_INSTALL_DATE: installDate = in.getDouble(); break;
				}
			}
		}
		catch (Throwable e)
		{
			Core.logger.error(null,
					InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ."));
			return false;
		}

		if (content == null || signature == null)
		{
			Core.logger.error(null,
					new InformException("Ключ активации не содержит лицензии. Выберите другой ключ."));

			return false;
		}

		if (EdDsa.isSignValid(signature, signature.length, content, content.length))
		{
			loadContent(content);
			if (productCode != productId)
				return false;

			return true;
		}

		return false;
	}

	/**
	 * Appends a readable summary to the caller's builder. Each line is added only when its value
	 * is non-zero or non-empty, except the term line, which is always added and reads "не
	 * ограничен" when both licence dates are 0.
	 */
	public void limitsToString(final StringBuilder text)
	{
		text.append(this.text);

		if (!Strings.isVoid(licenseNo))
			text.append("\r\nНомер лицензии: ").append(licenseNo);

		if (signDate != 0)
			text.append("\r\nЛицензия выдана: ").append(DateTime.toText(signDate));

		if (installDate != 0)
			text.append("\r\nДата установки: ").append(DateTime.toText(installDate));

		if (minVersion != 0 || maxVersion != 0)
		{
			text.append("\r\nОграничение версии:");
			if (minVersion != 0)
				text.append(" от ").append(VersionInfo.toString(minVersion));

			if (maxVersion != 0)
				text.append(" до ").append(VersionInfo.toString(maxVersion));
		}

		if (minProductDate != 0 || maxProductDate != 0)
		{
			text.append("\r\nОграничение на обновление:");
			if (minProductDate != 0)
				text.append(" от ").append(DateTime.toText((long)minProductDate));

			if (maxProductDate != 0)
				text.append(" до ").append(DateTime.toText((long)maxProductDate));
		}

		{
			text.append("\r\nСрок использования лицензии:");
			if (minLicenceDate != 0)
				text.append(" от ").append(DateTime.toText((long) minLicenceDate));

			if (maxLicenceDate != 0)
				text.append(" до ").append(DateTime.toText((long) maxLicenceDate));
			else
			{
				if (minLicenceDate == 0)
					text.append(" не ограничен");
			}
		}

		if (clientLimit != 0)
			text.append("\r\nОграничение подключений клиентов: ").append(clientLimit).append(" шт");

		if (!Strings.isVoid(solutionCode))
			text.append("\r\nОграничение прикладного решения: ").append(dataLimit);
	}

	/**
	 * Serializes the fields into the content record, first rejecting unknown product codes and an
	 * empty message. Each call stamps signDate with the current time. Zero limits are left out,
	 * which loadContent reads back as the same zero defaults.
	 */
	private ByteArrayOutputStream getContent()
	{
		checkProductId(productCode);

		if (Strings.isVoid(text))
			throw new InformException("Не задано лицензионное сообщение");


		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		try
		{
			signDate = DateTime.currentDateTime();
			out.putInt32(TAG_LICENCE_PRODUCT, productCode);
			out.putString(TAG_LICENCE_TEXT, text);

			if (minVersion != 0)
				out.putLong(TAG_LICENCE_MIN_VERSION, minVersion);

			if (maxVersion != 0)
				out.putLong(TAG_LICENCE_MAX_VERSION, maxVersion);

			if (minProductDate != 0)
				out.putDouble(TAG_LICENCE_MIN_PRODUCT_DATE, minProductDate);

			if (maxProductDate != 0)
				out.putDouble(TAG_LICENCE_MAX_PRODUCT_DATE, maxProductDate);

			if (minLicenceDate != 0)
				out.putDouble(TAG_LICENCE_MIN_LICENCE_DATE, minLicenceDate);

			if (maxLicenceDate != 0)
				out.putDouble(TAG_LICENCE_MAX_LICENCE_DATE, maxLicenceDate);

			out.putInt32(TAG_LICENCE_LICENCE_TYPE, licenceType);
			out.putDouble(TAG_LICENCE_SIGN_DATE, signDate);

			if (clientLimit != 0)
				out.putInt32(TAG_LICENCE_CLIENT_LIMIT, clientLimit);

			// The solution code and data limit are written only as a pair; with no code, dataLimit
			// is dropped even when non-zero.
			if (!Strings.isVoid(solutionCode))
			{
				out.putString(TAG_LICENCE_SOLUTION_CODE, solutionCode);
				out.putLong(TAG_LICENCE_DATA_LIMIT, dataLimit);
			}

			out.flush();
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e);
		}
		return data;
	}


	/**
	 * Resets the decoded fields to their defaults, then overwrites them from whichever tags are
	 * present. Unknown tags are skipped by the switch, and a repeated tag keeps its last value.
	 */
	private void loadContent(byte[] content)
	{
		text = null;
		productCode = 0;
		minVersion = 0;
		maxVersion = 0;
		minProductDate = 0;
		maxProductDate = 0;
		minLicenceDate = 0;
		maxLicenceDate = 0;
		solutionCode = null;
		dataLimit = 0;
		licenceType  = LICENCE_TYPE_GENERAL;
		signDate = 0;

		ByteArrayInputStream data = new ByteArrayInputStream(content);
		TaggedReader in = new TaggedReader(data, content.length);
		try
		{
			while (in.next())
			{
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_PRODUCT: productCode = in.getInt(); break;
					case TAG_LICENCE_TEXT: text = in.getString(); break;
					case TAG_LICENCE_MIN_VERSION: minVersion = in.getLong(); break;
					case TAG_LICENCE_MAX_VERSION: maxVersion = in.getLong(); break;
					case TAG_LICENCE_MIN_PRODUCT_DATE: minProductDate = in.getDouble(); break;
					case TAG_LICENCE_MAX_PRODUCT_DATE: maxProductDate = in.getDouble(); break;
					case TAG_LICENCE_MIN_LICENCE_DATE: minLicenceDate = in.getDouble(); break;
					case TAG_LICENCE_MAX_LICENCE_DATE: maxLicenceDate = in.getDouble(); break;
					case TAG_LICENCE_LICENCE_TYPE: licenceType = in.getInt(); break;
					case TAG_LICENCE_SIGN_DATE: signDate = in.getDouble(); break;
					case TAG_LICENCE_CLIENT_LIMIT: clientLimit = in.getInt(); break;
					case TAG_LICENCE_SOLUTION_CODE: solutionCode = in.getString(); break;
					case TAG_LICENCE_DATA_LIMIT: dataLimit = in.getLong(); break;
				}
			}
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ.");
		}
	}


	/**
	 * Formats the CRC64 of the bytes as 16 uppercase hex digits, padded with zeros, in four groups
	 * of four. For example, a CRC of 0x1A2B gives "0000-0000-0000-1A2B", and a negative CRC is
	 * printed in its two's complement form.
	 */
	private void calcLicenseNo(byte[] data, int size)
	{
		long crc = Core.calcCrc64(data, size);
		String hex = String.format("%016X", crc);

		licenseNo = hex.substring( 0,  4) + "-" +
					hex.substring( 4,  8) + "-" +
					hex.substring( 8, 12) + "-" +
					hex.substring(12, 16);
	}

	private static final String[] PRODUCT_NAMES = {
			"am",
			"pha",
			"amconsole",
			"phx",
			"asmo-re",
			"aves",
			"metadata",
			"asmo-client"
	};

	/**
	 * Accepts only the eight PRODUCT_ID constants, 1 through 8; any other code throws with the
	 * code in the message.
	 */
	private static void checkProductId(int productId)
	{
		switch (productId)
		{
			case PRODUCT_ID_AM:
			case PRODUCT_ID_PHA:
			case PRODUCT_ID_AMCONSOLE:
			case PRODUCT_ID_PHX:
			case PRODUCT_ID_RE:
			case PRODUCT_ID_AVES:
			case PRODUCT_ID_METADATA:
			case PRODUCT_ID_CLIENT_V6:
				return;
		}

		throw new InformException("Неизвестный продукт (productId: " + productId + ")");
	}


	private String  text = null;
	private int     productCode = 0;
	private long    minVersion = 0;
	private long    maxVersion = 0;
	private double  minProductDate = 0;
	private double  maxProductDate = 0;
	private double	minLicenceDate = 0;
	private double	maxLicenceDate = 0;
	private int licenceType  = LICENCE_TYPE_GENERAL;
	private double signDate = 0;
	private int clientLimit = 0;

	/**
	 * Set only by parsing or by install, and 0 when the key carries no install date.
	 */
	private double installDate = 0;
	/**
	 * Null until a key is generated or parsed, and cleared at the start of each parse.
	 */
	private String licenseNo = null;

	private String solutionCode = "";
	/**
	 * setDataLimit truncates fractional values toward zero, so 2.9 is stored as 2.
	 */
	private long dataLimit = 0;

	/**
	 * Path of the private key file that generateKey hands to EdDsa.createSignature.
	 */
	private String ppkPath = null;
}
