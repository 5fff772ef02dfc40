/*
 * Connection kinds, each with a report label; NET_2G_WAP shares "2g" with NET_2G. Operator and
 * subtype are mutable fields on the shared constants, so each getNetworkType call overwrites them
 * for all holders of that constant.
 */
package cn.brivovia.gamemanager.network;

public enum  NetworkType {
    WIFI("wifi"), NET_2G("2g"), NET_2G_WAP("2g"), NET_3G("3g"), UNAVAILABLE("unavailable");

    private String value;
    private String operator;
    private String subtype;

    NetworkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getOperator() {
        return operator;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }
}
