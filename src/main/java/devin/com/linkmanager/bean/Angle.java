/*
 * Immutable holder for one headband angle reading, set once by the constructor; BleDataTest
 * expects yaw, bow and across from three big-endian 16-bit pairs in that order.
 */
package devin.com.linkmanager.bean;

/**
 * 头环的角度：yaw、bow、across，均为有符号16位值
 */
public class Angle {

    private short yaw;
    private short bow;
    private short across;

    public Angle(short yaw, short bow, short across) {
        this.yaw = yaw;
        this.bow = bow;
        this.across = across;
    }

    public short getYaw() {
        return yaw;
    }

    public short getBow() {
        return bow;
    }

    public short getAcross() {
        return across;
    }
}
