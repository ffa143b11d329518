/*
 * Holds dotted OID strings; PdfGmAlgorithm compares the signed-data type, SM3 and SM2 entries
 * against parsed OIDs with String.equals.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf;

public class PdfContants {
    /**Sm3算法OID*/
    public static final String SM3_OID = "1.2.156.10197.1.401";
    /**Sm2算法OID*/
    public static final String SM2_OID =  "1.2.156.10197.1.301.1";
    /**signedDataType算法OID*/
    public static final String SIGNED_DATA_TYPE_PKCS7 =  "1.2.840.113549.1.7.2";
    /**signedDataType算法OID*/
    public static final String SIGNED_DATA_TYPE_GMT =  "1.2.156.10197.6.1.4.2.2";
}
