/*
 * Routes signature verification by file type: OFD bytes go through a fresh
 * OFDValidateProxyContainer2 whose extra-data map selects the seal validator, PDF bytes go to
 * PdfValidator, and zip bytes go to verifyZip. The ofd2 path runs verifyOFD twice, first with the
 * local scheme and then with the zdc scheme, and keeps the last result that returned without an
 * exception. Each verifyOFD call builds its own container, so OFD verifications share no container
 * state.
 */
package com.syrotro.abc.mapp.ygca.ext;

import com.alibaba.fastjson.JSONObject;
import com.syrotro.abc.mapp.ygca.exception.VerifyRuntimeException;
import com.syrotro.abc.mapp.ygca.ext.ofd.OFDValidateProxyContainer2;
import com.syrotro.abc.mapp.ygca.ext.pdf.PdfValidator;
import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyResultVO;
import com.syrotro.abc.mapp.ygca.gwcw.impl.service.BizSignatureService;
import com.syrotro.abc.mapp.ygca.gwcw.service.IBizSignatureService;
import com.syrotro.abc.mapp.ygca.gwcw.validator.ofd.OFDValidateAbstractContainer;
import com.syrotro.abc.mapp.ygca.gwcw.validator.ofd.OFDValidateUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizSignatureService2 extends BizSignatureService implements IBizSignatureService {
    private static final Logger LOG = LoggerFactory.getLogger(BizSignatureService2.class);

    /**
     * Type matching ignores case, so "PDF" and "pdf" both reach the PDF path; a null fileType
     * matches nothing and ends in the unsupported-type exception.
     */
    @Override
    public VerifyResultVO verify(byte[] fileData, String fileType, Map<String, String> optionalParam) {
        if (fileData == null) {
            throw new VerifyRuntimeException("参数错误：fileData为空。");
        }
        if ("ofd".equalsIgnoreCase(fileType)) {
            return this.verifyOFD(fileData, optionalParam);
        } else if ("ofd2".equalsIgnoreCase(fileType)) {
            return this.verifyOFDbyAllType(fileData);
        } else if ("pdf".equalsIgnoreCase(fileType)) {
            return PdfValidator.verifyPdf(fileData);
        } else if ("zip".equalsIgnoreCase(fileType)) {
            return verifyZip(fileData);
        } else {
            throw new VerifyRuntimeException("不支持的文件类型");
        }

    }

    /**
     * A null extraData adds nothing to the container's map, and if that map is then empty
     * validateSeal skips straight to the sign-info choice of validator.
     */
    public VerifyResultVO verifyOFD(byte[] fileData, Map<String, String> extraData) {
        OFDValidateAbstractContainer validateAbstractContainer = new OFDValidateProxyContainer2();
        validateAbstractContainer.setFileData(fileData);
        if (extraData != null) {
            validateAbstractContainer.getExtraData().putAll(extraData);
        }
        return OFDValidateUtil.verifyOfd(fileData, validateAbstractContainer);
    }

    public VerifyResultVO verifyOFDbyAllType(byte[] fileData) {
        VerifyResultVO targetResult = null;

        try {
            // 标准验签方案
            Map<String, String> extraData = new HashMap<>();
            extraData.put(OFDValidateProxyContainer2.issuedKey, OFDValidateProxyContainer2.issuedLocal);
            targetResult = verifyOFD(fileData, extraData);
            LOG.info("标准验签方案 SUCCESS result:" + JSONObject.toJSONString(targetResult));
        } catch (Exception e) {
            LOG.warn("标准验签方案 FAIL result:" + e.getMessage(), e);
        }

        try {
            // 中电财验签方案
            Map<String, String> extraData = new HashMap<>();
            extraData.put(OFDValidateProxyContainer2.issuedKey, OFDValidateProxyContainer2.issuedZdc);
            // The zdc attempt runs even when the local attempt succeeded, and its result replaces
            // the local one: local returning A and zdc returning B yields B, while local returning
            // A and zdc throwing yields A.
            targetResult = verifyOFD(fileData, extraData);
            LOG.info("中电财验签方案 SUCCESS result:" + JSONObject.toJSONString(targetResult));
        } catch (Exception e) {
            LOG.warn("中电财验签方案 FAIL result:" + e.getMessage(), e);
        }

        if (targetResult != null) {
            return targetResult;
        }
        // Reached when neither attempt produced a result, for example when both threw.
        return new VerifyResultVO(YesnoEnum.NO,"OFD验签失败",null);
    }


}
