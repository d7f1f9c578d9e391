/*
 * Builds identifier strings from the current clock plus a random four-digit number. The getTime
 * variants format the current moment with different patterns. The order and rule numbers strip
 * separators from that text and append getRandomNum, while the two-argument getRandomNo wraps a
 * compact timestamp with the caller's ids.
 */
package com.renrolio.library.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class RandomUtil {
    //生成四位随机数
    public static int getRandomNum() {
        Random rand = new Random();  //抽取随机数算法
        // nextInt(9000) yields 0 to 8999, so adding 1000 always gives exactly four digits: 0
        // becomes 1000 and 8999 becomes 9999.
        int len = 1000 + rand.nextInt(9000); //1000-9999的数字
        return len;
    }

    //取时间用来作为订单号
    @SuppressLint("SimpleDateFormat")
    public static String getTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");//用来设定日期格式
        System.out.println("时间戳：" + df.format(new Date()));
        return df.format(new Date());// new Date()为获取当前系统时间,也可使用当前时间戳
    }

    //取时间用来作为编号
    @SuppressLint("SimpleDateFormat")
    public static String getTime2() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");//用来设定日期格式
        System.out.println("时间戳：" + df.format(new Date()));
        return df.format(new Date());// new Date()为获取当前系统时间,也可使用当前时间戳
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeStr() {
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmssSS");//用来设定日期格式
        String str = df.format(new Date());
        System.out.println("时间戳：" + str);
        // new Date()为获取当前系统时间,也可使用当前时间戳
        return str;
    }

    //生成订单号
    public static String getRandomOrderNo() {
        // The regex removes spaces, dashes and colons so only digits remain. SS pads milliseconds
        // to at least two digits but prints three above 99, so the time part is 16 or 17 digits
        // before the four random ones.
        return getTime().replaceAll("[[\\s-:punct:]]", "") + getRandomNum();
    }

    //生成规则号
    public static String getRandomNo() {
        return getTime2().replaceAll("[[\\s-:punct:]]", "") + getRandomNum();
    }

    /**
     * @param orgId
     * @param userId
     * @return 生成编号
     */
    public static String getRandomNo(String orgId, String userId) {
        // String concatenation turns a null id into the text null.
        return orgId + getTimeStr() + getRandomNum() + userId;
    }

}
