package com.syrotro.abc.mapp.ygca.gwcw.service;

import com.syrotro.abc.mapp.ygca.gwcw.domain.vo.VerifyResultVO;

import java.util.Map;

/**
 * 文件验签服务
 */
public interface IBizSignatureService {

    /**
     * 按文件类型验签
     */
    VerifyResultVO verify(byte[] fileData, String fileType, Map<String, String> optionalParam);
}
