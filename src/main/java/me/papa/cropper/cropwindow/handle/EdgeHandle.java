/*
 * Base for crop-window handles, each owning up to two Edge values and one EdgePair built from
 * them. Subclasses implement move. selectEdgePair decides which edge of the pair leads, from the
 * aspect ratio the window would have with the touch point applied. It writes that order into the
 * same EdgePair object it returns, so the order persists until the next selection. moveEdges then
 * adjusts the pair's edges in their current primary/secondary order.
 */
package me.papa.cropper.cropwindow.handle;

import android.graphics.Rect;

import me.papa.cropper.cropwindow.edge.Edge;
import me.papa.cropper.cropwindow.edge.EdgePair;
import me.papa.cropper.util.AspectRatioUtil;

abstract class EdgeHandle {

    private Edge firstEdge;
    private Edge secondEdge;

    private EdgePair edgePair;

    EdgeHandle(Edge firstEdge, Edge secondEdge) {

        this.firstEdge = firstEdge;
        this.secondEdge = secondEdge;
        this.edgePair = new EdgePair(this.firstEdge, this.secondEdge);
    }

    /**
     * Builds the window as it would be after this handle moves. The second edge is replaced by x
     * when it is LEFT or RIGHT, and the first edge by y when it is TOP or BOTTOM. Every other side
     * keeps its current coordinate.
     */
    private float computeAspectRatio(float x, float y) {

        float left = secondEdge == Edge.LEFT ? x : Edge.LEFT.getCoordinate();
        float top = firstEdge == Edge.TOP ? y : Edge.TOP.getCoordinate();

        float right = secondEdge == Edge.RIGHT ? x : Edge.RIGHT.getCoordinate();
        float bottom = firstEdge == Edge.BOTTOM ? y : Edge.BOTTOM.getCoordinate();
        return AspectRatioUtil.calculateAspectRatio(left, top, right, bottom);
    }

    EdgePair getEdgePair() {

        return edgePair;
    }

    EdgePair selectEdgePair(float x, float y, float aspectRatio) {

        // A ratio above the target makes the second edge primary and the first secondary;
        // otherwise the constructor order is restored.
        final boolean isWidthLongerThanHeightAfter = computeAspectRatio(x, y) > aspectRatio;

        if (isWidthLongerThanHeightAfter) {

            edgePair.primary = secondEdge;
            edgePair.secondary = firstEdge;
        } else {

            edgePair.primary = firstEdge;
            edgePair.secondary = secondEdge;
        }

        return edgePair;
    }

    abstract void move(float x, float y, float aspectRatio, Rect imageRect, float snapRadius);

    /**
     * Null edges are skipped, so a handle holding a single edge moves only that edge; the last
     * argument passed to adjustCoordinate is always 1.
     */
    void moveEdges(float x, float y, Rect imageRect, float targetAspectRatio) {

        final EdgePair activeEdges = getEdgePair();

        final Edge primaryEdge = activeEdges.primary;
        final Edge secondaryEdge = activeEdges.secondary;

        // Adjust the primary edge
        if (primaryEdge != null) {

            primaryEdge.adjustCoordinate(x, y, imageRect, targetAspectRatio, 1);
        }

        // Adjust the secondary edge
        if (secondaryEdge != null) {

            secondaryEdge.adjustCoordinate(x, y, imageRect, targetAspectRatio, 1);
        }
    }

}
