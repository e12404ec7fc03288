/*
 * Pairs two BigInteger values, u and v, that are fixed once by the constructor.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm.SM2Util;

import java.math.BigInteger;

class ZTauElement
{
    public final BigInteger u;

    public final BigInteger v;

    public ZTauElement(BigInteger u, BigInteger v)
    {
        this.u = u;
        this.v = v;
    }
}
