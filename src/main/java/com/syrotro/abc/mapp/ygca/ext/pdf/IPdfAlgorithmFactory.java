/*
 * Creates an IPdfAlgorithm for one named signature field from the PDF source and its AcroFields.
 */
package com.syrotro.abc.mapp.ygca.ext.pdf;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

/**
 * Pdf签名算法工厂
 */
public interface IPdfAlgorithmFactory {
	
	public IPdfAlgorithm produce(RandomAccessFileOrArray raf, AcroFields acroFields, String signName);

}
