package com.wellebex.safekeyboardgmu.encrypt.sm.SM2Util;

import java.math.BigInteger;

/**
 * Class implementing right-to-left scalar multiplication for {@link ECPoint}.
 */
public class ZSignedDigitR2LMultiplier
        extends AbstractECMultiplier
{
    @Override
    protected ECPoint multiply(ECPoint p, BigInteger k)
    {
        ECPoint R0 = p.getCurve().getInfinity(), R1 = p;

        int n = k.bitLength(), s = k.getLowestSetBit();

        R1 = R1.timesPow2(s);

        ECPoint Ri;

        // Set bits add R1 and clear bits subtract it. The final add supplies the top bit. For k =
        // 5, R0 goes -P, then P, then P + 4P = 5P.
        for (int i = s + 1; i < n; ++i)
        {
            Ri = k.testBit(i) ? R1 : R1.negate();

            R0 = R0.add(Ri);

            R1 = R1.twice();
        }

        R0 = R0.add(R1);

        return R0;
    }
}
