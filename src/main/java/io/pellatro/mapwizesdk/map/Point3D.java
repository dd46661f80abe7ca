package io.pellatro.mapwizesdk.map;

/**
 * Plain coordinate holder; the setters are package-private, so only this package can change a
 * position.
 */
public class Point3D {
    private double x;
    private double y;
    private double z;

    void setX(double x) {
        this.x = x;
    }

    void setY(double y) {
        this.y = y;
    }

    void setZ(double z) {
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
