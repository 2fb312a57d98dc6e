// Stand-in for the Play Licensing library's (LVL) ResponseData: the fields of a signed licence answer,
// "responseCode|nonce|packageName|versionCode|userId|timestamp", optionally followed by ":extras".
package com.google.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;

    public static ResponseData parse(String responseData) {
        int colon = responseData.indexOf(':');
        String main = colon < 0 ? responseData : responseData.substring(0, colon);
        String[] fields = main.split("\\|", -1);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields.");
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
