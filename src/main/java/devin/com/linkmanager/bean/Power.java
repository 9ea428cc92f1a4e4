/*
 * Immutable holder for one brainwave reading, filled once through the eleven-argument constructor
 * and read back through plain getters; nothing is checked or converted on the way.
 */
package devin.com.linkmanager.bean;

/**
 * 一组脑电数据：八种power的值，以及fancyDegree、electric和version（经典蓝牙设备没有这三项，为-1）
 */
public class Power {

    /**
     * In the tests each band power comes from a three-byte big-endian value, e.g. 01 02 03 gives
     * delta 0x010203 = 66051.
     */
    private int delta;
    private int theta;
    private int lowAlpha;
    private int highAlpha;
    private int lowBeta;
    private int highBeta;
    private int lowGamma;
    private int middleGamma;
    private int fancyDegree;
    private int electric;
    private int version;

    /**
     * Eleven int parameters in field order; two swapped arguments still compile, so callers must
     * keep exactly this order.
     */
    public Power(int delta, int theta, int lowAlpha, int highAlpha, int lowBeta, int highBeta, int lowGamma,
                 int middleGamma, int fancyDegree, int electric, int version) {
        this.delta = delta;
        this.theta = theta;
        this.lowAlpha = lowAlpha;
        this.highAlpha = highAlpha;
        this.lowBeta = lowBeta;
        this.highBeta = highBeta;
        this.lowGamma = lowGamma;
        this.middleGamma = middleGamma;
        this.fancyDegree = fancyDegree;
        this.electric = electric;
        this.version = version;
    }

    public int getDelta() {
        return delta;
    }

    public int getTheta() {
        return theta;
    }

    public int getLowAlpha() {
        return lowAlpha;
    }

    public int getHighAlpha() {
        return highAlpha;
    }

    public int getLowBeta() {
        return lowBeta;
    }

    public int getHighBeta() {
        return highBeta;
    }

    public int getLowGamma() {
        return lowGamma;
    }

    public int getMiddleGamma() {
        return middleGamma;
    }

    public int getFancyDegree() {
        return fancyDegree;
    }

    public int getElectric() {
        return electric;
    }

    public int getVersion() {
        return version;
    }
}
