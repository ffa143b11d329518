/*
 * Builds a new PdfCztAlgorithm for each signature in PdfValidator's factory list, so each
 * signature's parsed state lives in its own instance and never mixes with another signature's.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf.impl;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithm;
import com.syrotro.abc.mapp.ygca.ext.pdf.IPdfAlgorithmFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfCztAlgorithmFactory  implements IPdfAlgorithmFactory {
    private static final Logger LOG = LoggerFactory.getLogger(PdfCztAlgorithmFactory.class);
    @Override
    public IPdfAlgorithm produce(RandomAccessFileOrArray originalPDF, AcroFields acroFields, String signatureName) {
        return new PdfCztAlgorithm(originalPDF, acroFields, signatureName);
    }
}
