/*
 * Supplies verifiers for PKCS#7 PDF signatures: each produce call builds a new PdfGbAlgorithm from
 * the given document, form fields and signature name, and the caller must call parse on it before
 * validate.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf.impl;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithm;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithmFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国标pdf算法转换工厂.<br/>
 */
public class PdfGbAlgorithmFactory implements IPdfAlgorithmFactory {
    private static final Logger LOG = LoggerFactory.getLogger(PdfGbAlgorithmFactory.class);

    @Override
    public IPdfAlgorithm produce(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName) {
        return new PdfGbAlgorithm(originalPDF, acroFields, signatureName);
    }
}
