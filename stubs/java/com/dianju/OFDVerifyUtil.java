/*
 * 替身（stand-in）：中电财 OFD 验签插件（原为本地库插件，无法获得）。
 * 以 ofdrw 的 OFDValidator 按电子签章数据版本真实验证每个文件。
 */
package com.dianju;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofdrw.core.signatures.SigType;
import org.ofdrw.gm.ses.parse.SESVersion;
import org.ofdrw.gm.ses.parse.VersionParser;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.verify.OFDValidator;
import org.ofdrw.sign.verify.container.GBT35275ValidateContainer;
import org.ofdrw.sign.verify.container.SESV1ValidateContainer;
import org.ofdrw.sign.verify.container.SESV4ValidateContainer;

/**
 * OFD 文件验签
 */
public class OFDVerifyUtil {

    /**
     * 逐个验签，结果以文件绝对路径为键
     */
    public static Map<String, Result> OFDsVerify(List<File> files) {
        Map<String, Result> results = new LinkedHashMap<>();
        for (File file : files) {
            try (OFDValidator validator = new OFDValidator(new OFDReader(file.toPath()))) {
                validator.setValidator((type, alg, tbsContent, signedValue) -> {
                    if (type == SigType.Sign) {
                        new GBT35275ValidateContainer().validate(type, alg, tbsContent, signedValue);
                    } else if (VersionParser.parseSES_SignatureVersion(signedValue).getVersion() == SESVersion.v1) {
                        new SESV1ValidateContainer().validate(type, alg, tbsContent, signedValue);
                    } else {
                        new SESV4ValidateContainer().validate(type, alg, tbsContent, signedValue);
                    }
                });
                validator.exeValidate();
                results.put(file.getAbsolutePath(), new Result(0, "验签通过"));
            } catch (Exception e) {
                results.put(file.getAbsolutePath(), new Result(1, e.getMessage()));
            }
        }
        return results;
    }
}
