/*
 * Verifies a whole OFD file through the zdc plugin's OFDVerifyUtil, acting as an ofdrw
 * SignedDataValidateContainer. The plugin is loaded by init, guarded by two static flags. validate
 * then writes the file bytes to a temporary file, passes that file to the plugin, and turns a
 * missing or non-zero result into InvalidSignedValueException. The signature arguments given to
 * validate are not consulted, so the outcome depends only on the bytes passed to the constructor.
 */
package com.syrotro.abc.mapp.ygca.ext.ofd.zhongdiancai;

import com.dianju.OFDVerifyUtil;
import com.dianju.Result;
import com.syrotro.abc.mapp.ygca.ext.utils.OFDFileUtils;
import org.ofdrw.core.signatures.SigType;
import org.ofdrw.sign.verify.SignedDataValidateContainer;
import org.ofdrw.sign.verify.exceptions.InvalidSignedValueException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfdSealZdcValidator implements SignedDataValidateContainer {
    private static final Logger LOG = LoggerFactory.getLogger(OfdSealZdcValidator.class);
    private final byte[] fileData;

    public OfdSealZdcValidator(byte[] fileData) {
        this.fileData = fileData;
    }

    // 注意：中电财平台不支持windows系统
    private static boolean init = false;
    /**
     * Set after the first load attempt on a non-Windows system, whether it succeeds or not, so a
     * failed load is never retried and init keeps returning false.
     */
    private static boolean hasDoInit = false;

    public synchronized static boolean init() {
        if (init) {
            return true;
        }
        if (hasDoInit) {
            return false;
        }
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            return false;
        }
        try {
            // Class.forName loads and initializes the class, so link or initializer errors show up
            // here and are caught as Throwable.
            Class.forName(OFDVerifyUtil.class.getName());
            init = true;
            LOG.info("中电财插件初始化成功");
        } catch (Throwable e) {
            LOG.warn("中电财插件初始化失败", e);
        } finally {
            hasDoInit = true;
        }

        return init;
    }

    @Override
    public void validate(SigType type, String signAlgName, byte[] tbsContent, byte[] signedValue) throws InvalidSignedValueException, IOException, GeneralSecurityException {
        if (!init) {
            boolean hasInit = init();
            if (!hasInit) {
                throw new InvalidSignedValueException("中电财插件初始化失败");
            }
        }
        valid();
    }

    private synchronized void valid() throws InvalidSignedValueException {
        File file = null;
        try {
            file = OFDFileUtils.writeFile(fileData);
            List<File> files = new ArrayList<>();
            files.add(file);
            Map<String, Result> resultMap = OFDVerifyUtil.OFDsVerify(files);
            Result zdcResult = null;
            if (resultMap != null && !resultMap.isEmpty()) {
                // Only one file was submitted, so the first map value is taken as its result.
                zdcResult = resultMap.values().iterator().next();
            }

            if (zdcResult == null) {
                LOG.warn("中电财验签方案不通过,返回为空");
                throw new InvalidSignedValueException("中电财验签方案不通过");
            }
            if (zdcResult.getCode() != 0) {
                LOG.warn(String.format("中电财验签方案不通过 result: %s", zdcResult.toString()));
                throw new InvalidSignedValueException(zdcResult.getMsg());
            }
        } catch (Throwable e) {
            if (e instanceof InvalidSignedValueException) {
                throw (InvalidSignedValueException) e;
            }
            throw new InvalidSignedValueException("中电财验签方案失败", e);
        } finally {
            if (file != null) {
                OFDFileUtils.deleteFile(file);
            }
        }

    }
}
