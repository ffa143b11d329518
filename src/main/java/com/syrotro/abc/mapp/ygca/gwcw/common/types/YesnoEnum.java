/*
 * Held in the successed field of results; verifyZip also returns NSP when an archive holds no OFD
 * or PDF entry.
 */
package com.syrotro.abc.mapp.ygca.gwcw.common.types;

/**
 * 验签结果：通过、不通过、不支持（未签名）
 */
public enum YesnoEnum {
    YES, NO, NSP
}
