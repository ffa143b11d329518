/*
 * Result type returned by verify.
 */
package com.syrotro.abc.mapp.ygca.gwcw.domain.vo;

import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;

import java.util.List;

/**
 * 文件验签结果
 */
public class VerifyResultVO extends VerifyListSignResultVO {

    public VerifyResultVO(YesnoEnum successed, String failMessage, List<SignInfoVO> signInfos) {
        super(successed, failMessage, signInfos);
    }

    /**
     * Copies the three fields by reference, so the new object shares the signature list of the
     * source.
     */
    public static VerifyResultVO from(VerifyListSignResultVO listSignResult) {
        return new VerifyResultVO(listSignResult.getSuccessed(), listSignResult.getFailMessage(), listSignResult.getSignInfos());
    }
}
