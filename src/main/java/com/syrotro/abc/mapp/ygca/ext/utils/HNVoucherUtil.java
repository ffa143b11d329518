/*
 * Parses voucher XML into signer records: for each of the first two children of EInvoiceSignature
 * it reads SignatureTime plus the KeyInfo serial number and issuer name into a SignInfoVO.
 */
package com.syrotro.abc.mapp.ygca.ext.utils;

import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.SignInfoVO;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.X509CertVO;
import com.syrotro.abc.mapp.ygca.gwcw.util.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * 电子凭证信息工具
 */
public class HNVoucherUtil {
	
	public static List<SignInfoVO> parseSignInfoVOs(String strxml) throws Exception{
		// Null or empty input returns null rather than an empty list.
		if (null == strxml || "".equals(strxml)) {
			return null;
		}
		List<SignInfoVO> signInfos = new ArrayList<SignInfoVO>();
		InputStream in = null;
		try {
			SAXBuilder saxBuilder=new SAXBuilder();
			// 禁止DOCTYPE，防止外部实体注入
			saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Together with the DOCTYPE ban, this keeps entity references in the input from being
			// resolved.
			saxBuilder.setExpandEntities(false);
			in=new ByteArrayInputStream(strxml.getBytes("UTF-8"));
			Document document=saxBuilder.build(in);
			   
			Element root= document.getRootElement();
			
			// Exactly two signatures are read; if fewer exist, get(i) throws and the list holds
			// only the entries added before that.
			for (int i = 0; i < 2; i++) {
				SignInfoVO signInfoVO = new SignInfoVO();
				Element signatureElement = root.getChild("EInvoiceSignature").getChildren().get(i);
				String signTime = signatureElement.getChildText("SignatureTime");
				signInfoVO.setSignTime(DateUtil.parse(signTime));
				X509CertVO x509CertVO = new X509CertVO();
				x509CertVO.setSerialNumber(signatureElement.getChild("KeyInfo").getChildText("SerialNumber"));
				x509CertVO.setIssuer(signatureElement.getChild("KeyInfo").getChildText("X509IssuerName"));
				signInfoVO.setCertInfo(x509CertVO);
				signInfos.add(signInfoVO);
			}
		} catch (Exception e) {
			System.out.println("jdom解析失败，报文:" + strxml);
			e.printStackTrace();
		}finally{
			in.close();
		}
		return signInfos;
	}

}
