package com.wellebex.safekeyboardgmu.encrypt.sm.SM2Util;

import java.math.BigInteger;

public class ZSignedDigitL2RMultiplier
        extends AbstractECMultiplier
{
    @Override
    protected ECPoint multiply(ECPoint p, BigInteger k)
    {
        ECPoint addP = p.normalize(), subP = addP.negate();

        ECPoint R = addP;

        int n = k.bitLength(), s = k.getLowestSetBit();

        ECPoint Ri;

        // Each bit above the lowest set bit makes R into 2R + P if the bit is set, or 2R - P if it
        // is clear. For k = 5 this gives 3P, then 5P. timesPow2(s) restores the trailing zeros.
        for (int i = n - 1; i > s; --i)
        {
            Ri = k.testBit(i) ? addP : subP;

            R = R.twicePlus(Ri);
        }

        R = R.timesPow2(s);

        return R;
    }
}
