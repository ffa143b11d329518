/*
 * Supplies verifiers for the SM2/SM3 signature format: each produce call builds a new
 * PdfFssAlgorithm from the given document, form fields and signature name, and the caller must
 * call parse on it before validate.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf.impl;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithm;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithmFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电子非税收缴款书pdf算法转换工厂.<br/>
 */
public class PdfFssAlgorithmFactory implements IPdfAlgorithmFactory {
    private static final Logger LOG = LoggerFactory.getLogger(PdfFssAlgorithmFactory.class);

    @Override
    public IPdfAlgorithm produce(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName) {
        return new PdfFssAlgorithm(originalPDF, acroFields, signatureName);
    }
}
