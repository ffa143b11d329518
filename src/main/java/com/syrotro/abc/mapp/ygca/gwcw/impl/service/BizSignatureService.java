/*
 * Base class for verify services that adds zip handling. verifyZip walks the archive entries and
 * passes each OFD or PDF entry back to the subclass's verify, using the lower-case extension as
 * the type. It stops at the first entry that does not pass and otherwise merges the signature
 * details of all entries. Subclasses must therefore handle "ofd" and "pdf" in verify.
 */
package com.syrotro.abc.mapp.ygca.gwcw.impl.service;

import com.syrotro.abc.mapp.ygca.exception.VerifyRuntimeException;
import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.SignInfoVO;
import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyResultVO;
import com.syrotro.abc.mapp.ygca.gwcw.service.IBizSignatureService;
import com.syrotro.abc.mapp.ygca.gwcw.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 验签服务基类，压缩包逐个验签其中的 ofd、pdf 文件
 */
public abstract class BizSignatureService implements IBizSignatureService {
    private static final Logger LOG = LoggerFactory.getLogger(BizSignatureService.class);

    /**
     * 全部通过为 YES 并合并签名信息，否则返回第一个未通过的结果；没有可验签文件为 NSP
     */
    public VerifyResultVO verifyZip(byte[] fileData) {
        // Collects the signature details of each passing entry, in archive order.
        List<SignInfoVO> signInfos = new ArrayList<>();
        // Counts only OFD and PDF files, so an archive that holds only directories or other files
        // ends as NSP.
        int count = 0;
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(fileData))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Lower-cased with Locale.ROOT so that "A.PDF" matches; the original name is still
                // used in the log.
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (entry.isDirectory() || !(name.endsWith(".ofd") || name.endsWith(".pdf"))) {
                    continue;
                }
                count++;
                // IOUtil reads only the current entry, because ZipInputStream reports end of
                // stream at the entry boundary. The type is the text after the last dot, so
                // "dir/a.ofd" gives "ofd". A read error here comes out as UncheckedIOException,
                // not VerifyRuntimeException.
                VerifyResultVO result = verify(IOUtil.toByteArray(zis), name.substring(name.lastIndexOf('.') + 1), null);
                LOG.info(String.format("压缩包文件[%s]验签结果: %s", entry.getName(), result.getSuccessed()));
                // A NO or NSP from any single entry is returned unchanged. One unsigned file
                // therefore makes the whole archive NSP, and details gathered from earlier entries
                // are dropped.
                if (result.getSuccessed() != YesnoEnum.YES) {
                    return result;
                }
                if (result.getSignInfos() != null) {
                    signInfos.addAll(result.getSignInfos());
                }
            }
        } catch (IOException e) {
            // Input that does not start with a zip local header gives no entries at all, so it
            // reaches the NSP branch below rather than this catch.
            throw new VerifyRuntimeException("压缩包读取失败", e);
        }
        if (count == 0) {
            return new VerifyResultVO(YesnoEnum.NSP, "压缩包中没有可验签的文件", null);
        }
        return new VerifyResultVO(YesnoEnum.YES, "文件验签通过", signInfos);
    }
}
