/*
 * Each move re-selects which of its two edges leads, places that edge at the touch point, and then
 * derives the other edge from the aspect ratio.
 */
package me.papa.cropper.cropwindow.handle;

import android.graphics.Rect;

import me.papa.cropper.cropwindow.edge.Edge;
import me.papa.cropper.cropwindow.edge.EdgePair;

/*
 * Moves a pair of edges while keeping the given aspect ratio.
 */
class EdgePairHandle extends EdgeHandle {

    EdgePairHandle(Edge primary, Edge secondary) {

        super(primary, secondary);
    }

    @Override
    void move(float x, float y, float aspectRatio, Rect imageRect, float snapRadius) {

        final EdgePair activeEdges = selectEdgePair(x, y, aspectRatio);

        final Edge primaryEdge = activeEdges.primary;
        final Edge secondaryEdge = activeEdges.secondary;

        primaryEdge.adjustCoordinate(x, y, imageRect, snapRadius, aspectRatio);
        secondaryEdge.adjustCoordinate(aspectRatio);

        // If the derived edge ends up past the image margin, it is snapped back and the primary
        // edge is recomputed from it, so the ratio still holds.
        if (secondaryEdge.isOutsideMargin(imageRect, snapRadius)) {

            secondaryEdge.snapToRect(imageRect);
            primaryEdge.adjustCoordinate(aspectRatio);
        }

    }

}
