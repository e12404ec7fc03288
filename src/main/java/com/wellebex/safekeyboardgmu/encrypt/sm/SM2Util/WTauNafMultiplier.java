/*
 * Multiplies a binary-field curve point by a scalar. The scalar is reduced into a ZTauElement,
 * recoded into signed width-4 digits, and evaluated against a table of precomputed points. The
 * table is stored on the curve for that point, so later calls for the same point reuse it.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm.SM2Util;

import java.math.BigInteger;

public class WTauNafMultiplier extends AbstractECMultiplier {

    @Override
    protected ECPoint multiply(ECPoint k, BigInteger n) {
        // Non-binary-field points are rejected before any reduction or precomputation work.
        if (!(k instanceof ECPoint.F2m)) {
            throw new IllegalArgumentException("Only ECPoint.F2m can be used in WTauNafMultiplier");
        }
        ECPoint.F2m p = (ECPoint.F2m) k;
        ECCurve.F2m c = (ECCurve.F2m) p.getCurve();
        int m = c.getM();
        byte a =  c.getA().toBigInteger().byteValue();
        byte mu = c.getMu();

        ZTauElement rho = Tnaf.partModReduction(n, m, a, c.getSi(), mu, (byte)10);
        PreCompInfo info = c.getPreCompInfo(p);

        ECPoint.F2m q = multiplyTau(p, rho, info, a, mu);
        return q;
    }

    private ECPoint.F2m multiplyTau(ECPoint.F2m p, ZTauElement rho, PreCompInfo info, byte a, byte mu) {
        ZTauElement[] alpha = (a == 0) ? Tnaf.alpha0 : Tnaf.alpha1;
        BigInteger tw = Tnaf.getTw(mu, 4);

        byte[] u = Tnaf.tauAdicWNaf(mu, rho, (byte)4, BigInteger.valueOf(16), tw, alpha);
        return multiplyWithPrecomp(p, u, info);
    }

    private static ECPoint.F2m multiplyWithPrecomp(ECPoint.F2m p, byte[] u, PreCompInfo info) {
        ECCurve.F2m c = (ECCurve.F2m) p.getCurve();
        byte a = c.getA().toBigInteger().byteValue();
        ECPoint.F2m[] pu;
        if (info == null || !(info instanceof WTauNafPreCompInfo)) {
            pu = Tnaf.getPreComp(p, a);
            WTauNafPreCompInfo pre = new WTauNafPreCompInfo(pu);
            c.setPreCompInfo(p, pre);
        } else {
            WTauNafPreCompInfo pre = (WTauNafPreCompInfo) info;
            pu = pre.getPoints();
        }

        ECPoint.F2m q = (ECPoint.F2m) p.getCurve().getInfinity();
        // Evaluation runs from the most significant digit down. Each step applies tau to the
        // accumulator, then adds pu[d] for a positive digit d or subtracts pu[-d] for a negative
        // one. Zero digits only apply tau.
        for (int i = u.length - 1; i >= 0; i--) {
            q = Tnaf.tau(q);
            if (u[i] != 0) {
                if (u[i] > 0) {
                    q = q.addSimple(pu[u[i]]);
                } else {
                    q = q.subtractSimple(pu[-u[i]]);
                }
            }
        }
        return q;
    }
}
