/*
 * Supplies verifiers for SES_Signature-based PDF signatures: each produce call builds a new
 * PdfSxxhAlgorithm from the given document, form fields and signature name, and the caller must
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
 * 陕西信合算法转换工厂.
 */
public class PdfSxxhAlgorithmFactory implements IPdfAlgorithmFactory {
    private static final Logger LOG = LoggerFactory.getLogger(PdfSxxhAlgorithmFactory.class);

    @Override
    public IPdfAlgorithm produce(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName) {
        return new PdfSxxhAlgorithm(originalPDF, acroFields, signatureName);
    }

}
