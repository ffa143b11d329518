package com.syrotro.abc.mapp.ygca.ext.pdf;

import java.security.cert.Certificate;

/**
 * Pdf文档验签算法
 */
public interface IPdfAlgorithm {

    /**
     * 解析签名算法结构，获得签名的证书信息
     */
    public Certificate parse() throws PdfAlgorithmParseException;

    /**
     * 验签，如果验证成功返回true，如果签名证书无效抛出异常PdfAlgorithmValidException
     */
    public Boolean validate() throws PdfAlgorithmValidException, PdfAlgorithmParseException;

    /**
     * 获取验签算法名称
     */
    public String getValidateName();
}
