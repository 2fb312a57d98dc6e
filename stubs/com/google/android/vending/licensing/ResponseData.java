// Stand-in for the licensing library's ResponseData, written from LicenseResponseTask's reads: a signed licence answer
// holds its fields separated by '|', in the order responseCode, nonce, packageName, versionCode, userId.
package com.google.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;

    public static ResponseData parse(String responseData) {
        String[] fields = responseData.split("\\|", -1);
        if (fields.length < 5) {
            throw new IllegalArgumentException("A licence answer needs five fields, not " + fields.length);
        }
        ResponseData data = new ResponseData();
        try {
            data.responseCode = Integer.parseInt(fields[0]);
            data.nonce = Integer.parseInt(fields[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
        data.packageName = fields[2];
        data.versionCode = fields[3];
        data.userId = fields[4];
        return data;
    }
}
