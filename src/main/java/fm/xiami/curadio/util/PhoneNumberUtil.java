/*
 * Tests a string against one anchored pattern: optional bracketed or bare +86, spaces, optional 0,
 * then eleven digits in the listed ranges.
 */
package fm.xiami.curadio.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberUtil {
    public static boolean unicomNumberVerify(String number) {
        // 联通号段 130-132, 155-156, 185-186, 可带 +86 或 0 前缀
        Pattern p = Pattern
                .compile("^(\\(?\\+86\\)?)?\\s*0?1(3[0-2]|5[56]|8[56])\\d{8}$");
        Matcher m = p.matcher(number);
     
        // The ^ and $ anchors make find() succeed only on a whole-string match, e.g. "+86
        // 13012345678".
        return m.find();
    }
}
