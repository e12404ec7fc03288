package com.wellebex.safekeyboardgmu.utils;

/**
 * Encryption modes of the safe keyboard: the name SafeInputText keeps and the code
 * KeyboardManager.computeResult switches on.
 */
public enum Constant {
    RSA_ENCYPTION("RSA", 1),
    MD5_ENCYPTION("MD5", 2),
    AES_ENCYPTION("AES", 3),
    SM2_ENCYPTION("SM2", 4),
    SM3_ENCYPTION("SM3", 5),
    SM4_ENCYPTION("SM4", 6);

    private final String name;
    private final int code;

    Constant(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
