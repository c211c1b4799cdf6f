/*
 * Turns a past millisecond timestamp into a short Chinese relative-time label, switching to a
 * yyyy-MM-dd date after three days.
 */
package fm.xiami.curadio.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	
    
    /*
     * @param timestamp (in ms)
     */
    public static String toString(long timestamp) {
        String rtn = null;
        long cur = System.currentTimeMillis(); 
        // Whole seconds elapsed; a future timestamp is negative and shows 刚刚. Minutes and hours
        // are floored: 125 s gives 2分钟前, and 30 to 59 minutes give 半小时前.
        long distance = (cur - timestamp) / 1000l;
        
        
        if (distance < 60) {
            rtn = "刚刚";
        } else if (distance < 60 * 30) {
            rtn = String.format("%d分钟前", distance / 60l);
        } else if (distance < 60 * 60) {
            rtn = "半小时前";
        } else if (distance < 60 * 60 * 24) {
            rtn = String.format("%d小时前", distance / (60 * 60l));
        } else if (distance < 60 * 60 * 24 * 3 ){
            rtn = String.format("%d天前", distance / (60 * 60 * 24l));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            rtn = sdf.format(new Date(timestamp));
        }
        
        return rtn;
    }
}
