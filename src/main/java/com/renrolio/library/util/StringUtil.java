/*
 * Static string helpers for display, number formatting, logging, hex encoding and writing text to
 * external storage. They work independently of each other, except that getMoneyFormat delegates to
 * insertComma. Several of them return an empty string for null or empty input instead of throwing.
 */
package com.renrolio.library.util;

import android.os.Environment;
import android.text.TextUtils;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    public static String truncateText(String text, int size) {
        String showText = "";
        if (!TextUtils.isEmpty(text)) {
            // Cuts to the first size characters and marks the cut, so "abcdef" with size 3 becomes
            // "abc...". Text no longer than size is returned unchanged.
            if (text.length() > size) {
                showText = text.substring(0, size) + "...";
            } else {
                showText = text;
            }
        }
        return showText;
    }

    public static String joinText(int format, String... str) {
        StringBuffer stringBuffer = new StringBuffer();
        Utils.getApp().getString(format);
        // Appends the varargs in order with no separator.
        for (String a : str) {
            stringBuffer.append(a);
        }
        return stringBuffer.toString();
    }

    /**
     * @param str   重复内容
     * @param count 重复次数
     * @return
     */
    public static String generateRepeatText(String str, int count) {
        if (TextUtils.isEmpty(str) || count <= 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // For example, "ab" with count 3 gives "ababab"; empty text or a count of zero or less has
        // already returned "".
        for (int index = 0; index < count; index++) {
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }

    /**
     * 金额格式化
     *
     * @param d
     * @return
     */
    public static String getMoneyFormat(double d) {
        // The double goes through its string form and back, so 1234567.891 gives "1,234,567.89".
        return insertComma("" + d, 2);
    }

    public static String getMoneyFormat(int d) {
        // Integers also get two decimals, so 5 becomes "5.00".
        return insertComma("" + d, 2);
    }

    /**
     * Description: 将数字字符串按千分位格式化,并保留指定位数的小数
     *
     * @param str   指定的字符串
     * @param scale 小数位数
     * @return String 格式化后的字符串
     */
    public static String insertComma(String str, int scale) {
        if (str == null || str.length() < 1) {
            return "";
        }
        // Non-numeric text makes parseDouble throw NumberFormatException, which is not caught
        // here.
        Double d = Double.parseDouble(str);
        NumberFormat numFormate = null;
        if (scale == 0) {
            numFormate = new DecimalFormat("###,###");
        } else {
            StringBuffer pattern = new StringBuffer();
            // The 0 before the point keeps a leading zero for values under one, and each appended
            // 0 forces a decimal place. Scale 2 therefore yields "###,##0.00", and 0.5 prints as
            // "0.50".
            pattern.append("###,##0.");
            for (int i = 0; i < scale; i++) {
                pattern.append("0");
            }
            numFormate = new DecimalFormat(pattern.toString());
        }

        // DecimalFormat rounds with its default half-even mode when it drops extra decimals.
        return numFormate.format(d);
    }

    /**
     * 日志
     *
     * @param str
     * @return
     */
    public static String getLogStr(String str) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame just after this method is the caller, so the method and line logged
        // come from the caller.
        int callerIndex = stackTrace.length - 1;
        // The scan stops before the last frame so that i + 1 stays in range. If this method's
        // frame is never found, the last frame is used.
        for (int i = 0; i < stackTrace.length - 1; i++) {
            if (StringUtil.class.getName().equals(stackTrace[i].getClassName())
                    && "getLogStr".equals(stackTrace[i].getMethodName())) {
                callerIndex = i + 1;
                break;
            }
        }
        StackTraceElement caller = stackTrace[callerIndex];
        // Yields text such as "main, onCreate(pkg.Foo.java:42)", with the class name fully
        // qualified.
        String result = new Formatter()
                .format("%s, %s(%s.java:%d)", Thread.currentThread().getName(), caller.getMethodName(), caller.getClassName(), caller.getLineNumber())
                .toString();


        // The device model is prefixed and the message is appended after a colon. The line is
        // logged at info level as well as returned.
        result = DeviceUtils.getModel() + " | " + result + ":" + str;
        LogUtils.i(result);
        return result;
    }

    /**
     * 去除空格
     *
     * @param str
     * @return
     */
    public static String replaceBlank(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        // \s* already matches tabs and line breaks, and it also matches the empty string, so
        // replaceAll removes every whitespace run: "a b\tc" becomes "abc".
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    /**
     * 添加空格符
     *
     * @param str
     * @return
     */
    public static String addBlank(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            // Each character is followed by a space, including the last, so "abc" becomes "a b c
            // ".
            sb.append(str.charAt(i));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * 是否包含中文
     *
     * @param str
     * @return
     */
    public static boolean isContainChinese(String str) {
        // Matches one character in the CJK Unified Ideographs range U+4E00 to U+9FA5, and find
        // succeeds on the first such character anywhere. A null str throws from matcher.
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte byteChar : bytes) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff". The hex digits come out in lowercase.
            String s = Integer.toHexString(byteChar & 0xFF);
            if (s.length() < 2) {//16进制保留两位
                // For example, byte 10 gives "a", which is padded to "0a".
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static void saveStrToFile(String fileName, String str) {
        try {
            // Files go straight into the external storage root, not an app folder.
            String BathPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File fileRoot = new File(BathPath);
            if (!fileRoot.exists()) {
                fileRoot.mkdirs();
            }

            // 创建文件
            File file = new File(fileRoot, fileName);
            // FileWriter opened without the append flag replaces any existing file; append here
            // only writes str into the new content.
            FileWriter fileWriter = new FileWriter(file);
            try {
                fileWriter.append(str);
                fileWriter.flush();
            } finally {
                // finally closes the writer even when the write fails. The IOException then
                // reaches the outer catch, which only logs it, so callers never see a failure.
                fileWriter.close();
            }
            LogUtils.d("SaveHexFile", "File saved: " + file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("SaveHexFile", "Error saving file: " + e.getMessage());
        }
    }
}
