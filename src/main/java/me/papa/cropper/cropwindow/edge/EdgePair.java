package me.papa.cropper.cropwindow.edge;

/**
 * The two edges a corner moves: a is moved by the touch, b follows from the aspect ratio.
 */
public class EdgePair {
    public Edge a;
    public Edge b;

    public EdgePair(Edge a, Edge b) {
        this.a = a;
        this.b = b;
    }
}
