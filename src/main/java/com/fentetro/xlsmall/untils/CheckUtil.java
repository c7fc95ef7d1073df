/*
 * Builds the signed query string for server calls. The parameters are walked once in key order to
 * build two strings: a raw one that gets signed, and a URL-encoded one that is sent. The sign
 * therefore covers the unencoded values while the query carries the encoded ones.
 */
package com.fentetro.xlsmall.untils;

import com.fentetro.xlsmall.HappGPAppLication;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 接口签名：参数按名排序拼成 k1=v1&k2=v2，加上 &key=appKey 取 MD5（小写十六进制）作为 sign
 */
public class CheckUtil {

    /**
     * @return 拼在接口路径后的查询串："?k1=v1&k2=v2&sign=..."（值已 URL 编码）
     */
    public static String checkSign(Map<String, String> map) {
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder("?");
        try {
            // TreeMap orders keys as strings, so a map of phone and code is walked code first.
            for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
                plain.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
                query.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
            }
            plain.append("key=").append(HappGPAppLication.appKey);
            byte[] digest = MessageDigest.getInstance("MD5").digest(plain.toString().getBytes("UTF-8"));
            StringBuilder sign = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a byte such as -1 into 255, printed as ff, so each of
                // the 16 bytes gives exactly two hex digits.
                sign.append(String.format("%02x", b & 0xff));
            }
            return query.append("sign=").append(sign).toString();
        } catch (Exception e) {
            // Encoding or digest errors are rethrown unchecked, so callers see no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
