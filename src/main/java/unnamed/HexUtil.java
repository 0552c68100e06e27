/*
 * Converts between byte arrays and hex strings. Each byte becomes two lowercase digits, and
 * decoding reads digit pairs back into bytes.
 */
package unnamed;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class HexUtil {
    public static String toHexString(byte[] data) {
        // Null and empty input both give an empty string.
        if (data==null || data.length==0)
            return "";
        StringBuilder sb=new StringBuilder();
        for (int index=0; index<data.length; index++) {
            // Masking with 0xff stops sign extension: byte -1 becomes "ff", not "ffffffff".
            String hexChar = Integer.toHexString(data[index] & 0xff);
            // Pads single digits so every byte takes two characters, e.g. 0x0a gives "0a".
            if (hexChar.length()==1)
                sb.append('0');
            sb.append(hexChar);
        }
        return sb.toString();
    }
    public static byte[] fromHexString(String str) {
        if (TextUtils.isEmpty(str))
            return new byte[0];
        // Length is halved with integer division, so a trailing odd digit is ignored: "abc" yields
        // one byte.
        byte[] byteArray=new byte[str.length()/2];
        try {
            byte[] digits=str.toUpperCase(Locale.ENGLISH).getBytes("UTF-8");
            // each output byte combines two hex digits: high nibble, then low nibble
            for (int index=0; index<byteArray.length; index++) {
                // For "7F": 7 shifted left by 4 is 0x70, and XOR with 0xF gives 0x7F.
                byteArray[index]=(byte) ((Byte.decode("0x"+new String(new byte[]{digits[index*2]},"UTF-8")).byteValue()<<4)^Byte.decode("0x"+new String(new byte[]{digits[(index*2)+1]},"UTF-8")).byteValue());
            }
            return byteArray;
        } catch (UnsupportedEncodingException | NumberFormatException e) {
            TagLogger.logError("HexUtil","hex string 2 byte array exception : "+e.getMessage());
            return byteArray;
        }
    }
}
