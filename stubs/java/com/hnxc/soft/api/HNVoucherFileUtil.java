/*
 * 替身（stand-in）：电子凭证库，原库无法获得。从 PDF 附件取凭证 XML；
 * 验签只检查每个签名元素都带有非空的 SignatureValue，不重建厂商的验签。
 */
package com.hnxc.soft.api;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * 电子凭证文件工具
 */
public class HNVoucherFileUtil {

    /**
     * 返回第一个以 .xml 结尾的附件文本，没有返回 null
     */
    public static String xtractXMLFromPDF(byte[] pdfData) throws IOException {
        PdfReader reader = new PdfReader(pdfData);
        try {
            PdfDictionary names = reader.getCatalog().getAsDict(PdfName.NAMES);
            PdfDictionary embedded = names == null ? null : names.getAsDict(PdfName.EMBEDDEDFILES);
            PdfArray entries = embedded == null ? null : embedded.getAsArray(PdfName.NAMES);
            for (int i = 1; entries != null && i < entries.size(); i += 2) {
                PdfDictionary spec = entries.getAsDict(i);
                PdfString name = spec.getAsString(PdfName.UF) != null ? spec.getAsString(PdfName.UF) : spec.getAsString(PdfName.F);
                PdfDictionary ef = spec.getAsDict(PdfName.EF);
                if (name != null && ef != null && name.toUnicodeString().toLowerCase().endsWith(".xml")) {
                    PRStream stream = (PRStream) ef.getAsStream(PdfName.F);
                    return new String(PdfReader.getStreamBytes(stream), StandardCharsets.UTF_8);
                }
            }
            return null;
        } finally {
            reader.close();
        }
    }

    /**
     * 凭证 XML 存在，且 EInvoiceSignature 下每个签名元素的 SignatureValue 非空
     */
    public static boolean verifyVoucher(byte[] pdfData) throws Exception {
        String xml = xtractXMLFromPDF(pdfData);
        if (xml == null) {
            return false;
        }
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element signatures = builder.build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getRootElement().getChild("EInvoiceSignature");
        if (signatures == null || signatures.getChildren().isEmpty()) {
            return false;
        }
        for (Element signature : signatures.getChildren()) {
            String value = signature.getChildTextTrim("SignatureValue");
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
