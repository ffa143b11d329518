/*
 * Mutable holder of a verdict, a message and per-signature details; VerifyResultVO extends it and
 * can be built from it.
 */
package com.syrotro.abc.mapp.ygca.gwcw.domain.vo;

import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;

import java.util.List;

/**
 * 文件中各签名的验签结果
 */
public class VerifyListSignResultVO {
    /**
     * Spelled successed; the getter and setter use the same spelling, so getter-based JSON output
     * uses it as the key.
     */
    private YesnoEnum successed;
    /**
     * Also set on success, for example the pass text in verifyZip, so it is not only a failure
     * message.
     */
    private String failMessage;
    /**
     * Kept exactly as passed to the constructor or setter. NO and NSP results built in this code
     * leave it null.
     */
    private List<SignInfoVO> signInfos;

    public VerifyListSignResultVO() {
    }

    public VerifyListSignResultVO(YesnoEnum successed, String failMessage, List<SignInfoVO> signInfos) {
        this.successed = successed;
        this.failMessage = failMessage;
        this.signInfos = signInfos;
    }

    public YesnoEnum getSuccessed() {
        return successed;
    }

    public void setSuccessed(YesnoEnum successed) {
        this.successed = successed;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public List<SignInfoVO> getSignInfos() {
        return signInfos;
    }

    public void setSignInfos(List<SignInfoVO> signInfos) {
        this.signInfos = signInfos;
    }
}
