/*
 * Reverses the drawio compressed-diagram encoding by undoing its layers in turn: Base64, then raw
 * DEFLATE, then URL escaping; a failure at the Base64, DEFLATE or URL step is rethrown as
 * InformException naming that step.
 */
package inform.agent.schemes.converters.drawio;

import inform.adt.InformException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Класс для работы с форматом mxfile
 */
public class MxFileDecoder {

    /**
     * Декодирование данных, закодированных по формуле BASE64(DEFLATE(URL(content)))
     */
    public static String decode(String data) {
        byte[] b = data.getBytes();
        try {
            b = Base64.getDecoder().decode(b);
        }
        catch (Exception e) {
            throw new InformException("Base64 decode failed: " + e.getMessage());
        }
        try {
            // nowrap set to true expects raw DEFLATE data with no zlib header or checksum.
            Inflater inflater = new Inflater(true);
            inflater.setInput(b);
            // The buffer is only a chunk, twice the compressed length; the loop keeps inflating
            // and appending until the stream reports finished, so longer output is still decoded
            // in full.
            byte[] decomressed = new byte[b.length*2];
            StringBuilder output = new StringBuilder();
            do {
                int resultLength = inflater.inflate(decomressed);
                output.append(new String(decomressed, 0, resultLength, StandardCharsets.UTF_8));
            } while (!inflater.finished());
            data = output.toString();
            inflater.end();
        } catch (DataFormatException e) {
            throw new InformException("Inflate decode failed: " + e.getMessage());
        }
        try {
            data = URLDecoder.decode(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new InformException("URL decode failed: " + e.getMessage());
        }
        return data;
    }
}
