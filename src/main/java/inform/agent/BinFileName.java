package inform.agent;

/**
 * Имя файла из двоичного значения (например, диджеста). Байты кодируются по 5 бит символами
 * "0-9a-v" (base32 с расширенным шестнадцатеричным алфавитом, без дополнения), так что имя
 * допустимо в любой файловой системе, не зависит от регистра и короче шестнадцатеричной записи:
 * 20 байт SHA-1 дают 32 символа.
 */
public class BinFileName {

    private static final char[] ALPHABET = "0123456789abcdefghijklmnopqrstuv".toCharArray();

    public static String binToString(byte[] bin) {
        // Characters rounded up: 20 bytes give (160 + 4) / 5 = 32, and 1 byte gives 12 / 5 = 2.
        StringBuilder result = new StringBuilder((bin.length * 8 + 4) / 5);
        int buffer = 0, bits = 0;
        for (byte b : bin) {
            // Old bits left high in buffer do no harm, because every read masks out just the 5
            // bits below the bits count.
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                result.append(ALPHABET[(buffer >> bits) & 0x1F]);
            }
        }
        // The last 1 to 4 bits are padded with zero bits on the right to a full character.
        if (bits > 0)
            result.append(ALPHABET[(buffer << (5 - bits)) & 0x1F]);
        return result.toString();
    }

    private BinFileName() {
    }
}
