package com.syrotro.abc.mapp.ygca.gwcw.domain.vo;

import com.syrotro.abc.mapp.ygca.gwcw.common.types.YesnoEnum;

import java.util.List;

/**
 * 文件验签结果
 */
public class VerifyResultVO {
    private YesnoEnum successed;
    private String failMessage;
    private List<SignInfoVO> signInfos;

    public VerifyResultVO(YesnoEnum successed, String failMessage, List<SignInfoVO> signInfos) {
        this.successed = successed;
        this.failMessage = failMessage;
        this.signInfos = signInfos;
    }

    public static VerifyResultVO from(VerifyListSignResultVO listSignResult) {
        return new VerifyResultVO(listSignResult.getSuccessed(), listSignResult.getFailMessage(), listSignResult.getSignInfos());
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
