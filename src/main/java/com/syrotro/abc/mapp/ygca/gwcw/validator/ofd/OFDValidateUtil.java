/*
 * Runs the OFD validator over an in-memory OFD with the given container and maps the outcome to a
 * verdict.
 */
package com.syrotro.abc.mapp.ygca.gwcw.validator.ofd;

import com.syrotro.abc.mapp.ygca.exception.VerifyRuntimeException;
import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyResultVO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.verify.OFDValidator;
import org.ofdrw.sign.verify.exceptions.DocNotSignException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OFD验签
 */
public class OFDValidateUtil {
    private static final Logger LOG = LoggerFactory.getLogger(OFDValidateUtil.class);

    /**
     * 未签名为 NSP，签章、签名或文件校验失败为 NO，无法读取的文件抛出 VerifyRuntimeException
     */
    public static VerifyResultVO verifyOfd(byte[] fileData, OFDValidateAbstractContainer container) {
        // The validator is closed on every path, including the returns inside the catches.
        try (OFDValidator validator = new OFDValidator(new OFDReader(new ByteArrayInputStream(fileData)))) {
            validator.setValidator(container);
            validator.exeValidate();
            return new VerifyResultVO(YesnoEnum.YES, "文件验签通过", container.getSignInfoS());
        } catch (DocNotSignException e) {
            // Listed first so that it is matched before the broader catches below.
            return new VerifyResultVO(YesnoEnum.NSP, "文件未进行电子签名", null);
        } catch (GeneralSecurityException e) {
            LOG.warn("ofd验签不通过", e);
            // The exception message becomes failMessage, for example the store text that checkCert
            // wraps.
            return new VerifyResultVO(YesnoEnum.NO, e.getMessage(), null);
        } catch (IOException | RuntimeException e) {
            throw new VerifyRuntimeException("ofd文件解析失败", e);
        }
    }
}
