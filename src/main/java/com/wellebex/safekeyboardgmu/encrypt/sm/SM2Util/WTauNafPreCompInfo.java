/*
 * Holds an array of F2m curve points given to the constructor and returns that same array from
 * getPoints.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm.SM2Util;

class WTauNafPreCompInfo implements PreCompInfo
{
    private ECPoint.F2m[] points = null;

    WTauNafPreCompInfo(ECPoint.F2m[] pre)
    {
        this.points = pre;
    }

    protected ECPoint.F2m[] getPoints()
    {
        return points;
    }
}
