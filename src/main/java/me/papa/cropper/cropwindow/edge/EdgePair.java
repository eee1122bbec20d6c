package me.papa.cropper.cropwindow.edge;

/**
 * The two edges a corner moves: primary is moved by the touch, secondary follows from the aspect
 * ratio.
 */
public class EdgePair {
    public Edge primary;
    public Edge secondary;

    public EdgePair(Edge primary, Edge secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
