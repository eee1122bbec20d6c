/*
 * Drags the whole crop window so its center follows the touch point, then pulls it back inside the
 * image rectangle. All four shared Edge values get the same shifts, so width and height never
 * change; move ignores the aspect ratio.
 */
package me.papa.cropper.cropwindow.handle;

import android.graphics.Rect;

import me.papa.cropper.cropwindow.edge.Edge;

class CenterHandle extends EdgeHandle {

    CenterHandle() {

        super(null, null);
    }

    @Override
    void move(float x, float y, float aspectRatio, Rect imageRect, float snapRadius) {

        moveEdges(x, y, imageRect, snapRadius);
    }

    @Override
    void moveEdges(float x, float y, Rect imageRect, float snapRadius) {

        final Edge left = Edge.LEFT;
        final Edge top = Edge.TOP;
        final Edge right = Edge.RIGHT;
        final Edge bottom = Edge.BOTTOM;

        final float xCenter = (left.getCoordinate() + right.getCoordinate()) / 2;
        final float yCenter = (top.getCoordinate() + bottom.getCoordinate()) / 2;

        // These offsets move the center onto the touch point, and applying them to every edge
        // shifts the window without resizing it.
        final float xOffset = x - xCenter;
        final float yOffset = y - yCenter;
        left.offset(xOffset);
        top.offset(yOffset);
        right.offset(xOffset);
        bottom.offset(yOffset);

        // Only one side per axis is corrected: the side that crossed the margin is snapped onto
        // the image and the opposite side gets the same returned shift, so the size is kept.
        if (left.isOutsideMargin(imageRect, snapRadius)) {

            float offset = left.snapToRect(imageRect);
            right.offset(offset);
        } else if (right.isOutsideMargin(imageRect, snapRadius)) {

            float offset = right.snapToRect(imageRect);
            left.offset(offset);
        }

        if (top.isOutsideMargin(imageRect, snapRadius)) {

            float offset = top.snapToRect(imageRect);
            bottom.offset(offset);
        } else if (bottom.isOutsideMargin(imageRect, snapRadius)) {

            float offset = bottom.snapToRect(imageRect);
            top.offset(offset);
        }
    }

}
